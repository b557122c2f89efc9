/*
 * Runs a background request that creates or updates a user's newsletter list entry through the
 * Mailchimp API, then reports the outcome on the UI thread. doInBackground builds the member URL
 * from the MD5 hash of the e-mail address and sends a JSON body with a language merge field by
 * PUT. It reads the whole response and returns the user on HTTP 200, or null on any other status
 * or exception. onPostExecute chooses one of two listener callbacks from premiumUpdate, which
 * doInBackground sets when the user's subscribed value is 1.
 */
package de.jalviria.subliminal.adapters;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import de.jalviria.subliminal.models.User;
import de.jalviria.subliminal.utils.Constants;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

public class UpdateNewsletterTask extends AsyncTask<User,Void,User> {
    /**
     * Receives the result in onPostExecute; it is not checked for null there.
     */
    private OnTaskCompleted mListener;
    /**
     * Set true in doInBackground when subscribed equals 1, and read afterwards to pick the premium
     * callback.
     */
    boolean premiumUpdate =false;

    public interface OnTaskCompleted{
        void onNewsletterUpdated(User user);
        void onPremiumNewsletterUpdate(User user);
    }

    public UpdateNewsletterTask(OnTaskCompleted mListener) {
        this.mListener = mListener;
    }
    @Override
    protected void onPreExecute() {
    }

    @Override
    protected User doInBackground(User... params) {

        // Only the first User is read, so execute should be given exactly one.
        User user = params[0];
        String mail = user.getEmail();
        int st = user.getSubscribed();
        if (st==1) premiumUpdate = true;
        String lang = Locale.getDefault().getLanguage();
        // Only a German device locale keeps "de"; any other language, for example "fr", is sent as
        // "en".
        String language = "de";
        if (!lang.equals("de"))language = "en";


        /*Mailchimp API here*/
        String API_URL = "https://us14.api.mailchimp.com/3.0/lists/YOUR_LIST_ID/members/"+getMD5(mail).toLowerCase();
        String USER ="anystring";
        String API_KEY ="YOUR_MAILCHIMP_API_KEY";
        // Basic auth joins the user and key with a colon; NO_WRAP keeps a trailing newline out of
        // the header value.
        String authStringEnc = Base64.encodeToString((USER + ":" + API_KEY).getBytes(),Base64.NO_WRAP);
        new ArrayList<>();
        try {
            URL url = new URL(API_URL);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("Content-Type",
                    "application/json; charset=UTF-8");
            urlConnection.setRequestProperty("Accept",
                    "application/json");
            urlConnection.setRequestProperty("Authorization",
                    "Basic " + authStringEnc);
            // A PUT to the hash-addressed member URL adds the address if it is new or updates it
            // if it exists, and status_if_new only takes effect for a new member.
            urlConnection.setRequestMethod("PUT");

            String request = "{ \"email_address\": \""+mail+"\",";
            request = request + "       \"merge_fields\" : {\"LANGUAGE\":\""+language+"\"}";
            request = request + ",      \"status_if_new\" : \"subscribed\"";
            request = request + "}";
            if (Constants.LOG_ENABLED) Log.e("Kyo", request);
            OutputStreamWriter stream = new OutputStreamWriter(urlConnection.getOutputStream());
            stream.write(request);
            stream.flush();
            InputStream in = null;
            // A non-200 response has its body in the error stream, so the read loop below works in
            // both cases.
            int respcode = urlConnection.getResponseCode();
            if(respcode==200){
                in = urlConnection.getInputStream();
            }
            else in = urlConnection.getErrorStream();

            Reader reader = null;
            reader = new InputStreamReader(in, "UTF-8");
            StringBuilder sb = new StringBuilder();
            char[] buff = new char[1024 * 4];
            int count;

            // Reads in 4096-character chunks until read returns -1 at end of stream.
            while (-1 != (count = reader.read(buff))) {
                sb.append(buff, 0, count);
            }

            // Any status other than 200, including other 2xx codes, hands null to the listener.
            if (urlConnection.getResponseCode() != 200) {
                user = null;
            }
            if (Constants.LOG_ENABLED) Log.e("Kyo", "sb: "+sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // Network or I/O failures also end in a null result.
            user=null;
        }
        return user;
    }

    @Override
    protected void onProgressUpdate(Void... values) {

    }

    @Override
    protected void onPostExecute(User success) {
        super.onPostExecute(success);
        if(!premiumUpdate){
            mListener.onNewsletterUpdated(success);
        }
        else{
            mListener.onPremiumNewsletterUpdate(success);
        }

    }

    // Hashing algorithm for Mailchimp
    private String getMD5(String input) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] messageDigest = md.digest(input.getBytes());
        // Signum 1 treats the digest as a positive number, and toString(16) drops leading zeros: a
        // digest starting with byte 0x0a gives a string starting with "a", which the padding loop
        // restores to "0a".
        BigInteger number = new BigInteger(1,messageDigest);
        String md5 = number.toString(16);
        // Mailchimp expects the full 32-character hex digest
        while (md5.length() < 32) md5 = "0" + md5;
        return md5;
    }
}
