/*
 * Runs the app's startup data work on a background thread. It copies bundled asset files into
 * internal storage, then imports the module and music datasets from JSON assets into the database
 * when their version is newer than the stored one. The hosting Context must implement
 * OnInteractionListener. It is told on the UI thread when the work starts, then gets
 * dataTransactionEnded with whether modules were updated, or dataTransactionError if an exception
 * escaped. Modules are imported before music, and the music result does not change the reported
 * outcome.
 */
package de.jalviria.subliminal.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import de.jalviria.subliminal.models.MusicTrack;
import de.jalviria.subliminal.utils.Constants;
import de.jalviria.subliminal.utils.Helper;
import de.jalviria.subliminal.utils.JsonHandler;
import de.jalviria.subliminal.utils.cVal;
import de.jalviria.subliminal.utils.downloadtype;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DataAsyncTask extends AsyncTask<Boolean, Void, Boolean> {

    /**
     * Holds the same object as context, cast in the constructor, so every callback goes to the
     * hosting Activity or other Context.
     */
    private de.jalviria.subliminal.managers.DataAsyncTask.OnInteractionListener mListener;
    Context context;
    String LOG_TAG = "kyo App";
    DatabaseManager dbManager;

    SharedPreferences sharedPreferences;

    boolean newModulesAdded = false;
    /**
     * Name of the JSON asset holding the module dataset; an empty name skips the module import
     * entirely.
     */
    String modulesFile;


    public interface OnInteractionListener {
        void dataTransactionStarted();
        void dataTransactionEnded(boolean modulesUpdated);
        void dataTransactionError();
    }

    /**
     * Throws a RuntimeException here if the context does not implement OnInteractionListener, so a
     * task never exists without a callback target.
     */
    public DataAsyncTask(Context context, DatabaseManager dbManager, String modulesFile){
        this.context = context;
        this.modulesFile = modulesFile;
        this.dbManager = dbManager;

        if (context instanceof de.jalviria.subliminal.managers.DataAsyncTask.OnInteractionListener) {
            mListener = (de.jalviria.subliminal.managers.DataAsyncTask.OnInteractionListener) context;
        } else {
            throw new RuntimeException((context.toString()
                    + " must implement OnFragmentInteractionListener"));
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread before doInBackground starts, so the listener can show progress
        // first.
        mListener.dataTransactionStarted();
    }

    @Override
    protected void onPostExecute(Boolean success) {

        // False arrives when the module dataset was simply not newer; only an exception gives null
        // and dataTransactionError.
        if(success != null){
            // True only when the module dataset was newer and stored; the music import result
            // never reaches this call.
            mListener.dataTransactionEnded(success);

        } else {
            mListener.dataTransactionError();
        }

    }

    @Override
    protected Boolean doInBackground(Boolean... params) {
        // Module import must run before the music import, and its result alone decides the Boolean
        // handed to onPostExecute.
        boolean moduleUpdateComplete = false;
        try {

            Log.d(LOG_TAG, "Initialization Process started !! =======================");
            // loadAssetFiles swallows its own exceptions, so a failed copy still lets both dataset
            // imports run.
            loadAssetFiles();

            moduleUpdateComplete = initializeModules();
            initializeMusicTracks();
            if(moduleUpdateComplete){
                return true;
            } else {
                return false;
            }
        }
        catch(Exception e){
            Log.e(LOG_TAG, "data Init ERROR : "+e.getLocalizedMessage());

        }
        // Reached only when an exception was caught above; null is what sends onPostExecute to
        // dataTransactionError.
        return null;
    }

    /**
     * Copies bundled assets for five object and type pairs into internal storage, then, with
     * logging on, lists the seven target directories built below.
     */
    private void loadAssetFiles(){
        try {
            List<File> filelist = new ArrayList<File>();
            // Passing false to Helper.getPathForObject gives the storage path, the same flag
            // copyAssets uses for its target directory.
            filelist.add(new File(context.getFilesDir() + Helper.getPathForObject(cVal.MODULE, downloadtype.MAIN, false)));
            filelist.add(new File(context.getFilesDir() + Helper.getPathForObject(cVal.MODULE,downloadtype.SUBLIMINAL, false)));
            filelist.add(new File(context.getFilesDir() + Helper.getPathForObject(cVal.MODULE,downloadtype.PREVIEW, false)));
            filelist.add(new File(context.getFilesDir() + Helper.getPathForObject(cVal.MODULE,downloadtype.COVER, false)));
            filelist.add(new File(context.getFilesDir() + Helper.getPathForObject(cVal.MUSIC, downloadtype.MAIN, false)));
            filelist.add(new File(context.getFilesDir() + Helper.getPathForObject(cVal.MUSIC,downloadtype.PREVIEW, false)));
            filelist.add(new File(context.getFilesDir() + Helper.getPathForObject(cVal.MUSIC,downloadtype.COVER, false)));

            FileManager.copyAssets(context, cVal.MODULE, downloadtype.COVER);
            FileManager.copyAssets(context, cVal.MODULE, downloadtype.MAIN);
            FileManager.copyAssets(context, cVal.MODULE, downloadtype.SUBLIMINAL);
            FileManager.copyAssets(context, cVal.MUSIC, downloadtype.COVER);
            FileManager.copyAssets(context, cVal.MUSIC, downloadtype.MAIN);

            if(Constants.LOG_ENABLED){
                Log.e(LOG_TAG, "filelist complete:");

                for(File dir :  filelist){
                    // listFiles returns null for a directory that does not exist or cannot be
                    // read, which is logged as empty and skipped.
                    File[] dircontents = dir.listFiles();
                    if (dircontents == null) {
                        if(Constants.LOG_ENABLED){
                            Log.d(LOG_TAG, dir.getAbsolutePath() + " is empty!");
                        }
                        continue;
                    }
                    for(File file :  dircontents){
                        if(Constants.LOG_ENABLED){
                            Log.d(LOG_TAG, file.getAbsolutePath() + " filename:" + file.getName());
                        }

                    }

                }
            }

        } catch (Exception e){
            e.printStackTrace();
        }

    }


    // ========================================================================== INIT DATASETS

    private boolean initializeModules(){
        // Returns true only when the JSON version is present, non-zero, greater than the
        // database's module version, and updateModules succeeds. For example, version 5 over a
        // stored 4 updates, while 4 over 4 returns false.
        if(Constants.LOG_ENABLED){
            Log.d("kyo App", "New Modules: Initialize Modules with version: "+ modulesFile);
        }


        JsonHandler jsonHandler = new JsonHandler(context.getApplicationContext());
        // An empty asset name returns false before any JSON is read.
        if(modulesFile.isEmpty()){
            return false;
        }
        String jsonModulesInput = jsonHandler.loadJSONFromAsset(modulesFile);

        Integer datasetVersionModules = jsonHandler.getDatasetVersionFromJSON(jsonModulesInput);

        List<de.jalviria.subliminal.models.Module> modules = jsonHandler.getModulesFromJSON(jsonModulesInput, false);

        // A missing or zero version counts as undefined, so that dataset is never imported.
        if(datasetVersionModules != null && datasetVersionModules != 0){
            int dbDatasetVersion = dbManager.getDatasetVersion(cVal.MODULE);
            if(Constants.LOG_ENABLED){
                Log.d(LOG_TAG, "New Modules: old dbDatasetVersion: "+dbDatasetVersion);
            }

            if(Constants.LOG_ENABLED){
                Log.d(LOG_TAG, "New Modules: new dbDatasetVersion: "+datasetVersionModules);
            }
            if(datasetVersionModules > dbDatasetVersion){
                // The old database version and the current day are saved in kyopreferences before
                // the update, and they stay saved even if updateModules then fails.
                sharedPreferences = context.getApplicationContext().getSharedPreferences("kyopreferences", Context.MODE_PRIVATE);

                SharedPreferences.Editor prefEditor = sharedPreferences.edit();
                prefEditor.putInt("keyPreUpdateVersion", dbDatasetVersion);
                prefEditor.putInt("keyDayOfLastUpdate", Helper.getCurrentDay());
                prefEditor.apply();

                boolean modulesUpdated = dbManager.updateModules(modules, datasetVersionModules);
                // The version is recorded only when updateModules succeeded, so a failed update is
                // tried again on the next run.
                if(modulesUpdated) dbManager.setDatasetVersion(cVal.MODULE, datasetVersionModules);
                return modulesUpdated;

            } else {
                return false;
            }

        } else {
            if(Constants.LOG_ENABLED){
                Log.d(LOG_TAG, "New Modules:  Dataset Version not defined yet!");
            }
        }

        return false;

    }


    /**
     * Imports music.json the same way, but returns true also when no update is needed. It returns
     * false only for a missing or zero version, or when writing tracks or the version fails.
     */
    private boolean initializeMusicTracks(){
        if(Constants.LOG_ENABLED){
            Log.d(LOG_TAG, "initalize MusicTracks");
        }

        JsonHandler jsonHandler = new JsonHandler(context.getApplicationContext());
        String jsonMusicInput = jsonHandler.loadJSONFromAsset("music.json");

        Integer datasetVersionSounds = jsonHandler.getDatasetVersionFromJSON(jsonMusicInput);

        List<MusicTrack> tracks = jsonHandler.getMusicTracksFromJSON(jsonMusicInput, false);

        if(datasetVersionSounds != null && datasetVersionSounds != 0){
            int dbDatasetVersion = dbManager.getDatasetVersion(cVal.MUSIC);
            if(Constants.LOG_ENABLED){
                Log.d(LOG_TAG, "old dbDatasetVersion: "+dbDatasetVersion );
            }

            if(datasetVersionSounds > dbDatasetVersion){
                if(Constants.LOG_ENABLED){
                    Log.d(LOG_TAG, "updating Dataset...");
                }

                // The && skips setDatasetVersion when updateMusicTracks fails, so the new version
                // is stored only after the tracks were written. A failed setDatasetVersion also
                // lands in the error branch.
                if(dbManager.updateMusicTracks(tracks) && dbManager.setDatasetVersion(cVal.MUSIC, datasetVersionSounds)){
                    if(Constants.LOG_ENABLED){
                        Log.e(LOG_TAG, "Database Update Music DE successful ===!");
                    }
                } else {
                    if(Constants.LOG_ENABLED){
                        Log.e(LOG_TAG, "Error while setting new Dataset Version!");
                    }
                    return false;
                }


            } else {
                if(Constants.LOG_ENABLED){
                    Log.e(LOG_TAG, "Dataset doesnt need to be updated");
                }
            }
        } else {
            if(Constants.LOG_ENABLED){
                Log.d(LOG_TAG, "Error , Dataset Version not defined!");
            }
            return false;
        }

        return true;

    }



}
