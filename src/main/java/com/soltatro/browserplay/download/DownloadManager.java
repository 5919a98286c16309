/*
 * Runs queued downloads one at a time inside an IntentService that stays in the foreground and
 * holds Wi-Fi and partial wake locks. onHandleIntent takes the head item of DownloadBatch and does
 * one of two things: it streams the whole file, resuming a partial file with a Range header, or,
 * for chunked items, it fetches numbered chunks for each site into memory, appends each chunk to
 * the target and records the next chunk index in a cache file. When an item ends, advanceQueue
 * removes it, records its name in DownloadRecord and handles the next head on the same thread. A
 * missing resource moves the item to DownloadStorage, while other I/O errors set an alarm that
 * restarts the service through AlarmBroadCastReceiver. Static fields carry the progress that
 * measureDelta, getDownloadedBytes and getRemainingTime report, and that cancelDownload and reset
 * stop.
 */
package com.soltatro.browserplay.download;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.soltatro.browserplay.HomeScreenActivity;
import com.soltatro.browserplay.NetCineApp;
import com.soltatro.browserplay.R;
import com.soltatro.browserplay.download.queue.DownloadBatch;
import com.soltatro.browserplay.download.queue.DownloadItem;
import com.soltatro.browserplay.download.queue.DownloadRecord;
import com.soltatro.browserplay.download.queue.DownloadStorage;
import com.soltatro.browserplay.utils.AppUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.List;

public class DownloadManager extends IntentService {
    /**
     * Target of a plain download, read by measureDelta. It is null while a chunked item runs and
     * after onDestroy; the copy loop checks for that null and stops.
     */
    private static File         currentFile =   null;
    /**
     * Byte count seen by the last measureDelta. A resumed plain download sets it to the existing
     * file length, and each new chunk sets it back to 0.
     */
    private static long         lastBytes   =   0;
    /**
     * Bytes gained between the last two measureDelta calls; getRemainingTime divides by it.
     */
    private static long         deltaBytes  =   0;
    /**
     * Expected size parsed from the item; the plain copy loop runs until the file length reaches
     * it.
     */
    private static long         totalBytes  =   0;
    /**
     * Chooses whether progress is measured from currentFile or from chunkBuffer.
     */
    private static boolean      chunked;
    /**
     * Holds only the chunk being fetched, and a fresh buffer replaces it for every chunk, so its
     * size restarts from 0 each time.
     */
    private static ByteArrayOutputStream chunkBuffer;
    private SharedPreferences   prefs;
    /**
     * Built anew for each head item from currentIntent, then started before the transfer and
     * stopped and finished when the item ends.
     */
    private static DownloadController    downloader;
    private static CompletionListener    completionListener;
    private static QueueListener         queueListener;
    /**
     * The thread running onHandleIntent, kept so cancelDownload can interrupt the loop from
     * another thread.
     */
    private static Thread                worker;

    /**
     * Rebuilt from the batch head on each onHandleIntent, then handed to downloadChunks and to
     * enqueueDownload.
     */
    private    Intent   currentIntent;
    private    WifiManager.WifiLock                   wifiLock;
    private    PowerManager.WakeLock                  wakeLock;
    private    String   fileName;

    /**
     * When set, advanceQueue only calls this and leaves the batch, the record and the in-progress
     * flag unchanged.
     */
    public interface CompletionListener {
        void onCompleted();
    }

    /**
     * When set, enqueueDownload only calls this and moves nothing out of the batch.
     */
    public interface QueueListener {
        void onRequeue();
    }

    public DownloadManager() {
        super("DownloadManager");
    }

    /**
     * Stops the current controller and sets the interrupt flag of the thread running the
     * download; both download loops return when their own thread's flag is set.
     */
    public static void cancelDownload() {
        if (downloader != null) {
            downloader.stop();
        }
        if (worker != null) {
            worker.interrupt();
        }
    }

