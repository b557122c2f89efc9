/*
 * File storage helpers. copyAssets copies one bundled asset folder, chosen by object and download
 * type, into the matching directory under internal storage. getUriFromPath turns an existing file
 * into a file Uri. Both the asset path and the target path come from Helper.getPathForObject, with
 * true choosing the asset path and false the storage path.
 */
package de.jalviria.subliminal.managers;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import de.jalviria.subliminal.utils.Constants;
import de.jalviria.subliminal.utils.Helper;
import de.jalviria.subliminal.utils.cVal;
import de.jalviria.subliminal.utils.downloadtype;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileManager {

    /**
     * Files already present in the target are skipped, so existing copies are never overwritten
     * and repeated runs only add new assets. An IOException on one file is logged, and the loop
     * goes on to the next file.
     */
    public static void copyAssets(Context context, cVal objectType, downloadtype downloadtype) {
        AssetManager assetManager = context.getAssets();

        String assetDirectory = Helper.getPathForObject(objectType, downloadtype, true);
        String rootDirectory = Helper.getPathForObject(objectType, downloadtype, false);
        if(Constants.LOG_ENABLED){
            Log.e("tag", "asset path:" + assetDirectory);
        }


        String[] files = null;
        try {
            files = assetManager.list(assetDirectory);
        } catch (IOException e) {
            if(Constants.LOG_ENABLED){
                Log.e("tag", "Failed to get asset file list.", e);
            }
        }
        for(String filename : files) {
            if(Constants.LOG_ENABLED){
                Log.e("tag", "copy asset file " + filename);
            }

            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(assetDirectory+"/"+filename);

                File rootdir = new File(context.getFilesDir(), rootDirectory);
//check if file directory exists
                if (!rootdir.exists()) {
                    Log.e("kyo App", "rootdir doesnt exist.. mkdirs for path : "+rootdir.toString());
                    // mkdirs also creates any missing parent directories of the target path.
                    rootdir.mkdirs();
                } else {
                    Log.d("kyo App", "rootdir   exists.. "+rootdir.toString());
                }

                File outFile = new File(rootdir, filename);
//check if asset already exists
                if(outFile.exists()){
                    if(Constants.LOG_ENABLED){
                        Log.e("kyo App", " asset file already exists ... moving on");
                    }
                    // The asset stream is already open at this point, so it is closed before
                    // skipping to the next file.
                    in.close();
                    continue;
                }

                // Only a file that does not yet exist reaches this point, so FileOutputStream
                // always creates a new file here.
                out = new FileOutputStream(outFile);
                copyFile(in, out);
                in.close();
                in = null;
                out.flush();
                out.close();
                out = null;
            } catch(IOException e) {
                if(Constants.LOG_ENABLED){
                    Log.e("tag", "Failed to copy asset file: " + filename, e);
                }
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; a 2500-byte asset takes writes of 1024,
     * 1024 and 452 bytes. Neither stream is closed here, which leaves that to the caller.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Returns null when either argument is null or the file is absent, so a Uri is only built for
     * a file that exists at call time.
     */
    public static Uri getUriFromPath(String path, String filename) {
        if(path == null || filename == null) {
            if(Constants.LOG_ENABLED){
                Log.e("ContentValues", " path or filename of uri == null!");
            }
            return null;
        }
        File cFile = new File(path, filename);
        if (!cFile.exists()) {
            if(Constants.LOG_ENABLED){
                Log.e("ContentValues", " getUrifrompath .. file doesnt exist !");
            }
            return null;
        }

        return Uri.fromFile(cFile);


    }

}
