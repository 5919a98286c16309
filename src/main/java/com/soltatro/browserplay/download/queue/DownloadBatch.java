/*
 * Keeps the download queue as a JSON list in the "DOWNLOAD_BATCH" preferences, behind one shared
 * instance whose list is replaced by a fresh read on every getInstance. The enqueue and remove
 * methods change the list in memory and then write the whole list back through save. Callers fetch
 * the instance again before each change, so they work on what is stored.
 */
package com.soltatro.browserplay.download.queue;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved download queue; the download service always takes its head. Every getInstance reads
 * the queue again from the "DOWNLOAD_BATCH" preferences.
 */
public class DownloadBatch {
    private static DownloadBatch instance;
    /**
     * Replaced on every getInstance; getAll returns this same list, so a caller that holds on to
     * it keeps the old list after the next reload.
     */
    private List<DownloadItem> items;

    private DownloadBatch(List<DownloadItem> items) {
        this.items = items;
    }

    public static synchronized DownloadBatch getInstance(Context context) {
        List<DownloadItem> items = load(context, "DOWNLOAD_BATCH");
        if (instance == null) {
            instance = new DownloadBatch(items);
        } else {
            instance.items = items;
        }
        return instance;
    }

    /** Reads a list of items saved under "items" in the named preferences. */
    static List<DownloadItem> load(Context context, String prefsName) {
        String json = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString("items", null);
        List<DownloadItem> items = null;
        if (json != null) {
            items = new Gson().fromJson(json, new TypeToken<ArrayList<DownloadItem>>(){}.getType());
        }
        // A missing key and a stored JSON null both give an empty list, so callers never get null.
        return items != null ? items : new ArrayList<DownloadItem>();
    }

    static void store(Context context, String prefsName, List<DownloadItem> items) {
        // apply() writes in the background, but the in-memory preferences change at once, so a
        // following load already sees the new list.
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                .putString("items", new Gson().toJson(items))
                .apply();
    }

    public synchronized List<DownloadItem> getAll() {
        return items;
    }

    public synchronized DownloadItem getFirst() {
        return items.isEmpty() ? null : items.get(0);
    }

    public synchronized void removeFirst(Context context) {
        if (!items.isEmpty()) {
            items.remove(0);
        }
        save(context);
    }

    public synchronized void enqueue(Context context, DownloadItem item) {
        items.add(item);
        save(context);
    }

    public synchronized void enqueueNext(Context context, DownloadItem item) {
        // Puts an item ahead of the rest, so the service takes it next.
        items.add(0, item);
        save(context);
    }

    public synchronized void save(Context context) {
        store(context, "DOWNLOAD_BATCH", items);
    }
}
