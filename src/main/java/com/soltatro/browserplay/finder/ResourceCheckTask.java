/*
 * Runs as its own thread for each page resource: links without "mp4" or "video" end it at once,
 * and the rest get their headers read to decide whether the response is a video. Subclasses
 * receive the start, the found video and the finish through the three callbacks, all called on
 * this thread when it is started with start(). A static counter shared by every task tells
 * onFinishedChecking whether this was the last check in flight.
 */
package com.soltatro.browserplay.finder;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.soltatro.browserplay.utils.AppUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Checks one resource that a page loaded. A link that names mp4 or video is opened through the
 * socket factory that AppUtils.installPlatformCertificateChecks installs, which leaves
 * certificates to the platform's checks (the caller restores its socket factory in
 * onFinishedChecking), and a video content type is reported with its content length as size, the
 * page title as name and the referer as page. onFinishedChecking is told whether no other check
 * is still running.
 */
public abstract class ResourceCheckTask extends Thread {
    /**
     * Incremented only for links that pass the name filter and decremented in the finally block,
     * so it counts the checks between onStartChecking and onFinishedChecking.
     */
    private static final AtomicInteger runningChecks = new AtomicInteger();

    private final String url;
    private final String referer;
    private final String title;

    public ResourceCheckTask(Context context, String url, String referer, String title) {
        this.url = url;
        this.referer = referer;
        this.title = title;
    }

    public abstract void onStartChecking();

    public abstract void onVideoFound(String size, String type, String link, String name, String page, boolean chunked, String website);

    public abstract void onFinishedChecking(boolean finished);

    @Override
    public void run() {
        String lowerUrl = url.toLowerCase();
        // Case-insensitive match on the whole address, query included; a skipped link triggers
        // none of the callbacks.
        if (!lowerUrl.contains("mp4") && !lowerUrl.contains("video"))
            return;

        runningChecks.incrementAndGet();
        onStartChecking();
        AppUtils.installPlatformCertificateChecks();
        Log.i("netcineTest", "retreiving headers from " + url);
        URLConnection connection = null;
        try {
            connection = new URL(url).openConnection();
            String contentType = connection.getHeaderField("content-type");
            if (contentType != null && contentType.toLowerCase().contains("video")) {
                String location = connection.getHeaderField("Location");
                if (location == null)
                    location = connection.getURL().toString();
                String website = referer != null ? Uri.parse(referer).getHost() : null;
                // Strip the range parameter to request the whole video
                if ((website != null && website.contains("youtube.com")) || new URL(location).getHost().contains("googlevideo.com")) {
                    // Example: ".../videoplayback?id=1&range=0-999&x=2" becomes
                    // ".../videoplayback?id=1", dropping everything from the last "&range" on; an
                    // index of -1 (absent) or 0 leaves the address unchanged.
                    int rangeIndex = location.lastIndexOf("&range");
                    if (rangeIndex > 0)
                        location = location.substring(0, rangeIndex);
                    if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
                    connection = new URL(location).openConnection();
                    connection.connect();
                }
                // Read as the raw header string; a response without content-length, such as a
                // chunked one, reports no video.
                String size = connection.getHeaderField("content-length");
                if (size != null)
                    onVideoFound(size, "mp4", location, title, referer, false, website);
            } else
                Log.i("netcineTest", "not a video");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
            // Runs after errors too, so the counter always drops back; only the task that brings
            // it to zero passes true.
            onFinishedChecking(runningChecks.decrementAndGet() == 0);
        }
    }
}
