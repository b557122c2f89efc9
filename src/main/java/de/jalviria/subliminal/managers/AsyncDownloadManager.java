/*
 * Downloads one file on a background thread. The DownloadObject's type, download type, filename
 * and id are posted as JSON to DOWNLOAD_URL, and a successful response body is streamed into a
 * file under the app's private files directory. Status code 3 (success) or 4 (failure) is stored
 * on that same object and carries the outcome from doInBackground to onPostExecute. onPostExecute
 * then sets the object's download state on the main thread and calls the host back. The context
 * given to the constructor must implement OnInteractionListener, and it also supplies the files
 * directory.
 */
package de.jalviria.subliminal.managers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.jalviria.subliminal.models.DownloadObject;
import de.jalviria.subliminal.models.Module;
import de.jalviria.subliminal.models.MusicTrack;
import de.jalviria.subliminal.utils.Helper;
import de.jalviria.subliminal.utils.cVal;
import de.jalviria.subliminal.utils.dlState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import static de.jalviria.subliminal.utils.Constants.DOWNLOAD_URL;
import static de.jalviria.subliminal.utils.Constants.LOG_ENABLED;

/**
 * Parameters, progress values and the result are all DownloadObject; only the first object handed
 * to execute is downloaded.
 */
public class AsyncDownloadManager extends AsyncTask<DownloadObject, DownloadObject, DownloadObject> {

  String LOGTAG = "audiotestapp";
  Context context;
  MusicTrack currentBgTrackDownload;
  Module currentModuleDownload;
  cVal currentType;

  private OnInteractionListener mListener;