    /**
     * Clears the progress state of the stopped download before the service is started again. The
     * file, size and controller stay: the stopped service's loop may still read them until its
     * onDestroy, and onHandleIntent sets them again for the next item.
     */
    public static void reset() {
        if (downloader != null) {
            downloader.stop();
        }
        // With lastBytes at 0, the next measureDelta reports the whole current size as its delta;
        // a 5,000-byte file gives 5,000.
        lastBytes   = 0;
        deltaBytes  = 0;
        chunked     = false;
        chunkBuffer = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started through startForegroundService must call startForeground soon after it
        // starts, so the notification comes before the locks are taken.
        this.showForegroundNotification();

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
            // The high-performance Wi-Fi lock is held for the service's whole life and released in
            // onDestroy.
            this.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "NetCinePay:WifiLock");
            this.wifiLock.acquire();
        }

        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NetCinePay:WakeLock");
        }

        // If onDestroy does not release it first, the timeout lets it lapse on its own.
        wakeLock.acquire(900000 * 2L); // 30 minutes
    }

    @Override
    public void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        // Passing true also removes the ongoing notification.
        stopForeground(true);

        // The plain copy loop sees this null after its next transfer and returns, and
        // cancelDownload then interrupts the worker for the chunked loop.
        currentFile     =   null;
        cancelDownload();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The system may recreate the service after a kill; onHandleIntent reads the queue rather
        // than its argument, so a recreated start still works from the head item.
        return Service.START_STICKY;
    }

    private void showForegroundNotification() {
        PendingIntent pendingIntent;
        Notification  notification;
        int            id;

        Intent appIntent = new Intent(getApplicationContext(), HomeScreenActivity.class);
        // The activity reads this extra; clear-task makes a tap start a fresh task.
        appIntent.putExtra("KEYF", "fragmentdownload");
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_IMMUTABLE is needed because newer Android versions refuse a PendingIntent that does
        // not state its mutability.
        pendingIntent = PendingIntent.getActivity(
                getApplicationContext(), 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "com.example.netcineplay";
            String channelName = "Download NetCine Play Notification";
            // IMPORTANCE_NONE keeps the channel silent and out of the status bar, while the
            // service still counts as foreground.
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    channelName,
                    NotificationManager.IMPORTANCE_NONE
            );

            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

            notificationBuilder.setOngoing(true);
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
            notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
            notificationBuilder.setContentText("Clique para ver os downloads!");
            notificationBuilder.setPriority(5);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setCategory("service");

            notification = notificationBuilder.build();
            // Each branch uses its own id; startForeground only needs a non-zero one.
            id = 2;
        } else {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "NOTIFI");

            notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
            notificationBuilder.setTicker("NetCinePlay");
            notificationBuilder.setContentText("Clique para ver os downloads!");
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
            notificationBuilder.setLargeIcon(Bitmap.createScaledBitmap(bmp, 128, 128, false));
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setOngoing(true);

            notification = notificationBuilder.build();
            // FLAG_NO_CLEAR keeps "clear all" from dismissing the notification while the service
            // runs.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            id = 543;
        }

        this.startForeground(id, notification);
    }

    /**
     * Replaces every SEGMENT in the link with a 1-based name: index 0 gives segment-1. It never
     * returns null for a non-null link, so the chunk loop ends only when a chunk request fails.
     */
    private String buildSegmentUrl(Intent intent, long index) {
        String link         =   intent.getStringExtra("link");
        String customUrl    =   link;
        if (link != null) {
            customUrl       =   link.replaceAll("SEGMENT", "segment-" + (index + 1));
        }
        return customUrl;
    }

    /**
     * Replaces FRAGMENT with frag(N), where N is index + 1; index 2 gives frag(3). The parentheses
     * stay literal because only $ and backslash are special in a replacement.
     */
    private String buildFragmentUrl(Intent intent, long index) {
        String link         =   intent.getStringExtra("link");
        String customUrl    =   link.replaceAll("FRAGMENT", "frag(" + (index + 1) + ")");

        return customUrl;
    }

    /**
     * Downloads the playlist again on every call and returns the URL of entry number index + 1, or
     * null once the playlist has no such entry. A playlist that cannot be read throws, so the
     * caller keeps its progress instead of taking the failure for the end.
     */
    private String resolveChunkUrl(Intent intent, long index) throws IOException {
        String link =   intent.getStringExtra("link");
        String site =   intent.getStringExtra("website");
        String result = null, url = link;

        try {
            InputStream is = new URL(url).openConnection().getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);

            // read the playlist up to the first media entry for this site
            do {
                // Stops at the first line ending in .ts for twitter.com and myspace.com, or in
                // .mp4 for metacafe.com. With no site, the loop reads to the end and result is
                // null.
                result = reader.readLine();
            } while (result != null && (site == null ||
                    !((site.equals("twitter.com") || site.equals("myspace.com")) && result.endsWith(".ts"))
                    && !(site.equals("metacafe.com") && result.endsWith(".mp4"))));

            if (result != null) {
                // each further entry takes two lines
                long count = 1;
                // Each later entry is assumed to sit after one tag line. For index 2, with the
                // first entry on line L, this skips L+1, takes L+2, skips L+3 and takes L+4. Past
                // the end, readLine keeps returning null.
                while (count < index + 1) {
                    reader.readLine();
                    result = reader.readLine();
                    count++;
                }
            }
            reader.close();
            isr.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        // For twitter.com, the entry is put after a fixed host. For the other two sites, it is
        // resolved against the link's directory, so a/b/list.m3u8 with seg1.ts gives a/b/seg1.ts.
        if (result != null) {
            switch (site) {
                case "twitter.com":
                    Log.i("netcineTest", "downloading chunk " + (index + 1) + ": https://video.twimg.com" + result);
                    return "https://video.twimg.com" + result;
                case "myspace.com":
                    url = link.substring(0, link.lastIndexOf("/") + 1);
                    Log.i("netcineTest", "downloading chunk " + (index + 1) + ": " + url + result);
                    return url + result;
                case "metacafe.com":
                    url = link.substring(0, link.lastIndexOf("/") + 1);
                    Log.i("netcineTest", "downloading chunk " + (index + 1) + ": " + url + result);
                    return url + result;
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Only works while the flag is true or unset, and only on API 23 and later; below that, no
     * retry is set.
     */
    private void scheduleRetryAlarm() {
        SharedPreferences prefs = getSharedPreferences("downloadInProgress", Context.MODE_PRIVATE);
        boolean inProgress = prefs.getBoolean(getString(R.string.emDownload), true);

        if (inProgress) {
            AlarmManager alarmManager;
            PendingIntent retryIntent;
            AlarmManager.AlarmClockInfo alarmInfo;
            long triggerTime;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                // The fixed request code and FLAG_UPDATE_CURRENT reuse one PendingIntent, so
                // calling this again replaces the pending alarm instead of adding a second one.
                retryIntent = PendingIntent.getBroadcast(this, 7771,
                        new Intent(this, AlarmBroadCastReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                triggerTime = System.currentTimeMillis() + (1000 * 30);
                alarmInfo = new AlarmManager.AlarmClockInfo(triggerTime, retryIntent);
                if (alarmManager != null) {
                    // An alarm clock fires at its exact time even in Doze, 30 seconds from now.
                    alarmManager.setAlarmClock(alarmInfo, retryIntent);
                }
            }
        }
    }

    private void downloadChunks(Intent intent) {
        try {
            String  name    =   intent.getStringExtra("name");
            String  ext     =   intent.getStringExtra("type");
            String  page    =   intent.getStringExtra("page");
            long    chunk   =   0;
            String  url;

            File parent = new File(Environment.getExternalStorageDirectory(), AppUtils.getAppName());
            // Counts as success when the folder already exists or either create call succeeds.
            boolean success = parent.exists() || parent.mkdir() || parent.createNewFile();

            if (!success) {
                Log.e("netcineTest", "directory doesn't exist");
                return;
            }

            downloader.start();

            // Holds a single long, the number of chunks already appended, which is also the index
            // of the next chunk to fetch.
            File progressFile   =   new File(
                    getCacheDir(), name + ".dat"
            );
            File targetFile     =   new File(
                    Environment.getExternalStoragePublicDirectory(AppUtils.getAppName()),
                    name + "." + ext
            );

            if (progressFile.exists()) {
                FileInputStream fis = new FileInputStream(progressFile);
                DataInputStream dis = new DataInputStream(fis);

                // Resumes from the stored index; bytes already appended to the target are kept.
                chunk = dis.readLong();
                dis.close();
                fis.close();

                if (!targetFile.exists()) {
                    boolean creat = targetFile.createNewFile();
                    if (!creat) {
                        Log.i("netcineTest", "can not create file for download");
                    }
                }
            } else {
                // A target with no progress file counts as finished, so the queue moves on. The
                // loop below is then skipped because the progress file is absent.
                if (targetFile.exists()) {
                    advanceQueue(name + "." + ext, page);
                } else {
                    // A fresh start begins at chunk 0 with an empty target and a progress file.
                    boolean cTarget = targetFile.createNewFile(), cProgress = progressFile.createNewFile();
                    if (!cTarget) {
                        Log.i("netcineTest", "can not create file for download");
                    }
                    if (!cProgress) {
                        Log.i("netcineTest", "can not create progressFile");
                    }
                }
            }

            if (targetFile.exists() && progressFile.exists()) {
                do {
                    // The new chunk buffer starts empty, so progress measurement restarts from 0.
                    lastBytes = 0;
                    String website = intent.getStringExtra("website");
                     // Any other or missing site leaves url null, so the loop ends after one pass
                     // and the item is treated as finished.
                     url     =   null;
                    if (website != null) {
                        switch (website) {
                            case "dailymotion.com":
                                url = buildFragmentUrl(intent, chunk);
                                break;
                            case "twitter.com":
                            case "myspace.com":
                            case "metacafe.com":
                                url = resolveChunkUrl(intent, chunk);
                                break;
                            case "vimeo.com":
                                url = buildSegmentUrl(intent, chunk);
                                break;
                        }
                    }

                    if (url != null) {
                        // The whole chunk is buffered in memory, and it is published through
                        // chunkBuffer so measureDelta can see it grow.
                        ByteArrayOutputStream baos = chunkBuffer = new ByteArrayOutputStream();
                        try {
                            URL url1 = new URL(url);
                            URLConnection ucon = url1.openConnection();

                            if (ucon != null) {
                                InputStream is = ucon.getInputStream();
                                ReadableByteChannel bc = Channels.newChannel(is);
                                WritableByteChannel wbc = Channels.newChannel(baos);

                                do {
                                    // On interrupt, the partial chunk is dropped and the progress
                                    // file still names it, so a later run fetches it again.
                                    if (Thread.currentThread().isInterrupted()) {
                                        bc.close();
                                        return;
                                    }

                                    // A 1 KB buffer is taken per read, and the interrupt check
                                    // runs between reads.
                                    ByteBuffer buff = ByteBuffer.allocateDirect(1024);
                                    if (bc.read(buff) == -1) {
                                        break;
                                    }
                                    ((Buffer)buff).flip();
                                    wbc.write(buff);
                                } while (true);

                                // The bytes are appended before the index is written, so the
                                // progress file never counts a chunk that is not on disk.
                                FileOutputStream fos = new FileOutputStream(targetFile, true);
                                fos.write(baos.toByteArray());
                                fos.close();

                                // Overwrites the file with the new count; after the first chunk it
                                // holds 1.
                                FileOutputStream prgso = new FileOutputStream(progressFile, false);
                                DataOutputStream writer = new DataOutputStream(prgso);
                                chunk++;
                                writer.writeLong(chunk);
                                writer.close();
                                prgso.close();
                                Log.i("netcineTest", "downloaded chunk " + (chunk) + ": " + url);

                                bc.close();
                                is.close();
                                baos.close();
                            }
                        } catch (FileNotFoundException fnfw) {
                            if (!progressFile.delete()) {
                                Log.i("netcineTest", "can't delete progressFile");
                            }
                            advanceQueue(name + "." + ext, page);
                            return;
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            return;
                        }
                    }
                } while (url != null);
                // Reached when url comes back null, meaning the list of chunks is exhausted.
                if (!progressFile.delete()) {
                    Log.i("netcineTest", "can't delete progressFile");
                }
                advanceQueue(name + "." + ext, page);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and finishes the controller, then drops the head. The next head runs on this same
     * thread, nested in the current call, so each finished item adds a stack frame.
     */
    private void advanceQueue(String fileName, String intentPage) {
        downloader.stop();
        downloader.finish();
        if (completionListener != null) {
            completionListener.onCompleted();
        } else {
            DownloadBatch   batch           =   DownloadBatch.getInstance(getApplicationContext());
            DownloadItem    pendingItem;

            batch.removeFirst(getApplicationContext());
            DownloadRecord.getInstance(getApplicationContext()).add(getApplicationContext(), fileName);
            pendingItem = batch.getFirst();

            if (pendingItem != null) {
                // These extras are not read: onHandleIntent ignores its argument and rebuilds an
                // intent from the new batch head.
                Intent nextIntent = NetCineApp.getInstance().getDownloadIntent();

                nextIntent.putExtra("link", pendingItem.link);
                nextIntent.putExtra("name", pendingItem.name);
                nextIntent.putExtra("type", pendingItem.type);
                nextIntent.putExtra("size", pendingItem.size);
                nextIntent.putExtra("page", pendingItem.page);
                nextIntent.putExtra("chunked", pendingItem.chunked);
                nextIntent.putExtra("website", pendingItem.website);

                onHandleIntent(nextIntent);
            } else {
                // With the flag false, both AlarmBroadCastReceiver and scheduleRetryAlarm stop
                // restarting the service.
                prefs = getSharedPreferences("downloadInProgress", Context.MODE_PRIVATE);
                prefs.edit().putBoolean(getString(R.string.emDownload), false).apply();
                stopSelf();
            }
        }
    }

    /**
     * Moves the head from the batch to DownloadStorage, copying its fields from the intent with
     * chunked defaulting to false, then continues with the next head just as advanceQueue does.
     */
    private void enqueueDownload(Intent intent) {
        downloader.stop();
        if (queueListener != null) {
            queueListener.onRequeue();
        } else {
            DownloadBatch   batch           =   DownloadBatch.getInstance(getApplicationContext());
            DownloadItem    item            =   new DownloadItem();
            DownloadItem    pendingItem;

            batch.removeFirst(getApplicationContext());

            item.name = intent.getStringExtra("name");
            item.link = intent.getStringExtra("link");
            item.type = intent.getStringExtra("type");
            item.size = intent.getStringExtra("size");
            item.page = intent.getStringExtra("page");
            item.website = intent.getStringExtra("website");
            item.chunked = intent.getBooleanExtra("chunked", false);

            DownloadStorage.getInstance(getApplicationContext()).add(getApplicationContext(), item);
            pendingItem = batch.getFirst();

            if (pendingItem != null) {
                Intent nextIntent = NetCineApp.getInstance().getDownloadIntent();

                nextIntent.putExtra("link", pendingItem.link);
                nextIntent.putExtra("name", pendingItem.name);
                nextIntent.putExtra("type", pendingItem.type);
                nextIntent.putExtra("size", pendingItem.size);
                nextIntent.putExtra("page", pendingItem.page);
                nextIntent.putExtra("chunked", pendingItem.chunked);
                nextIntent.putExtra("website", pendingItem.website);

                onHandleIntent(nextIntent);
            } else {
                prefs = getSharedPreferences("downloadInProgress", Context.MODE_PRIVATE);
                prefs.edit().putBoolean(getString(R.string.emDownload), false).apply();
                stopSelf();
            }
        }
    }

    public static void setCompletionListener(CompletionListener listener) {
        completionListener = listener;
    }

    public static void setQueueListener(QueueListener listener) {
        queueListener = listener;
    }

    /**
     * Returns bytes gained since the previous call and stores both values. For example, 10,000
     * then 14,096 bytes returns 4,096. With nothing to measure, it returns 0 and leaves the state
     * unchanged.
     */
    public static long measureDelta() {
        long    currentBytes    =   0;

        if (!chunked) {
            if (currentFile == null) {
                return 0;
            }
            currentBytes        =   currentFile.length();
        } else {
            if (chunkBuffer == null) {
                return 0;
            }
            currentBytes        =   chunkBuffer.size();
        }

        deltaBytes  =   currentBytes - lastBytes;
        lastBytes   =   currentBytes;
        return deltaBytes;
    }

    /**
     * The byte count stored by the last measureDelta: the file length for plain downloads, the
     * current chunk buffer for chunked ones.
     */
    public static long getDownloadedBytes() {
        return lastBytes;
    }

    /**
     * Gives the whole delta intervals left times 1000, which is milliseconds if measureDelta runs
     * once a second: total 1,000,000, last 400,000, delta 100,000 gives 6 × 1000 = 6000. The
     * integer division happens before the multiply. Chunked items report 0 because their total is
     * unknown.
     */
    public static long getRemainingTime() {
        if (!chunked) {
            if (currentFile == null) {
                return 0;
            }
            if (deltaBytes == 0) {
                return 0;
            }
            return ((totalBytes - lastBytes) / deltaBytes) * 1000;
        }
        return 0;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DownloadBatch       batch           =   DownloadBatch.getInstance(this);
        List<DownloadItem>  downloadList    =   batch.getAll();
        DownloadItem        item            =   batch.getFirst();

        // Set before anything else so that cancelDownload can interrupt this run.
        worker  =   Thread.currentThread();

        if (downloadList.size() > 0) {
            if (item != null) {
                // The argument is not used; the work always comes from the batch head, which is
                // why advanceQueue can pass any intent.
                currentIntent      =   NetCineApp.getInstance().getDownloadIntent();
                currentIntent.putExtra("link", item.link);
                currentIntent.putExtra("name", item.name);
                currentIntent.putExtra("type", item.type);
                currentIntent.putExtra("size", item.size);
                currentIntent.putExtra("page", item.page);
                currentIntent.putExtra("chunked", item.chunked);
                currentIntent.putExtra("website", item.website);
                downloader  =   new DownloadController(currentIntent);
            }

            if (item != null) {
                chunked        =   item.chunked;
            }
            if (chunked) {
                currentFile    =   null;
                lastBytes      =   0;
                deltaBytes     =   0;
                totalBytes     =   0;
                // The chunked path returns directly and never reaches the stopSelf at the end.
                downloadChunks(currentIntent);
                return;
            }

            lastBytes           =   0;

            try {
                URLConnection ucon  =   null;
                File parent         =   null;

                if (item != null) {
                    totalBytes      =   Long.parseLong(item.size);
                    ucon            =   new URL(item.link).openConnection();
                    fileName        =   item.name + "." + item.type;
                    parent          =   new File(Environment.getExternalStorageDirectory(), AppUtils.getAppName());
                }

                boolean success =   parent != null && (parent.exists() || parent.mkdir() || parent.createNewFile());
                if (success) {
                    downloader.start();
                    FileOutputStream    fos     =   null;
                    currentFile =   new File(
                            Environment.getExternalStoragePublicDirectory(AppUtils.getAppName()),
                            fileName
                    );

                    if (ucon != null) {
                        if (currentFile.exists()) {
                            lastBytes = currentFile.length();
                            // Asks the server for the rest of the file: with 5,000 bytes on disk,
                            // the header is bytes=5000-. lastBytes was set first so the first
                            // delta leaves out the bytes already there.
                            ucon.setRequestProperty("Range", "bytes=" + currentFile.length() + "-");
                            ucon.setConnectTimeout(20000);
                            ucon.setReadTimeout(20000);
                            ucon.connect();
                            fos =   new FileOutputStream(currentFile, true);
                        } else {
                            ucon.setConnectTimeout(20000);
                            ucon.setReadTimeout(20000);
                            ucon.connect();
                            // With no existing file, writing starts only if the create succeeds;
                            // otherwise fos stays null and nothing is fetched.
                            if (currentFile.createNewFile()) {
                                fos =   new FileOutputStream(currentFile, true);
                            }
                        }

                        if (fos != null) {
                            if (currentFile.exists()) {
                                InputStream is          =   ucon.getInputStream();
                                ReadableByteChannel wbc =   Channels.newChannel(is);
                                FileChannel fc          =   fos.getChannel();

                                if (currentFile != null) {
                                    while (currentFile.length() < totalBytes) {
                                        if (Thread.currentThread().isInterrupted()) {
                                            wbc.close();
                                            fos.close();
                                            return;
                                        }

                                        // Moves at most 1024 bytes per call, so the interrupt and
                                        // null checks run between small transfers.
                                        fc.transferFrom(wbc, 0, 1024);
                                        // the file is cleared when the service is destroyed
                                        if (currentFile == null) {
                                            wbc.close();
                                            fos.close();
                                            return;
                                        }
                                    }
                                }

                                wbc.close();
                                is.close();
                                fos.flush();
                                fos.close();
                                fc.close();

                                downloader.stop();
                                // Reached once the file length has reached the expected size.
                                advanceQueue(fileName, item.page);
                            }
                        }
                    }
                } else {
                    Log.e("netcineTest", "directory doesn't exist");
                }
                return;
            } catch (FileNotFoundException fnf) {
                enqueueDownload(currentIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // Any other I/O error lets the alarm restart the service in 30 seconds, and the
                // item stays at the head of the batch.
                this.scheduleRetryAlarm();
            }
        } else {
            prefs = getSharedPreferences("downloadInProgress", Context.MODE_PRIVATE);
            prefs.edit().putBoolean(getString(R.string.emDownload), false).apply();
        }

        // Reached only after an I/O error in the plain path or with an empty batch, because every
        // other branch returns first.
        stopSelf();
    }
}
