/*
 * Keeps one shared list of download items persisted under "DOWNLOAD_STORAGE": every getInstance
 * call reloads it from storage, and add and remove write the whole list back right after changing
 * it.
 */
package com.soltatro.browserplay.download.queue;

import android.content.Context;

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

    /**
     * Reloads on every call, so the instance keeps its identity, but a list obtained earlier from
     * getAll is no longer the one it holds.
     */
    public static synchronized DownloadStorage getInstance(Context context) {
        List<DownloadItem> items = DownloadBatch.load(context, "DOWNLOAD_STORAGE");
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
        DownloadBatch.store(context, "DOWNLOAD_STORAGE", items);
    }
}
