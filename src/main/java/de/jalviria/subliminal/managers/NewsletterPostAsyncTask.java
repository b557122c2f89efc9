/*
 * Sends one JSON POST request on an AsyncTask background thread and hands the outcome to the host
 * Context. onPreExecute and onPostExecute bracket the request with webTransactionStarted and
 * webTransactionEnded so the host can show and hide a loader. doInBackground turns each outcome
 * into an ApiResponse: the body text for 200 to 204, the status message plus error body for other
 * codes, and status 502 with an empty body when the request throws. onPostExecute then sends 200
 * to 204 to apiResponse and everything else to apiError.
 */
package de.jalviria.subliminal.managers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.jalviria.subliminal.models.ApiRequest;
import de.jalviria.subliminal.models.ApiResponse;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class NewsletterPostAsyncTask extends AsyncTask<ApiRequest, Void, ApiResponse> {
    String KYOTAG = "Sonus API";
    String LOGTAG = "audiotestapp";
    Context context;
    private OnInteractionListener mListener;
    boolean hideLoader;
    JSONObject postData;

    /**
     * The Context must implement OnInteractionListener or a RuntimeException is thrown; a null
     * JSON object means the POST goes out without a body.
     */
    public NewsletterPostAsyncTask(JSONObject jsonobject, Context context, boolean hideloader) {
        this.context = context;
        this.hideLoader = hideloader;

        if (context instanceof OnInteractionListener) {
            mListener = (OnInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        if (jsonobject != null) {
            // json has been passed as arguments to the asynctask
            this.postData = jsonobject;
        }
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mListener.webTransactionStarted(hideLoader);
    }

    /**
     * Runs on the main thread after doInBackground. The loader callback comes first so it ends on
     * both outcomes; the 502 made for exceptions lands in apiError.
     */
    @Override
    protected void onPostExecute(ApiResponse response) {
        int statuscode = response.getStatusCode();
        mListener.webTransactionEnded(hideLoader);
        if(statuscode != 200 && statuscode != 201 && statuscode != 202 && statuscode != 203 && statuscode != 204){
            mListener.apiError(response);
        }else {
            mListener.apiResponse(response);
        }
    }

    /**
     * Only the first request passed to execute is used.
     */
    @Override
    protected ApiResponse doInBackground(ApiRequest... pendingrequest) {
        ApiRequest request = pendingrequest[0];
        ApiResponse response;
        HttpURLConnection con;
        URL url;
        try {
            url = new URL(request.getRequestUrl());
            con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestMethod("POST");

            String authString = "someAuthString";

            con.setRequestProperty("Authorization", authString);

            // The body is written and flushed before getResponseCode, which sends the request and
            // waits for the status.
            if (postData != null) {
                OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                wr.write(postData.toString());
                wr.flush();
            }

            int kyo_http_response_code = con.getResponseCode();


            if (
                    kyo_http_response_code != 200 &&
                            kyo_http_response_code != 201 &&
                            kyo_http_response_code != 202 &&
                            kyo_http_response_code != 203 &&
                            kyo_http_response_code != 204
                    ) {


                // Stays "x" only if reading the error stream throws out of
                // convertInputStreamToString.
                String errorstream = "x";
                try {
                    errorstream = convertInputStreamToString(new BufferedInputStream(con.getErrorStream()));
                } catch (Exception e) {
                    Log.d(KYOTAG, "inputstream failed  " + e.getLocalizedMessage());
                }
                String resmessage = con.getResponseMessage();
                Log.d(KYOTAG, "  resmessage: " + resmessage + " errorstream: " + errorstream + ".." + kyo_http_response_code);
                response = new ApiResponse(request,"resmessage: " + resmessage + " errorstream: " + errorstream, kyo_http_response_code);

            } else {
                String jsonstring = null;
                jsonstring = convertInputStreamToString(new BufferedInputStream(con.getInputStream()));
                Log.d(KYOTAG, "response success " + kyo_http_response_code + ".." + jsonstring);

                response = new ApiResponse(request,jsonstring, kyo_http_response_code );
            }

        } catch (Exception e) {
            Log.d(KYOTAG, "http request exception : " + e.getLocalizedMessage());
            // Any failure, such as a malformed URL or a network error, becomes status 502 with an
            // empty body.
            response = new ApiResponse(request,"",502);
        }
        return response;
    }

    /**
     * Joins the stream's lines without their line breaks, e.g. "{" and "}" on two lines become
     * "{}"; an IOException stops reading and returns what was gathered so far.
     */
    private String convertInputStreamToString(InputStream inputstream) {
        BufferedReader r = new BufferedReader(new InputStreamReader(inputstream));
        StringBuilder total = new StringBuilder();
        String line;
        try {
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return total.toString();
    }

    /**
     * Callbacks the host Context must implement; all four are called on the main thread from
     * onPreExecute and onPostExecute.
     */
    public interface OnInteractionListener{
        void webTransactionStarted(boolean hideloader);
        void webTransactionEnded(boolean hideloader);
        void apiError(ApiResponse response);
        void apiResponse(ApiResponse response);
    }
}
