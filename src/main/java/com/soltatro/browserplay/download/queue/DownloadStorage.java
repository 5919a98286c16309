package com.soltatro.browserplay.download.queue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Items whose link failed, saved in the "DOWNLOAD_STORAGE" preferences until their link is
 * refreshed from the Downloads screen.
 */
public class DownloadStorage {
    private static DownloadStorage instance;
    private List<DownloadItem> items;

    private DownloadStorage(List<DownloadItem> items) {
        this.items = items;
    }

    public static synchronized DownloadStorage getInstance(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DOWNLOAD_STORAGE", Context.MODE_PRIVATE);
        String json = prefs.getString("items", null);
        List<DownloadItem> items = null;
        if (json != null) {
            items = new Gson().fromJson(json, new TypeToken<ArrayList<DownloadItem>>(){}.getType());
        }
        if (items == null) {
            items = new ArrayList<>();
        }
        if (instance == null) {
            instance = new DownloadStorage(items);
        } else {
            instance.items = items;
        }
        return instance;
    }

    public synchronized List<DownloadItem> getAll() {
        return items;
    }

    public synchronized void add(Context context, DownloadItem item) {
        items.add(item);
        save(context);
    }

    public synchronized void remove(Context context, int position) {
        items.remove(position);
        save(context);
    }

    private void save(Context context) {
        context.getSharedPreferences("DOWNLOAD_STORAGE", Context.MODE_PRIVATE).edit()
                .putString("items", new Gson().toJson(items))
                .apply();
    }
}
