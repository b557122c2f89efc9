/*
 * Stores the app's catalogue and account state in one SQLite database opened through
 * SQLiteOpenHelper: modules, music tracks, per-module play counts, integer settings and a single
 * user row. Most writes use the same pattern: update the row whose id matches; if no row changed,
 * put the id into the values and call replace, which then acts as an insert. Cover drawables are
 * loaded from files by addCoverImage and kept in two in-memory lists that getAllModules and
 * getAllMusicTracks copy onto the rows they read, so covers only appear after addCoverImage has
 * run for that id. The user row always has id 0, and getMusictrack returns nothing until that row
 * exists.
 */
package de.jalviria.subliminal.managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.util.Log;

import de.jalviria.subliminal.models.Module;
import de.jalviria.subliminal.models.MusicTrack;
import de.jalviria.subliminal.models.User;
import de.jalviria.subliminal.utils.Constants;
import de.jalviria.subliminal.utils.Helper;
import de.jalviria.subliminal.utils.cVal;
import de.jalviria.subliminal.utils.downloadtype;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DatabaseManager extends SQLiteOpenHelper {

    /**
     * Both tag strings hold the same value; the methods log with whichever of the two they name.
     */
    String TAG = "kyo App";
    String Tag = "kyo App";

    // Database Version
    private static final int DATABASE_VERSION = 12;
    // Database Name
    private static final String DATABASE_NAME = "KyoDb";
    // Table names
    private static final String TABLE_MODULES = "modules";
    private static final String TABLE_MUSICTRACKS = "musictracks";
    private static final String TABLE_CATEGORIES = "categories";
    private static final String TABLE_ANALYTICS = "analytics";
    private static final String TABLE_SETTINGS = "settings";
    private static final String TABLE_USERDATA = "userdata";
    private static final String TABLE_SALES = "sales";
    private static final String TABLE_SUPPORT = "support";
    // column names
    private static final String KEY_MODULE_NAME = "module_name";
    private static final String KEY_MODULE_ID = "module_id";
    private static final String KEY_TRACK_NAME = "track_name";
    private static final String KEY_FILENAME = "filename";
    private static final String KEY_URL = "url";
    private static final String KEY_FILENAME_SUB = "filename_sub";
    private static final String KEY_URL_SUB = "url_sub";
    private static final String KEY_FORM = "form";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_TEXT = "text";
    private static final String KEY_NOTE = "note";
    private static final String KEY_VERSION = "version";
    private static final String KEY_DURATION = "duration";
    private static final String KEY_PLAYCOUNT = "playcount";
    private static final String KEY_CAT = "cat";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_VALUE = "value";
    private static final String KEY_ID = "id";

    private static final String KEY_NAME = "name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_GENDER = "user_gender";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_USERID = "userid";
    private static final String KEY_USERKEY = "userkey";
    private static final String KEY_RATED = "rated";
    /**
     * The constant names and the stored column names differ in these lines: KEY_PREMIUM is the
     * column activated, KEY_SUBSCRIBED is unlocked and KEY_VERIFIED is subscribed, so SQL must be
     * built from the constants and not from the names they suggest.
     */
    private static final String KEY_PREMIUM = "activated";
    private static final String KEY_SUBSCRIBED = "unlocked";
    private static final String KEY_VERIFIED = "subscribed";
    private static final String KEY_LOGGED_IN = "loggedin";

    private static final String KEY_METAT1 = "metat1";
    private static final String KEY_METAT2 = "metat2";
    private static final String KEY_METAT3 = "metat3";
    private static final String KEY_META1 = "meta1";
    private static final String KEY_META2 = "meta2";
    private static final String KEY_META3 = "meta3";
    private static final String KEY_DATE = "date";
    private static final String KEY_TICKET_ID = "ticketid";
    private static final String KEY_SUBJECT = "subject";
    private static final String KEY_MESSAGE = "message";
    /**
     * Same column string as KEY_MODULE_ID, so either constant addresses the module_id column.
     */
    private static final String KEY_MESSAGE_ID = "module_id";
    private static final String KEY_ABOUT = "about";
    private static final String KEY_DOWNLOADED = "downloaded";

    private static final String KEY_CURRENT_TRACK_ID = "current_track_id";
    private static final String KEY_CURRENT_TRACK_NR = "current_track_nr";
    private static final String KEY_MODULE_LIST = "module_list";

    private static final String KEY_CATEGORY = "category";
    private static final String KEY_PRICE_CATEGORY = "price_category";
    private static final String KEY_REPEATS = "repeats";
    private static final String KEY_PREVIEW_URL = "preview_url";
    private static final String KEY_PREMIUM_VERSION = "premium_version";
    private static final String KEY_STATUS_CODE = "status_code";
    private static final String KEY_STATUS_MAIN_FILE = "status_main";
    private static final String KEY_STATUS_SUB_FILE = "status_sub";

    /**
     * Used by addCoverImage to resolve cover files under the app's private files directory.
     */
    Context context;


    /**
     * Module rows are keyed by the catalogue id supplied by callers, not by an autoincrement
     * value. version defaults to 1, and the three status columns default to 0 until a download or
     * status update sets them.
     */
    private static final String CREATE_MODULES_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_MODULES
            + " (" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_MODULE_NAME + " TEXT, " + KEY_DESCRIPTION + " TEXT, "

            + KEY_TEXT + " TEXT, " + KEY_NOTE + " TEXT, " + KEY_FILENAME + " TEXT, "
            + KEY_CATEGORY + " INTEGER DEFAULT 0, "  + KEY_PRICE_CATEGORY + " INTEGER DEFAULT 0, " + KEY_FORM + " INTEGER DEFAULT 0, " + KEY_DURATION + " INTEGER, "
            + KEY_VERSION + " INTEGER DEFAULT 1, " + KEY_REPEATS + " INTEGER DEFAULT 0, "
            + KEY_STATUS_CODE + " INTEGER DEFAULT 0, "
            + KEY_STATUS_MAIN_FILE + " INTEGER DEFAULT 0, "
            + KEY_STATUS_SUB_FILE + " INTEGER DEFAULT 0 "
            + ")";
    /**
     * Track rows follow the module layout but have no per-file download flags; only status_code
     * tracks their state.
     */
    private static final String CREATE_MUSICTRACKS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_MUSICTRACKS
            + " (" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_TRACK_NAME + " TEXT, " + KEY_DESCRIPTION + " TEXT, "
           + KEY_NOTE + " TEXT, "  + KEY_PRICE_CATEGORY + " INTEGER DEFAULT 0, "  + KEY_DURATION + " INTEGER, " + KEY_FILENAME + " TEXT, "
            + KEY_VERSION + " INTEGER DEFAULT 1, " + KEY_REPEATS + " INTEGER DEFAULT 0, "
            + KEY_STATUS_CODE + " INTEGER DEFAULT 0 "
            + ")";

    /**
     * Play counts are stored one row per module, looked up by the id column; the module_id column
     * is never written by this class.
     */
    private static final String CREATE_ANALYTICS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_ANALYTICS + " (" + KEY_ID
            + " INTEGER PRIMARY KEY, " + KEY_MODULE_ID + " INTEGER DEFAULT 0, " + KEY_PLAYCOUNT + " INTEGER DEFAULT 0, " + KEY_META1 + " INTEGER DEFAULT 0, "
            + KEY_META2 + " INTEGER DEFAULT 0, " + KEY_META3 + " INTEGER DEFAULT 0, " + KEY_METAT1 + " TEXT, " + KEY_METAT2 + " TEXT, "
            + KEY_METAT3 + " TEXT, " + KEY_STATUS_CODE + " INTEGER DEFAULT 0, " + KEY_DATE + " INTEGER DEFAULT 0 " + ")";

    /**
     * Acts as a small key-value store: each setting is a row whose id is a fixed number (101, 102
     * and 121 below) and whose integer lives in value.
     */
    private static final String CREATE_SETTINGS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_SETTINGS + " (" + KEY_ID
            + " INTEGER PRIMARY KEY, " + KEY_TEXT + " TEXT, " + KEY_ENABLED + " INTEGER DEFAULT 0, " + KEY_VALUE + " INTEGER DEFAULT 0 " + ")";
    /**
     * Holds at most the one user row with id 0; every read and write below addresses that id only.
     */
    private static final String CREATE_USERDATA_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_USERDATA + " (" + KEY_ID
            + " INTEGER PRIMARY KEY , " + KEY_USERID + " INTEGER DEFAULT 0, " + KEY_NAME + " TEXT, "
            + KEY_USERKEY + " TEXT, " + KEY_PASSWORD + " TEXT, " + KEY_EMAIL +" TEXT, " + KEY_PREMIUM_VERSION + " TEXT , "
            + KEY_PREMIUM + " INTEGER DEFAULT 0, "+ KEY_SUBSCRIBED + " INTEGER DEFAULT 0, " + KEY_LOGGED_IN + " INTEGER DEFAULT 0, "
            + KEY_VERIFIED + " INTEGER DEFAULT 0, "  + KEY_RATED + " INTEGER DEFAULT 0, " + KEY_GENDER + " INTEGER DEFAULT 0 )" ;


    /**
     * Cover caches filled by addCoverImage. Each successful call appends, so the same id can
     * appear several times; the getAll methods assign every match in order, so the last entry
     * added for an id wins.
     */
    List<Module> moduleCoverImages = new ArrayList<Module>();
    List<MusicTrack> musicCoverImages = new ArrayList<MusicTrack>();

    public DatabaseManager(Context context) {
        // SQLiteOpenHelper calls onCreate the first time the file is opened and onUpgrade when the
        // stored version is below 12.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;

    }

    /**
     * Drops every table this class creates, settings included, and rebuilds them empty; afterwards
     * the version getters return 0 and getUserdata returns null until data is written again.
     */
    public void resetDb()  {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MODULES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MUSICTRACKS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ANALYTICS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERDATA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);
        // onCreate is called directly because the helper only calls it on its own for a new
        // database file.
        onCreate(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every statement uses IF NOT EXISTS, so this method is also reused by resetDb, onUpgrade
        // and logoutUser to recreate only the tables that were dropped.
        db.execSQL(CREATE_MODULES_TABLE);
        db.execSQL(CREATE_MUSICTRACKS_TABLE);
        db.execSQL(CREATE_ANALYTICS_TABLE);
        db.execSQL(CREATE_SETTINGS_TABLE);

        db.execSQL(CREATE_USERDATA_TABLE);

    }

        /**
         * Rerunning onCreate only adds tables that are missing; tables that already exist keep
         * their rows and their current columns, since nothing here alters or drops them.
         */
        @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if(Constants.LOG_ENABLED) Log.d(Tag, "UPDATING DATABASE FROM v" + oldVersion +" to v" + newVersion);

            // Create tables again
            onCreate(db);

    }

    public void closeDB() {
        // Getting the readable handle opens the database if needed before it is closed; a later
        // get call on this helper opens it again.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }

    /**
     * Handling MODULES
     */

    public Integer updateModulePlayCount(int id, Integer playcount) {

        // With a null playcount the stored count is read and incremented, e.g. a stored 4 is
        // written back as 5. A non-null value is written as given.
        SQLiteDatabase db = this.getWritableDatabase();
        int rowsUpdated;

        ContentValues values = new ContentValues();

        if (playcount == null) {
            playcount = getModulePlayCount(id);
            playcount++;
        }
        values.put(KEY_PLAYCOUNT, playcount);


        // The analytics row is matched by its id column, which holds the module id.
        rowsUpdated = db.update(TABLE_ANALYTICS, values, "id=" + id, null);
        if (rowsUpdated != 0) {

            if (Constants.LOG_ENABLED) Log.d(TAG, "update Module Play Count" + " :  module play count updated : ");

            return playcount;
        }
        // No analytics row existed yet, so one is inserted with this count. The method then
        // reports 1 whatever was stored: with a null argument and no row the count read is 0 and
        // written as 1, but an explicit 7 is stored as 7 and still reported as 1.
        values.put(KEY_ID, id);
        long result = db.replace(TABLE_ANALYTICS, null, values);
        if (result != -1) {

            if (Constants.LOG_ENABLED) Log.d(TAG, "update Module Play Count" + " new module analytics entry created " + result + "  ");
            return 1;
        }

        if (Constants.LOG_ENABLED) Log.d(TAG, "update Module Play Count" + " ERROR - no rows replaced, added or updated");

        // Null is returned only when both the update and the insert failed.
        return null;
    }

    /**
     * Returns 0 both for a module that was never played and for one with no analytics row.
     */
    public int getModulePlayCount(int moduleId) {
        int playcount = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_ANALYTICS + " WHERE " + KEY_ID + " = " + moduleId;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c != null && c.moveToFirst()) {
            playcount = c.getInt(c.getColumnIndex(KEY_PLAYCOUNT));

        }
        c.close();
        return playcount;
    }

    /**
     * Changes existing rows only: for an id with no module row nothing is inserted and false is
     * returned.
     */
    public boolean updateModuleVersion(int id, Integer version) {

        SQLiteDatabase db = this.getWritableDatabase();
        int rowsUpdated;

        ContentValues values = new ContentValues();

        values.put(KEY_VERSION, version);

        rowsUpdated = db.update(TABLE_MODULES, values, "id=" + id, null);
        if (rowsUpdated != 0) {

            if (Constants.LOG_ENABLED) Log.d(TAG, " module version updated! id: " + id);

            return true;
        } else if (Constants.LOG_ENABLED) Log.d(TAG, " module version update failed! id: " + id);


        return false;
    }

    /**
     * -1 signals a missing module, which no stored row can produce through the column default of
     * 1.
     */
    public int getModuleVersion(int moduleId) {
        int version = -1;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_MODULES + " WHERE " + KEY_ID + " = " + moduleId;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c != null && c.moveToFirst()) {
            version = c.getInt(c.getColumnIndex(KEY_VERSION));

        }
        c.close();
        return version;
    }

    /**
     * Returns true when a row was updated or created, false only when the insert also failed.
     */
    public boolean updateModuleStatus(int id, int code) {
        int rowsUpdated;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        boolean result = false;
        values.put(KEY_STATUS_CODE, code);
        // status 3: both audio files are available
        if(code == 3) {
            values.put(KEY_STATUS_MAIN_FILE, 1);
            values.put(KEY_STATUS_SUB_FILE, 1);
        }
        // try to find value to update
        rowsUpdated = db.update(TABLE_MODULES, values, "id=" + id, null);
        if (rowsUpdated != 0) {
            if (Constants.LOG_ENABLED) Log.d(TAG, "updateModule" +
                    " : " + rowsUpdated + " module updated :  id = " + id +" - code: " +code);
            result = true;
        }
        // replace new row
        else {
            // 4 stands for failure and is changed to 2 only when the replace gives a valid row id.
            int statusCode = 4;
            values.put(KEY_ID, id);
            // A module first seen here is inserted with only its id, status code and, for code 3,
            // the file flags; name, filename and the other text columns stay null until
            // updateModules writes them.
            long rowInsert = db.replace(TABLE_MODULES, null, values);
            if (rowInsert != -1) statusCode = 2;

            switch (statusCode) {
                case 2:
                    if (Constants.LOG_ENABLED) Log.d(TAG, "updateModule" + " row with ID " + rowInsert + " replaced (new module created) :  id = " + id);
                    result = true;
                    break;
                case 4:
                    if (Constants.LOG_ENABLED) Log.d(TAG, "updateModule" + " ERROR - no rows replaced, added or updated");
                    result = false;
                    break;
            }
        }
        return result;
    }

    /**
     * Sets one of the two per-file flags on an existing module row; missing rows are not created.
     */
    public boolean updateModuleDownloadStatus(int id, downloadtype type, int code) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        if(type == downloadtype.MAIN)
        {
            values.put(KEY_STATUS_MAIN_FILE, code);
        }
        else if (type == downloadtype.SUBLIMINAL)
        {
            values.put(KEY_STATUS_SUB_FILE, code);
        }
        else
        {
            return false;
        }

        return db.update(TABLE_MODULES, values, "id=" + id, null) != 0;

    }

    /**
     * Runs in one transaction, so all rows are committed together. An exception from update or
     * replace skips setTransactionSuccessful and endTransaction then rolls back the whole list.
     */
    public boolean updateModules(List<Module> moduleList, int version) {
        boolean result;
        SQLiteDatabase db = this.getWritableDatabase();

        int rowError = 0;
        int rowsUpdated = 0;
        int rowsCreated = 0;
        db.beginTransaction();
        try {

            for (Module module : moduleList) {
                ContentValues values = new ContentValues();

                // These descriptive columns are written for both existing and new modules;
                // filename, version and the status columns are left alone on existing rows so that
                // download state survives a catalogue refresh.
                values.put(KEY_MODULE_NAME, module.getName());
                values.put(KEY_DESCRIPTION, module.getDescription());
                values.put(KEY_TEXT, module.getText());
                values.put(KEY_NOTE, module.getNote());
                values.put(KEY_DURATION, module.getDuration());
                values.put(KEY_CATEGORY, module.getCategory());
                values.put(KEY_PRICE_CATEGORY, module.getPriceCategory());
                values.put(KEY_FORM, module.getForm());



                    // try to update module
                    if (db.update(TABLE_MODULES, values, "id=" + module.getId(), null) != 0) {
                        rowsUpdated++;
                        if (Constants.LOG_ENABLED) Log.d(TAG, "module updated : " + module.getId() + "- " + module.getName() );

                    }
                    // replace new row
                    else {
                        // Only new rows get the filename, zeroed download flags and status, and
                        // the dataset version passed in by the caller.
                        values.put(KEY_FILENAME, module.getFilename());
                        values.put(KEY_STATUS_MAIN_FILE, 0);
                        values.put(KEY_STATUS_SUB_FILE, 0);
                        values.put(KEY_STATUS_CODE, 0);
                        values.put(KEY_VERSION, version);
                        values.put(KEY_ID, module.getId());
                        if (db.replace(TABLE_MODULES, null, values) != -1) {
                            rowsCreated++;
                        } else rowError++;
                    }

            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        if (Constants.LOG_ENABLED) Log.d(TAG, "updateModule" + " : " + rowsUpdated + " module updated : " + rowsCreated + " module created : " + rowError + " errors");

        // True only when at least one module was newly inserted: a list that only updates existing
        // rows, e.g. 3 updated and 0 created, is committed but still returns false. Failed inserts
        // are counted and logged but do not stop the commit.
        result = (rowsCreated >= 1);
        return result;
    }


    /**
     * Returns null, not an empty list, when the modules table has no rows, so callers must check
     * for null.
     */
    public List<Module> getAllModules() {
        SQLiteDatabase db = this.getReadableDatabase();
        getUserdata();
        String selectQuery = "SELECT *"  + " FROM " + TABLE_MODULES;
        Cursor c = db.rawQuery(selectQuery, null);
        List<Module> moduleList = new ArrayList<Module>();
        if (c != null && c.moveToFirst()) {
            do {
                String moduleName = c.getString(c.getColumnIndex(KEY_MODULE_NAME));
                String description = c.getString(c.getColumnIndex(KEY_DESCRIPTION));
                String text = c.getString(c.getColumnIndex(KEY_TEXT));
                String note = c.getString(c.getColumnIndex(KEY_NOTE));
                String filename = c.getString(c.getColumnIndex(KEY_FILENAME));
                int id = c.getInt(c.getColumnIndex(KEY_ID));
                int category = c.getInt(c.getColumnIndex(KEY_CATEGORY));
                int priceCategory = c.getInt(c.getColumnIndex(KEY_PRICE_CATEGORY));
                int form = c.getInt(c.getColumnIndex(KEY_FORM));
                int duration = c.getInt(c.getColumnIndex(KEY_DURATION));

                int version = c.getInt(c.getColumnIndex(KEY_VERSION));
                int status = c.getInt(c.getColumnIndex(KEY_STATUS_CODE));
                int mainfile = c.getInt(c.getColumnIndex(KEY_STATUS_MAIN_FILE));
                int subfile = c.getInt(c.getColumnIndex(KEY_STATUS_SUB_FILE));

                Module module = new Module(id, moduleName, filename, duration,  category,  form);
                module.setDescription(description);
                module.setPriceCategory(priceCategory);
                module.setText(text);
                module.setNote(note);
                module.setVersion(version);
                module.setStatusCode(status);
                // The per-file flags are passed through as stored, 0 or 1 after updateModuleStatus
                // with code 3, or whatever code updateModuleDownloadStatus wrote.
                module.setMainModuleAudioAvailable(mainfile);
                module.setSubliminalAudioAvailable(subfile);

                // Covers come only from the cache filled by addCoverImage; a module never passed
                // to it keeps a null cover.
                if(moduleCoverImages != null && moduleCoverImages.size() > 0) {
                    for (Module h : moduleCoverImages) {
                        if (module.getId().equals(h.getId())) {
                            module.setCoverimg(h.getCoverimg());
                        }
                    }
                }
                if(module.getCoverimg() == null) {

                }
                // adding to module list
                moduleList.add(module);


            } while (c.moveToNext());

            c.close();
            return moduleList;
        }
        c.close();
        return null;
    }

    public Module addCoverImage(Module module)
    {
        // Path is the files directory, then the folder from Helper for module covers, then the
        // module filename plus .jpg.
        File f = new File(context.getFilesDir() + Helper.getPathForObject(cVal.MODULE, downloadtype.COVER, false)  + module.getFilename() + ".jpg");

        // When the file is missing, null is returned and the cache is left unchanged, so a later
        // getAllModules shows no cover for that module.
        if (f.exists()) {
            module.setCoverimg(Drawable.createFromPath(f.getPath()));
            moduleCoverImages.add(module);
            return module;
        }
        return null;
    }

    public MusicTrack addCoverImage(MusicTrack musictrack)
    {
        // Same lookup as the module variant, using the folder that Helper gives for music covers.
        File f = new File(context.getFilesDir() + Helper.getPathForObject(cVal.MUSIC, downloadtype.COVER, false)  + musictrack.getFilename() + ".jpg");
        if (f.exists()) {
            musictrack.setCoverimg(Drawable.createFromPath(f.getPath()));
            musicCoverImages.add(musictrack);
            return musictrack;
        }
        return null;
    }
    /**
     *
     * Functions for Music tracks
     *
     * */
    public List<MusicTrack> getAllMusicTracks() {

        SQLiteDatabase db = this.getReadableDatabase();
        getUserdata();


        // Returns null, not an empty list, when the table is empty. The description column is not
        // read into the track objects.
        String selectQuery = "SELECT *"  + " FROM " + TABLE_MUSICTRACKS;
        Cursor c = db.rawQuery(selectQuery, null);
        List<MusicTrack> musicTrackList = new ArrayList<MusicTrack>();
        if (c != null && c.moveToFirst()) {
            do {
                String trackName = c.getString(c.getColumnIndex(KEY_TRACK_NAME));
                String filename = c.getString(c.getColumnIndex(KEY_FILENAME));
                String note = c.getString(c.getColumnIndex(KEY_NOTE));
                int id = c.getInt(c.getColumnIndex(KEY_ID));
                int duration = c.getInt(c.getColumnIndex(KEY_DURATION));
                int priceCategory = c.getInt(c.getColumnIndex(KEY_PRICE_CATEGORY));
                int version = c.getInt(c.getColumnIndex(KEY_VERSION));
                int status = c.getInt(c.getColumnIndex(KEY_STATUS_CODE));

                MusicTrack musicTrack = new MusicTrack(id, trackName, filename, duration, version);
                musicTrack.setPriceCategory(priceCategory);
                musicTrack.setNote(note);
                musicTrack.setStatusCode(status);
                if(musicCoverImages != null && musicCoverImages.size() > 0) {
                    for (MusicTrack h : musicCoverImages) {
                        if (musicTrack.getId().equals(h.getId())) {
                            musicTrack.setCoverimg(h.getCoverimg());
                        }
                    }
                }
                if(musicTrack.getCoverimg() == null) {

                }
                if(Constants.LOG_ENABLED) Log.d(TAG, "musictrack loaded from db : " + musicTrack.getId());

                // adding to music track list
                musicTrackList.add(musicTrack);


            } while (c.moveToNext());

            c.close();
            return musicTrackList;
        }
        c.close();
        return null;
    }

    /**
     * A non-null reset, of any value, limits the write to the status code, so name and filename
     * keep their stored values. With null the name and filename are rewritten too.
     */
    public boolean updateMusicTrack(MusicTrack musicTrack, Integer reset) {

        SQLiteDatabase db = this.getWritableDatabase();
        int rowsUpdated;
        int statusCode = 1;
        long result = 0;
        String info = " id = " + musicTrack.getId();

        ContentValues values = new ContentValues();

        if(reset == null) {
            values.put(KEY_TRACK_NAME, musicTrack.getName());
            values.put(KEY_FILENAME, musicTrack.getFilename());
        }
        values.put(KEY_STATUS_CODE, musicTrack.getStatusCode());

        rowsUpdated = db.update(TABLE_MUSICTRACKS, values, "id=" + musicTrack.getId(), null);
        if (rowsUpdated != 0) statusCode = 1;
        else {
            // No track row had this id, so one is inserted; with a reset value the new row carries
            // only id and status code.
            values.put(KEY_ID, musicTrack.getId());

            result = db.replace(TABLE_MUSICTRACKS, null, values);
            if (result != -1) statusCode = 2;
            else statusCode = 102;
        }

        // 1 means an existing row was updated, 2 that a new row was inserted, 102 that the insert
        // failed.
        switch (statusCode) {
            case 1:
                if (Constants.LOG_ENABLED) Log.d(TAG, "updateTrack" + " : " + rowsUpdated + " musictrack updated : " + info);
                return true;
            case 2:
                if (Constants.LOG_ENABLED) Log.d(TAG, "updateTrack" + " row with ID " + result + " replaced (new musictrack created) : " + info);
                return true;
            case 102:
                if (Constants.LOG_ENABLED) Log.d(TAG, "updateTrack" + " ERROR - no rows replaced, added or updated");
                return false;
            default:
                return false;
        }
    }

    /**
     * Same transaction pattern as updateModules. Duration and version are never written here, so
     * new tracks keep the column defaults (null duration, read back as 0, and version 1).
     */
    public boolean updateMusicTracks(List<MusicTrack> moduleList) {
        boolean result;
        SQLiteDatabase db = this.getWritableDatabase();


        int rowsError = 0;
        int rowsUpdated = 0;
        int rowsCreated = 0;
        db.beginTransaction();
        try {

            for (MusicTrack musicTrack : moduleList) {

                ContentValues values = new ContentValues();

                values.put(KEY_TRACK_NAME, musicTrack.getName());
                values.put(KEY_FILENAME, musicTrack.getFilename());
                values.put(KEY_DESCRIPTION, musicTrack.getDescription());

                values.put(KEY_PRICE_CATEGORY, musicTrack.getPriceCategory());
                values.put(KEY_NOTE, musicTrack.getNote());

                if(db.update(TABLE_MUSICTRACKS, values, "id=" + musicTrack.getId(), null) != 0) {
                    rowsUpdated++;
                    if (Constants.LOG_ENABLED) Log.d(TAG, "musictrack updated : " + musicTrack.getId() + "- " + musicTrack.getName() );

                }
                else {
                    // store default musictrack values
                    values.put(KEY_STATUS_CODE, 0);
                    values.put(KEY_ID, musicTrack.getId());
                    if (db.replace(TABLE_MUSICTRACKS, null, values) != -1) {
                        rowsCreated++;
                        if (Constants.LOG_ENABLED) Log.d(TAG, "musictrack created : " + musicTrack.getId() + "- " + musicTrack.getName() );
                    } else rowsError++;

                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        if (Constants.LOG_ENABLED) Log.d(TAG, "updateMusictrack" + " : " + rowsUpdated + " musictrack updated : " + rowsCreated + " musictrack created : " + rowsError + " errors");
        // Succeeds unless more than 50 inserts failed: 50 failed rows still return true, 51 return
        // false. Updates alone also count as success, unlike in updateModules.
        result = (rowsError <= 50);
        return result;
    }

    public MusicTrack getMusictrack(int id) {

        SQLiteDatabase db = this.getReadableDatabase();
        // No track is returned at all while the user row with id 0 is missing, for example right
        // after logoutUser and before updateUserdata.
        User user = getUserdata();
        if(user == null) {
            Log.d(TAG, " No Userdata found");
            return null;
        }

        String selectQuery = "SELECT * FROM " + TABLE_MUSICTRACKS + " WHERE " + TABLE_MUSICTRACKS + "." + KEY_ID + " = " + id;
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null && c.moveToFirst()) {
            String trackName = c.getString(c.getColumnIndex(KEY_TRACK_NAME));
            String filename = c.getString(c.getColumnIndex(KEY_FILENAME));
            int duration = c.getInt(c.getColumnIndex(KEY_DURATION));
            int version = c.getInt(c.getColumnIndex(KEY_VERSION));
            int repeats = c.getInt(c.getColumnIndex(KEY_REPEATS));
            int status = c.getInt(c.getColumnIndex(KEY_STATUS_CODE));

            // Only id, name, filename, duration, version and status reach the object; price
            // category and note are not set here, unlike in getAllMusicTracks.
            MusicTrack track = new MusicTrack(id, trackName, filename, duration, version);
            track.setStatusCode(status);
            c.close();
            return track;
        }

        c.close();
        return null;
    }


    /**
     *
     * Functions for user data
     *
     * */
    public User getUserdata() {
        SQLiteDatabase db = this.getReadableDatabase();

        String name;
        String email;
        String userid;
        String userkey;
        String password;
        String version;
        int verified;
        int premium;
        int activated;
        int loggedin;


        // Only the row with id 0 is read; updateUserdata always writes to that id.
        String selectQuery = "SELECT * FROM " + TABLE_USERDATA + " WHERE id = 0";
        Cursor c = db.rawQuery(selectQuery, null);


        if (c != null && c.moveToFirst()) {


            // userid is stored in an INTEGER column and read back as text here, so a stored 42
            // comes back as "42".
            userid = c.getString(c.getColumnIndex(KEY_USERID));
            email = c.getString(c.getColumnIndex(KEY_EMAIL));
            name = c.getString(c.getColumnIndex(KEY_NAME));
            userkey = c.getString(c.getColumnIndex(KEY_USERKEY));
            password = c.getString(c.getColumnIndex(KEY_PASSWORD));
            version = c.getString(c.getColumnIndex(KEY_PREMIUM_VERSION));
            loggedin = (c.getInt(c.getColumnIndex(KEY_LOGGED_IN)));
            // The unlocked column, behind KEY_SUBSCRIBED, feeds the premium argument of the User
            // constructor, while the activated column, behind KEY_PREMIUM, becomes the
            // subscription status.
            premium = (c.getInt(c.getColumnIndex(KEY_SUBSCRIBED)));
            verified = (c.getInt(c.getColumnIndex(KEY_VERIFIED)));
            activated = (c.getInt(c.getColumnIndex(KEY_PREMIUM)));

            // Constructor order is email, name, userid, userkey, password, verified, premium;
            // swapping the last two would swap those flags.
            User user = new User(email, name, userid, userkey, password, verified, premium);
            user.setPremiumSubscriptionStatus(activated);
            user.setPremiumSubscriptionVersion(version);
            user.setLoggedIn(loggedin);
            c.close();
            return user;

        }
        c.close();


        return null;
    }



    /**
     * Writes the whole user record to row 0 and returns true on update or insert. It performs its
     * writes through the handle returned by getReadableDatabase.
     */
    public boolean updateUserdata(User data) {
        SQLiteDatabase db = this.getReadableDatabase();

        int logCode = 9;

        ContentValues values = new ContentValues();

        values.put(KEY_EMAIL, data.getEmail());
        values.put(KEY_NAME, data.getName());
        values.put(KEY_USERKEY, data.getUserkey());
        values.put(KEY_USERID, data.getUserid());
        values.put(KEY_PASSWORD, data.getPassword());
        values.put(KEY_SUBSCRIBED, data.getSubscribed());
        values.put(KEY_PREMIUM_VERSION, data.getPremiumSubscriptionVersion());
        values.put(KEY_PREMIUM, data.getPremiumSubscriptionStatus());
        values.put(KEY_VERIFIED, data.getVerified());
        // Every save marks the user as logged in, whatever the User object holds.
        values.put(KEY_LOGGED_IN, 1);


        int rowsUpdated = db.update(TABLE_USERDATA, values, "id=0", null);
        // 9 is the starting code and is always replaced: 1 for an update, 2 for an insert, 102
        // when the insert failed.
        if (rowsUpdated != 0) logCode = 1;
        else {
            values.put(KEY_ID, 0);

            long result = db.replace(TABLE_USERDATA, null, values);
            if (result != -1) logCode = 2;
            else logCode = 102;
        }

        switch (logCode) {
            case 1:
                if (Constants.LOG_ENABLED) Log.d(TAG, "update Userdata " + " : data updated");
                return true;
            case 2:
                if (Constants.LOG_ENABLED) Log.d(TAG, "update Userdata " + " : new userdata created");
                return true;
            case 102:
                if (Constants.LOG_ENABLED) Log.d(TAG, "update Userdata " + " ERROR - no data replaced, added or updated");
                return false;
            default:
                return false;
        }

    }

    /**
     * Sets the column behind KEY_VERIFIED to 1 on row 0. Returns false when no user row exists,
     * since nothing is inserted here.
     */
    public boolean userVerified() {
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();

        values.put(KEY_VERIFIED, 1);
        int result = db.update(TABLE_USERDATA, values, "id=0", null);
        if (result != 0) {
            if (Constants.LOG_ENABLED) Log.d(Tag, "update user verification in Db was successful");
            return true;
        } else if (Constants.LOG_ENABLED) Log.e(Tag, "update  user verification in Db failed");

        return false;

    }

    /**
     * Logging out drops the play counts and the user row, then onCreate recreates those two tables
     * empty while the other tables keep their rows.
     */
    public void logoutUser() {
        SQLiteDatabase db = getReadableDatabase();

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ANALYTICS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERDATA);

        // Resets status_code and repeats on every module row; status_main and status_sub are not
        // in these values, so the per-file download flags survive logout.
        ContentValues values = new ContentValues();
        values.put(KEY_STATUS_CODE, 0);
        values.put(KEY_REPEATS, 0);
        db.update(TABLE_MODULES, values, null, null);

        // Create tables again
        onCreate(db);
    }

    /* tools part */


    public int getDatasetVersion(cVal type) {
        // MUSIC reads settings row 102; MODULE and any other value read row 101. The mapping must
        // match setDatasetVersion.
        SQLiteDatabase db = this.getReadableDatabase();
        int id;
        switch (type)
        {
            case MUSIC: id = 102; break;
            case MODULE:
            default:    id = 101; break;

        }

        String selectQuery = "SELECT * FROM " + TABLE_SETTINGS + " WHERE " + KEY_ID + " = " + id;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c != null && c.moveToFirst()) {
            int version = c.getInt(c.getColumnIndex(KEY_VALUE));

            if (Constants.LOG_ENABLED) Log.d(TAG, "getDatasetVersion" + " :  success - datasetversion = " + version);
            c.close();
            return version;
        } else if (Constants.LOG_ENABLED) Log.d(TAG, "getDatasetVersion" + " :  failure");
        c.close();
        // 0 is returned when the setting was never stored, for example after resetDb.
        return 0;
    }

    /**
     * Uses the same id mapping as getDatasetVersion, then the update-then-insert pattern on the
     * settings table.
     */
    public boolean setDatasetVersion(cVal type, int version) {

        SQLiteDatabase db = this.getWritableDatabase();
        int id;
        switch (type)
        {
            case MUSIC: id = 102; break;
            case MODULE:
            default:    id = 101; break;

        }
        int rowsUpdated;
        int statusCode = 1;
        long result = 0;

        String info = "" + id +  " -> " + version;

        ContentValues values = new ContentValues();
        values.put(KEY_VALUE, version);

        // try to find value to update
        rowsUpdated = db.update(TABLE_SETTINGS, values, "id=" + id, null);
        // 1 means the row existed and was updated, 2 that it was inserted, 102 that the insert
        // also failed.
        if (rowsUpdated != 0) statusCode = 1;

        // replace new row
        else {
            values.put(KEY_ID, id);

            result = db.replace(TABLE_SETTINGS, null, values);
            if (result != -1) statusCode = 2;
            else statusCode = 102;
        }

        switch (statusCode) {
            case 1:
                if (Constants.LOG_ENABLED) Log.d(TAG, "setDatasetVersion" + " : " + rowsUpdated + " rows updated : " + info);
                return true;
            case 2:
                if (Constants.LOG_ENABLED) Log.d(TAG, "setDatasetVersion" + " row with ID " + result + " replaced (new row created) : " + info);
                return true;
            case 102:
                if (Constants.LOG_ENABLED) Log.d(TAG, "setDatasetVersion" + " ERROR - no rows replaced");
                return false;
            default:
                if (Constants.LOG_ENABLED) Log.d(TAG, "setDatasetVersion" + " ERROR ");
        }
        return false;
    }

    public int getInitializedAppVersion() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Fixed settings id for the stored app version, separate from the dataset ids 101 and 102.
        // The log lines in this method reuse the getDatasetVersion label.
        int id = 121;

        String selectQuery = "SELECT * FROM " + TABLE_SETTINGS + " WHERE " + KEY_ID + " = " + id;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c != null && c.moveToFirst()) {
            int version = c.getInt(c.getColumnIndex(KEY_VALUE));

            if (Constants.LOG_ENABLED) Log.d(TAG, "getDatasetVersion" + " :  success - app = " + version);
            c.close();
            return version;
        } else if (Constants.LOG_ENABLED) Log.d(TAG, "getDatasetVersion" + " :  failure");
        c.close();
        // Returns 0 when no app version has been stored yet.
        return 0;
    }

    /**
     * Same update-then-insert pattern as setDatasetVersion, on settings row 121; its log lines
     * reuse the setDatasetVersion label.
     */
    public boolean setInitializedAppVersion(int version) {

        SQLiteDatabase db = this.getWritableDatabase();
        int id = 121;

        int rowsUpdated;
        int statusCode = 1;
        long result = 0;

        String info = "" + id +  " -> " + version;

        ContentValues values = new ContentValues();
        values.put(KEY_VALUE, version);

        // try to find value to update
        rowsUpdated = db.update(TABLE_SETTINGS, values, "id=" + id, null);
        if (rowsUpdated != 0) statusCode = 1;

        // replace new row
        else {
            values.put(KEY_ID, id);

            result = db.replace(TABLE_SETTINGS, null, values);
            if (result != -1) statusCode = 2;
            else statusCode = 102;
        }

        switch (statusCode) {
            case 1:
                if (Constants.LOG_ENABLED) Log.d(TAG, "setDatasetVersion" + " : " + rowsUpdated + " rows updated : " + info);
                return true;
            case 2:
                if (Constants.LOG_ENABLED) Log.d(TAG, "setDatasetVersion" + " row with ID " + result + " replaced (new row created) : " + info);
                return true;
            case 102:
                if (Constants.LOG_ENABLED) Log.d(TAG, "setDatasetVersion" + " ERROR - no rows replaced");
                return false;
            default:
                if (Constants.LOG_ENABLED) Log.d(TAG, "setDatasetVersion" + " ERROR ");
        }
        return false;
    }

    public void initDb() {
    }

}
