/*
 * Sends one JSON POST request on a background thread and returns the result to the hosting
 * Context, which must implement OnInteractionListener. onPreExecute and onPostExecute wrap the
 * request with webTransactionStarted and webTransactionEnded, passing the hideLoader flag. After
 * that, the ApiResponse goes to apiResponse for status 200, 201 or 204, and to apiError for any
 * other status. doInBackground returns an ApiResponse on every path, using 502 when the request
 * throws.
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

public class HttpPostAsyncTask extends AsyncTask<ApiRequest, Void, ApiResponse> {

    /**
     * Request body; it stays null when the constructor gets no object, and then no body is
     * written.
     */
    JSONObject postData;

    Context context;
    String KYOTAG = "Kyo API";
    /**
     * Passed unchanged to both web transaction callbacks so the listener can decide whether to
     * show its loading circle.
     */
    boolean hideLoader;
    String LOGTAG = "audiotestapp";
    private de.jalviria.subliminal.managers.HttpPostAsyncTask.OnInteractionListener mListener;

    public interface OnInteractionListener {
        void apiResponse(ApiResponse apiResponse);
        void apiError(ApiResponse apiResponse);
        void webTransactionStarted(boolean hideCircle);
        void webTransactionEnded(boolean hideCircle);
    }

    /**
     * Throws a RuntimeException if the context does not implement OnInteractionListener, so
     * callbacks always have a target.
     */
    public HttpPostAsyncTask(JSONObject postObject, Context context, boolean hideLoadCircle) {


        this.context = context;
        this.hideLoader = hideLoadCircle;
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        if (context instanceof de.jalviria.subliminal.managers.HttpPostAsyncTask.OnInteractionListener) {
            mListener = (de.jalviria.subliminal.managers.HttpPostAsyncTask.OnInteractionListener) context;
        } else {
            throw new RuntimeException((context.toString()
                    + " must implement OnFragmentInteractionListener"));
        }
        if(postObject != null) {
            postData = postObject;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mListener.webTransactionStarted(hideLoader);
    }

    @Override
    protected void onPostExecute(ApiResponse apiResponse) {

        int responseCode = apiResponse.getStatusCode();
        // The loader is ended before the result callback, so the listener sees the transaction
        // closed before it handles the response or error.
        mListener.webTransactionEnded(hideLoader);

        switch(responseCode){
            case 200:
            case 201:
            case 204:
                mListener.apiResponse(apiResponse);
                break;
            default:
                mListener.apiError(apiResponse);
                break;
        }

    }

    @Override
    protected ApiResponse doInBackground(ApiRequest... params) {

        // Only the first request passed to execute is sent; any further ones are ignored.
        ApiRequest apiRequest = params[0];

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(apiRequest.getRequestUrl());
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            // Output is enabled even when no body follows, which the POST method allows.
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Authorization", "someAuthString");
            OutputStreamWriter out = null;
            if(postData != null ) {
                out = new OutputStreamWriter(
                        urlConnection.getOutputStream());
                out.write(postData.toString());

                out.flush();
            }


            // read the response
            int statusCode = urlConnection.getResponseCode();
            // Success bodies are read from getInputStream. Other statuses read getErrorStream
            // instead, because HttpURLConnection's getInputStream throws for error status codes.
            if ( statusCode == 200 || statusCode == 201 || statusCode == 203 || statusCode == 204) {
                String response = convertInputStreamToString(new BufferedInputStream(urlConnection.getInputStream()));
                Log.d(KYOTAG, "response success "+statusCode+".."+response);
                return new ApiResponse(apiRequest,response, statusCode);
            }  else {

                String resmessage = "";
                // Keeps the value "x" when reading the error stream throws, for example when the
                // server sent no error body.
                String errstream = "x";
                try {
                    InputStream ostream = new BufferedInputStream(urlConnection.getErrorStream());
                    errstream = convertInputStreamToString(ostream);
                } catch (Exception e){
                    Log.d(KYOTAG, "inputstream failed  "+e.getLocalizedMessage());
                }

                resmessage = urlConnection.getResponseMessage();
                Log.d(KYOTAG, "  resmessage: "+resmessage+" errorstream: "+errstream+".."+statusCode);
                // The error text combines the HTTP reason phrase and the error body, and the real
                // status code is kept so onPostExecute routes this to apiError.
                return new ApiResponse(apiRequest, "resmessage: "+resmessage+" errorstream: "+errstream, statusCode);
            }
        } catch (Exception e) {
            Log.d(KYOTAG,"http request exception : "+e.getLocalizedMessage());
            // Any exception, such as a malformed URL or a failed connection, is reported as status
            // 502 with an empty body, which onPostExecute sends to apiError.
            return new ApiResponse(apiRequest, "",502);
        }
    }

    /**
     * Joins lines without their line breaks, so "a\nb" becomes "ab". On an IOException, the text
     * read so far is returned.
     */
    private String convertInputStreamToString(InputStream inputStream) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                inputStream));
        StringBuilder result = new StringBuilder();
        String line = "";

        try {
            while ((line = bufferedReader.readLine()) != null)
                result.append(line);


        } catch (IOException e) {
            e.printStackTrace();

        }

        // Convert the StringBuilder to String and return the converted String;
        return result.toString();
    }
}
