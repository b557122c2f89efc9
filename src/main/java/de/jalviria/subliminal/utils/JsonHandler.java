/*
 * Reads a JSON dataset from the app's assets and turns it into lists of Module and MusicTrack
 * objects and a version number, using org.json. loadJSONFromAsset supplies the string that the
 * three parsers take. Each method catches its own exceptions instead of throwing: it returns null,
 * or the items it parsed before the error.
 */
package de.jalviria.subliminal.utils;

import android.content.Context;

import de.jalviria.subliminal.models.Module;
import de.jalviria.subliminal.models.MusicTrack;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHandler {

    /**
     * Used only to reach the assets; set once by the constructor.
     */
    Context context;

    public JsonHandler (Context activity) {
        this.context = activity;
    }

    public String loadJSONFromAsset(String assetfilename) {
        String json = null;
        try {
            // The whole asset is read into one buffer sized by available() and decoded as UTF-8. A
            // missing asset or a read error prints the trace and returns null.
            InputStream is = context.getAssets().open(assetfilename);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }

    /**
     * Expects a root object with a "modules" array whose entries carry id, name, filename,
     * category, price_category, length, form, description, text and note. A missing key throws a
     * JSONException that ends the loop, so the list holds only the modules before the bad entry.
     */
    public List<Module> getModulesFromJSON(String json, boolean onlyCacheDataSelection) {
        List<Module> result = new ArrayList<Module>();

        try {
            JSONObject obj = new JSONObject(json);
            JSONArray m_jArry = obj.getJSONArray("modules");

            for (int i = 0; i < m_jArry.length(); i++) {
                JSONObject jo_inside = m_jArry.getJSONObject(i);

                int id = jo_inside.getInt("id");
                String name = jo_inside.getString("name");
                String filename = jo_inside.getString("filename");
                int category = jo_inside.getInt("category");
                int price_category = jo_inside.getInt("price_category");
                int length = jo_inside.getInt("length");
                int form = jo_inside.getInt("form");
                String description = jo_inside.getString("description");
                String text = jo_inside.getString("text");
                String note = jo_inside.getString("note");

                // The constructor takes length before category; the remaining fields are set
                // afterwards.
                Module item = new Module(id, name, filename, length, category, form);
                item.setFilename(filename);
                item.setPriceCategory(price_category);
                item.setDescription(description);
                item.setText(text);
                item.setNote(note);
                result.add(item);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same pattern for the "music" array, but only id, name and filename are read, and the other
     * fields get zeros and empty strings.
     */
    public List<MusicTrack> getMusicTracksFromJSON(String json, boolean onlyCacheDataSelection) {
        List<MusicTrack> result = new ArrayList<MusicTrack>();

        try {
            JSONObject obj = new JSONObject(json);
            JSONArray m_jArry = obj.getJSONArray("music");

            for (int i = 0; i < m_jArry.length(); i++) {
                JSONObject jo_inside = m_jArry.getJSONObject(i);

                int id = jo_inside.getInt("id");
                String name = jo_inside.getString("name");
                String filename = jo_inside.getString("filename");

                MusicTrack item = new MusicTrack(id, name, filename, 0, 0);
                item.setPriceCategory(0);
                item.setDescription("");
                item.setNote("");
                result.add(item);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null rather than throwing when the JSON is malformed or has no integer "version", so
     * callers must check for null before unboxing.
     */
    public Integer getDatasetVersionFromJSON(String json) {
        Integer version = null;
        try {
            JSONObject obj = new JSONObject(json);
            version = obj.getInt("version");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return version;
    }
}
