/*
 * Shows and updates the notification for one running download. The constructor reads name, chunked
 * and size from the service intent. start posts an indeterminate notice and schedules update every
 * second on a Timer thread; stop cancels the timer and the notice; finish posts a separate
 * completion notice. Each tick reads DownloadManager and writes progressText, which screens read
 * through getProgressText. start, stop and update all lock the instance, so a tick that runs after
 * stop sees a null timer and posts nothing.
 */
package com.soltatro.browserplay.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.Formatter;

import androidx.core.app.NotificationCompat;

import com.soltatro.browserplay.HomeScreenActivity;
import com.soltatro.browserplay.NetCineApp;
import com.soltatro.browserplay.R;
import com.soltatro.browserplay.utils.AppUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The progress notice of one download. While started, a Timer polls DownloadManager once a
 * second, so measureDelta gives the bytes per second that getRemainingTime expects.
 */
public class DownloadController {
    private static final String CHANNEL_ID  =   "com.soltatro.browserplay.progress";
    private static final int    PROGRESS_ID =   3;
    /**
     * A separate id from PROGRESS_ID, so stop cancelling the progress notice leaves the finished
     * one in place.
     */
    private static final int    FINISHED_ID =   4;
    /**
     * Static and volatile because the Timer thread writes it and the UI thread reads it; it is
     * shared by all instances.
     */
    private static volatile String progressText;

    private final Context   context;
    private final String    name;
    private final boolean   chunked;
    private final long      total;
    /**
     * For chunked downloads this is a running sum of deltas; otherwise it is the latest total
     * reported by DownloadManager.
     */
    private long            downloaded;
    private Timer           timer;

    public DownloadController(Intent intent) {
        context     =   NetCineApp.getInstance().getApplicationContext();
        name        =   intent.getStringExtra("name");
        chunked     =   intent.getBooleanExtra("chunked", false);
        // For non-chunked items the "size" extra must be a decimal string or parseLong throws;
        // chunked items keep total at 0.
        total       =   chunked ? 0 : Long.parseLong(intent.getStringExtra("size"));
    }

    /**
     * The text of the running download's progress, or null when no download is running.
     */
    public static String getProgressText() {
        return progressText;
    }

    public synchronized void start() {
        if (timer != null) {
            // A second start while running does nothing, so only one timer posts ticks.
            return;
        }
        progressText = "Iniciando...";
        notify(PROGRESS_ID, buildNotice(name, progressText, true).setProgress(100, 0, true));
        // Runs as a daemon thread, so it does not keep the process alive; the first tick comes
        // after one second, then one every second.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                update();
            }
        }, 1000, 1000);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        progressText = null;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(PROGRESS_ID);
        }
    }

    public void finish() {
        // Uses its own id and is not ongoing, so stop does not remove it and a tap dismisses it.
        notify(FINISHED_ID, buildNotice("Download concluído", name, false).setAutoCancel(true));
    }

    private synchronized void update() {
        if (timer == null) {
            return;
        }
        long delta = DownloadManager.measureDelta();
        NotificationCompat.Builder builder;

        if (chunked) {
            // Non-positive deltas are skipped, so the running total never goes down.
            if (delta > 0) {
                downloaded += delta;
            }
            progressText = Formatter.formatShortFileSize(context, downloaded) + " baixados";
            builder = buildNotice(name, progressText, true).setProgress(100, 0, true);
        } else {
            downloaded = DownloadManager.getDownloadedBytes();
            // Multiplying before dividing keeps integer precision: 250,000,000 of 1,000,000,000
            // bytes gives 25. A zero total gives 0 and avoids dividing by zero.
            int percent = total > 0 ? (int) (downloaded * 100 / total) : 0;
            progressText = percent + "% - " + Formatter.formatShortFileSize(context, downloaded)
                    + " de " + Formatter.formatShortFileSize(context, total)
                    + " - " + AppUtils.formatDuration(DownloadManager.getRemainingTime()) + " restantes";
            builder = buildNotice(name, progressText, true).setProgress(100, percent, false);
        }
        notify(PROGRESS_ID, builder);
    }

    private NotificationCompat.Builder buildNotice(String title, String text, boolean ongoing) {
        Intent appIntent = new Intent(context, HomeScreenActivity.class);
        appIntent.putExtra("KEYF", "fragmentdownload");
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notice share one PendingIntent whose
        // extras are refreshed; FLAG_IMMUTABLE is required from API 31.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(true);
    }

    private void notify(int id, NotificationCompat.Builder builder) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Channels exist only from API 26; creating a channel that already exists does not add a
        // second one, so this is simply done before every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "Progresso dos downloads", NotificationManager.IMPORTANCE_LOW
            ));
        }
        manager.notify(id, builder.build());
    }
}