  /**
   * Throws straight away unless the context implements the callback interface, so a created
   * manager always has a listener.
   */
  public AsyncDownloadManager(Context context) {
    this.context = context;
    if (context instanceof OnInteractionListener) {
      mListener = (OnInteractionListener) context;
    } else {
      throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

  }

  /**
   * Only the field matching the type is replaced, so the other field keeps its earlier value,
   * while currentType is always overwritten; a null type throws NullPointerException at the
   * switch.
   */
  public void setCurrentDownload(cVal type, Module module, MusicTrack track) {
    switch (type) {
      case MUSIC:
        currentBgTrackDownload = track;
        break;
      case MODULE:
        currentModuleDownload = module;
        break;
    }
    currentType = type;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();


  }

  @Override
  protected DownloadObject doInBackground(DownloadObject... do_array) {
    if (LOG_ENABLED)
      Log.d(LOGTAG, "download File (doInBackground)" + do_array[0].getPath());

    // Only the first object is used; calling execute with no objects throws here, outside the try,
    // so no status is ever set.
    DownloadObject input = do_array[0];
    String input_url = do_array[0].getPath();

    if (LOG_ENABLED) Log.d(LOGTAG, "download file " + DOWNLOAD_URL);

    try {


      URL url1 = new URL(DOWNLOAD_URL);

      JSONObject data = new JSONObject();

      JSONObject data_json = new JSONObject();

      // The body has the form {"data":{"dltype","type","filename","id"},"token":...}; the filename
      // and id are joined with "" to make strings, so a null filename is sent as "null".
      data_json.put("dltype", input.getDlTypeString());
      data_json.put("type", input.getTypeString());
      data_json.put("filename", input.getFilename() + "");
      data_json.put("id", input.getId() + "");

      data.put("data", data_json);

      data.put("token", "YOUR_API_TOKEN");

      // Headers and the method must be set before connect; the request body is then written, and
      // getResponseCode completes the exchange.
      HttpURLConnection c = (HttpURLConnection) url1.openConnection();
      c.setRequestProperty("Content-Type", "application/json");
      c.setDoInput(true);
      c.setDoOutput(true);
      c.setRequestMethod("POST");
      c.setRequestProperty("Authorization", "someAuthString");

      c.connect();
      OutputStreamWriter outputStreamWriter =
        new OutputStreamWriter(c.getOutputStream());
      outputStreamWriter.write(data.toString());
      outputStreamWriter.flush();
      int response = c.getResponseCode();

      Log.e(LOGTAG, "status msg download: " + response);


      // Codes 200, 201 and 204 all count as success; any other code skips the file work and marks
      // the download as failed.
      if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_CREATED || response == HttpURLConnection.HTTP_NO_CONTENT) {


        InputStream inputStream = new BufferedInputStream(c.getInputStream(), 8192);


        // The folder comes from the object's type and download type; mkdirs also creates any
        // missing parent folders.
        File rootDir = new File(context.getFilesDir(), Helper.getPathForObject(do_array[0].getType(), do_array[0].getDlType(), false));
        if (!rootDir.exists()) {
          Log.e(LOGTAG, "rootdir doesnt exist.. mkdirs for path : " + rootDir.toString());
          rootDir.mkdirs();
        } else {
          Log.d(LOGTAG, "rootdir   exists.. " + rootDir.toString());
        }

        File file = new File(rootDir, input.getFilename() + input.getExtension());

        // An older copy with the same name and extension is removed, so each download replaces it.
        if (file.exists()) {
          if (LOG_ENABLED) {
            Log.e(LOGTAG, " downloaded file already exists ... deleting it to replace");
          }
          file.delete();
        }

        FileOutputStream fos = new FileOutputStream(file);
        BufferedOutputStream bout = new BufferedOutputStream(fos);

        // The body is copied in 4 KB chunks, and progress is published after each chunk is read.
        byte[] data2 = new byte[4096];
        //This is the total number of bytes read
        long total = 0;

        // determine how much we have to read
        int filesize = c.getContentLength();
        //Read the input to the byte array
        int count;
        while ((count = inputStream.read(data2)) != -1) {
          //Increase the total by the number of the bytes that were read
          total += count;

          // Percent done is computed in long arithmetic, so large byte counts do not overflow:
          // 2,048 of 8,192 bytes gives 25.
          input.setProgress((int) (total * 100 / filesize));

          publishProgress(input);
          bout.write(data2, 0, count);

        }

        bout.flush();
        bout.close();
        inputStream.close();

        // Status 3 tells onPostExecute the file was written completely.
        input.setStatusCode(3); //everything went fine
        return input;

      } else {
        Log.e("appcore", "Error: " + response);
        input.setStatusCode(4); //Download failed
        return input;
      }

    } catch (Exception e) {
      // Any exception along the way, whether from JSON, network or file I/O, ends up here and
      // marks the download with status 4.
      Log.e("Error: ", e.getMessage());

      input.setStatusCode(4); //Download failed
      return input;
    }

  }


  @Override
  protected void onProgressUpdate(DownloadObject... progress_array) {


    // Only the exact values 10, 50 and 100 are logged; a percentage that one chunk jumps over
    // produces no log line.
    if (progress_array[0].getProgress() == 10 || progress_array[0].getProgress() == 50 || progress_array[0].getProgress() == 100) {
      Log.d(LOGTAG, "downloadProgressUpdate: " + progress_array[0].getProgress());
    }


  }

  @Override
  protected void onPostExecute(DownloadObject input_url) {


    // Status 3 becomes SUCCESS with the response callback and status 4 becomes FAILED with the
    // error callback; any other status produces no callback.
    if (input_url.getStatusCode() == 3) {

      input_url.setDownloadState(dlState.SUCCESS);

      // File successfully downloaded
      Log.d(LOGTAG, "onPostExecute.. download process successful! file:" + input_url.getPath() + input_url.getFilename() + input_url.getExtension());

      mListener.asyncDownloadResponse(input_url);


    } else if (input_url.getStatusCode() == 4) {

      // Error occurred while downloading the file on this device
      input_url.setDownloadState(dlState.FAILED);

      mListener.asyncDownloadError(input_url);

    }


  }

  /**
   * Implemented by the context given to the constructor; it receives the same DownloadObject, with
   * its download state already set.
   */
  public interface OnInteractionListener {

    void asyncDownloadResponse(DownloadObject dl);
    void asyncDownloadError(DownloadObject dl);
  }

}
