/*
 * Keeps the file names of finished downloads as a JSON list behind one shared instance.
 * getInstance reloads the list from preferences each time, and add appends a name and writes the
 * whole list back.
 */
package com.soltatro.browserplay.download.queue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * File names of the finished downloads, saved in the "DOWNLOAD_RECORD" preferences.
 */
public class DownloadRecord {
    private static DownloadRecord instance;
    private List<String> files;

    private DownloadRecord(List<String> files) {
        this.files = files;
    }

    public static synchronized DownloadRecord getInstance(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DOWNLOAD_RECORD", Context.MODE_PRIVATE);
        String json = prefs.getString("files", null);
        List<String> files = null;
        if (json != null) {
            files = new Gson().fromJson(json, new TypeToken<ArrayList<String>>(){}.getType());
        }
        // A missing key and a stored JSON null both end up as an empty list.
        if (files == null) {
            files = new ArrayList<>();
        }
        if (instance == null) {
            instance = new DownloadRecord(files);
        } else {
            instance.files = files;
        }
        return instance;
    }

    public synchronized List<String> getAll() {
        return files;
    }

    public synchronized void add(Context context, String fileName) {
        // Duplicates are kept, so a name added twice is listed twice.
        files.add(fileName);
        context.getSharedPreferences("DOWNLOAD_RECORD", Context.MODE_PRIVATE).edit()
                .putString("files", new Gson().toJson(files))
                .apply();
    }
}
