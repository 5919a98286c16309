/*
 * Robolectric tests of queuing videos from the player options and the video finder, the Downloads
 * screen lists, and the DownloadManager service's rules for resuming, chunked items, stopping,
 * expired links and retry alarms. State that outlives one test lives in shared stores:
 * DownloadBatch holds the queue, DownloadStorage holds the failed items, DownloadRecord holds the
 * finished file names, and a SharedPreferences flag is read by pending(). For that reason setUp
 * resets DownloadManager and forces a connected Wi-Fi network. The framework never runs the
 * service here: tests build it with Robolectric and call onHandleIntent themselves, either on the
 * test thread or on a worker thread when the test must act while a download runs. LocalWeb serves
 * the video bytes and logs every request, and tests compare the part of that log their run added.
 */
package com.soltatro.browserplay.download;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.soltatro.browserplay.HomeScreenActivity;
import com.soltatro.browserplay.LocalWeb;
import com.soltatro.browserplay.NetCineApp;
import com.soltatro.browserplay.R;
import com.soltatro.browserplay.download.fragment.DownloadFragment;
import com.soltatro.browserplay.download.queue.DownloadBatch;
import com.soltatro.browserplay.download.queue.DownloadItem;
import com.soltatro.browserplay.download.queue.DownloadRecord;
import com.soltatro.browserplay.download.queue.DownloadStorage;
import com.soltatro.browserplay.finder.GetLinkFragment;
import com.soltatro.browserplay.fragments.PlayerOptionsFragment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Downloading videos, the queue and the Downloads screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clears an interrupt flag the test thread may still carry, since runService handles
        // downloads on this thread and an interrupted thread fails blocking I/O at once.
        Thread.interrupted();
        // DownloadManager keeps static state that assertions read through measureDelta and
        // getDownloadedBytes, so it is reset before each test.
        DownloadManager.reset();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every test starts online; the alarm test later removes the network to check the offline
        // case.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    // ---- user actions that queue or start downloads ----

    @Test
    public void playerOptionsAddToQueueQueuesAndDownloadStartsAtOnce() {
        // A queued item already exists so the test can see where new entries go: addFila appends
        // after it, and download puts the new item first.
        DownloadBatch.getInstance(app).enqueue(app, item("old", "https://cdn.test/old.mp4", "10"));
        // The fourth argument is the size LocalWeb reports; the size extra checked below must be
        // this number, not the 100 bytes served.
        LocalWeb.serve("https://cdn.test/ep1.mp4", "video/mp4", new byte[100], 62914560L);
        HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class,
                new Intent(app, HomeScreenActivity.class).putExtra("KEYF", "fragmentdownload")).setup().get();
        // the player choice opens the link screen this way; it offers the video it finds through its button
        GetLinkFragment getLink = new GetLinkFragment();
        Bundle args = new Bundle();
        args.putString("key_link", "https://filmes.test/watch/1");
        args.putString("key_name", "Ep 1");
        args.putString("open", "down");
        getLink.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.home_content, getLink, "getlink").commit();
        idle();
        WebView webView = getLink.getView().findViewById(R.id.webView);
        // Passes a resource address to the page's WebViewClient as though the page had loaded it;
        // the fab only becomes visible after work off the main thread, hence waitFor.
        shadowOf(webView).getWebViewClient().onLoadResource(webView, "https://cdn.test/ep1.mp4");
        View fab = getLink.getView().findViewById(R.id.fabBrowser);
        waitFor(() -> fab.getVisibility() == View.VISIBLE);

        fab.performClick();
        idle();
        // Queuing alone must append the item and start no service.
        clickOption(activity, R.id.addFila);
        // the found link is the address the connection ended at, which LocalWeb reports as its own
        assertEquals(Arrays.asList("old", "Ep 1"), names(DownloadBatch.getInstance(app).getAll()));
        assertTrue(DownloadBatch.getInstance(app).getAll().get(1).link.endsWith("/cdn.test/ep1.mp4"));
        assertNull(shadowOf(app).getNextStartedService());

        fab.performClick();
        idle();
        // download puts Ep 1 at the head while keeping its earlier copy, so the same name appears
        // twice; it also starts the service with link and size extras and sets the pending flag.
        clickOption(activity, R.id.download);
        assertEquals(Arrays.asList("Ep 1", "old", "Ep 1"), names(DownloadBatch.getInstance(app).getAll()));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadManager.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("link").endsWith("/cdn.test/ep1.mp4"));
        assertEquals("62914560", started.getStringExtra("size"));
        assertTrue(pending());
    }

    @Test
    public void finderQueueActionQueuesOnlyTheSelectedVideos() {
        // The two announced sizes differ, so the size stored in the queue shows which video was
        // picked.
        LocalWeb.serve("https://cdn.test/a.mp4", "video/mp4", new byte[10], 62914560L);
        LocalWeb.serve("https://cdn.test/b.mp4", "video/mp4", new byte[10], 73400320L);
        HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        idle();
        WebView webView = activity.findViewById(R.id.webView);
        TextView found = activity.findViewById(R.id.videosFoundText);
        shadowOf(webView).getWebViewClient().onLoadResource(webView, "https://cdn.test/a.mp4");
        // The counter text begins with the count; waiting for 1 before loading b fixes the list
        // order, so row 1 is b.
        waitFor(() -> found.getText().toString().startsWith("1 "));
        shadowOf(webView).getWebViewClient().onLoadResource(webView, "https://cdn.test/b.mp4");
        waitFor(() -> found.getText().toString().startsWith("2 "));

        activity.findViewById(R.id.videosFoundHUD).performClick();
        idle();
        RecyclerView list = activity.findViewById(R.id.videoList);
        // Ticks only the second row, b.mp4.
        list.getChildAt(1).findViewById(R.id.videoFoundCheck).performClick();
        activity.findViewById(R.id.foundVideosQueue).performClick();
        idle();

        List<DownloadItem> queue = DownloadBatch.getInstance(app).getAll();
        assertEquals(1, queue.size());
        assertTrue(queue.get(0).link.endsWith("/cdn.test/b.mp4"));
        assertEquals("73400320", queue.get(0).size);
        // The counter drops from 2 to 1, so the queued video leaves the found list, and queuing
        // starts no service.
        assertEquals("1 Vídeo", found.getText().toString());
        assertNull(shadowOf(app).getNextStartedService());
    }

    // ---- the Downloads screen and the service ----

    @Test
    public void twoQueuedItemsDownloadOneAfterTheOtherFromTheDownloadsScreen() throws Exception {
        // Different lengths and seeds make each file's content unique, so a swap between a.mp4 and
        // b.mp4 would fail the byte checks.
        byte[] a = bytes(20000, 1), b = bytes(10000, 2);
        LocalWeb.serve("https://cdn.test/a.mp4", "video/mp4", a);
        LocalWeb.serve("https://cdn.test/b.mp4", "video/mp4", b);
        DownloadBatch.getInstance(app).enqueue(app, item("a", "https://cdn.test/a.mp4", "20000"));
        DownloadBatch.getInstance(app).enqueue(app, item("b", "https://cdn.test/b.mp4", "10000"));
        HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        idle();
        // Drops the services recorded during start-up, so the next started service is the one the
        // button starts.
        shadowOf(activity).clearStartedServices();
        ((NavigationView) activity.findViewById(R.id.nav_view))
                .getMenu().performIdentifierAction(R.id.downloadsmenu, 0);
        settle();
        // Rows show the file name, item name plus .mp4, and the queued status.
        assertEquals(Arrays.asList("a.mp4 | Na fila", "b.mp4 | Na fila"), rows(activity, R.id.downloadQueueList));

        TextView button = activity.findViewById(R.id.downloadButton);
        button.performClick();
        // The click sets the pending flag at once, before any service runs.
        assertTrue(pending());
        assertEquals("Parar downloads", button.getText().toString());
        // Log length before the run, so only this run's GETs are compared.
        int before = LocalWeb.requests().size();
        // onHandleIntent runs on this thread, so both items download in queue order before it
        // returns.
        runService(shadowOf(app).getNextStartedService());

        List<String> requests = LocalWeb.requests().subList(before, LocalWeb.requests().size());
        assertEquals(Arrays.asList("GET cdn.test/a.mp4", "GET cdn.test/b.mp4"), requests);
        assertArrayEquals(a, Files.readAllBytes(appFile("a.mp4").toPath()));
        assertArrayEquals(b, Files.readAllBytes(appFile("b.mp4").toPath()));
        assertEquals(Arrays.asList("a.mp4", "b.mp4"), DownloadRecord.getInstance(app).getAll());
        // With the queue empty after the run, the service has cleared the flag.
        assertFalse(pending());
        settle();
        assertEquals(new ArrayList<String>(), rows(activity, R.id.downloadQueueList));
        assertEquals(Arrays.asList("a.mp4 | Concluído", "b.mp4 | Concluído"), rows(activity, R.id.downloadFinishedList));
        assertEquals("Iniciar downloads", button.getText().toString());
        // A second press with an empty queue only shows a toast and starts nothing.
        button.performClick();
        assertEquals("Nenhum download na fila", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void expiredLinkLandsInFailedListAndDownloadsAgainAfterRefresh() throws Exception {
        byte[] video = bytes(12000, 3);
        LocalWeb.serve("https://cdn.test/fresh.mp4", "video/mp4", video);
        // the refreshed link is the address the connection ended at, which LocalWeb reports locally
        LocalWeb.serve("http://127.0.0.1/cdn.test/fresh.mp4", "video/mp4", video);
        // The expired address is never served, so the first run fails; page is the watch page the
        // refresh reopens.
        DownloadItem old = item("old", "https://cdn.test/expired.mp4", "12000");
        old.page = "https://filmes.test/watch/2";
        DownloadBatch.getInstance(app).enqueue(app, old);
        runService(NetCineApp.getInstance().getDownloadIntent());
        // The failed item leaves the queue and moves to DownloadStorage, which the screen lists as
        // failed.
        assertTrue(DownloadBatch.getInstance(app).getAll().isEmpty());
        assertEquals(Arrays.asList("old"), names(DownloadStorage.getInstance(app).getAll()));

        HomeScreenActivity activity = openDownloads();
        assertEquals(Arrays.asList("old.mp4 | Link expirado: toque para atualizar"), rows(activity, R.id.downloadFailedList));
        ((RecyclerView) activity.findViewById(R.id.downloadFailedList)).getChildAt(0).performClick();
        idle();
        Fragment getLink = activity.getSupportFragmentManager().findFragmentByTag("getlink");
        WebView webView = getLink.getView().findViewById(R.id.webView);
        shadowOf(webView).getWebViewClient().onLoadResource(webView, "https://cdn.test/fresh.mp4");
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);

        assertTrue(DownloadStorage.getInstance(app).getAll().isEmpty());
        DownloadItem head = DownloadBatch.getInstance(app).getFirst();
        assertEquals("old", head.name);
        assertTrue(head.link.endsWith("/cdn.test/fresh.mp4"));
        assertTrue(pending());
        // After the requeue a dialog appears, and its positive button closes the link screen.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("getlink"));

        // The refreshed link downloads into the same old.mp4 file, which then appears as finished.
        runService(shadowOf(app).getNextStartedService());
        assertArrayEquals(video, Files.readAllBytes(appFile("old.mp4").toPath()));
        settle();
        assertEquals(Arrays.asList("old.mp4 | Concluído"), rows(activity, R.id.downloadFinishedList));
        assertEquals(new ArrayList<String>(), rows(activity, R.id.downloadFailedList));
    }

    @Test
    public void noticeOpensDownloadsScreenShowingProgressAndStopEndsTheDownload() throws Exception {
        // the server has sent half of the announced size and the rest has not come yet
        LocalWeb.serve("https://cdn.test/slow.mp4", "video/mp4", bytes(30000, 4));
        // Announced size 60000 against 30000 bytes served: the download stalls at half, which is
        // the 50% expected below.
        DownloadBatch.getInstance(app).enqueue(app, item("slow", "https://cdn.test/slow.mp4", "60000"));
        // Set by hand because the service is started directly, not through the Downloads button
        // that normally sets it.
        setPending(true);
        Intent intent = NetCineApp.getInstance().getDownloadIntent();
        ServiceController<DownloadManager> controller = Robolectric.buildService(DownloadManager.class, intent).create();
        // A worker thread runs onHandleIntent so the test can inspect the screen and stop the
        // download while it waits for bytes.
        Thread worker = new Thread(() -> controller.get().onHandleIntent(intent));
        worker.start();

        // The foreground notification's content intent is the way into the app; an activity built
        // from its saved intent must open on DownloadFragment with the downloads drawer item
        // checked.
        PendingIntent notice = shadowOf(controller.get()).getLastForegroundNotification().contentIntent;
        Intent open = shadowOf(notice).getSavedIntent();
        HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class, open).setup().get();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof DownloadFragment);
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        assertEquals(R.id.downloadsmenu, drawer.getCheckedItem().getItemId());
        // waitFor polls until the screen's once-a-second refresh has written a percentage into the
        // first row.
        waitFor(() -> rows(activity, R.id.downloadQueueList).get(0).contains("%"));
        String progress = rows(activity, R.id.downloadQueueList).get(0);
        // Row format: name, then percent, then amount done of total, then a single-digit count of
        // seconds left.
        assertTrue(progress, progress.matches("slow\\.mp4 \\| 50% - .+ de .+ - \\ds restantes"));

        TextView button = activity.findViewById(R.id.downloadButton);
        assertEquals("Parar downloads", button.getText().toString());
        // Stop is pressed and the service destroyed; the worker must end within 5 s, the flag must
        // clear, and the item must stay queued with nothing finished.
        button.performClick();
        controller.destroy();
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertFalse(pending());
        settle();
        assertEquals(Arrays.asList("slow.mp4 | Na fila"), rows(activity, R.id.downloadQueueList));
        assertEquals(new ArrayList<String>(), rows(activity, R.id.downloadFinishedList));
        assertEquals("Iniciar downloads", button.getText().toString());
    }

    // ---- rules of the service ----

    @Test
    public void interruptedFileResumesWithRangeAndOnlyNewBytesCountAsProgress() throws Exception {
        byte[] video = bytes(20000, 5);
        LocalWeb.serve("https://cdn.test/r.mp4", "video/mp4", video);
        // 8000 of the 20000 bytes are already on disk, so the service must resume instead of
        // starting over.
        File partial = appFile("r.mp4");
        Files.write(partial.toPath(), Arrays.copyOf(video, 8000));
        DownloadBatch.getInstance(app).enqueue(app, item("r", "https://cdn.test/r.mp4", "20000"));

        runService(NetCineApp.getInstance().getDownloadIntent());

        // The log records the Range header value, so resuming from byte 8000 shows up as
        // bytes=8000-.
        assertTrue(LocalWeb.requests().contains("GET cdn.test/r.mp4 bytes=8000-"));
        assertArrayEquals(video, Files.readAllBytes(partial.toPath()));
        // Only bytes fetched in this run count: 20000 - 8000 = 12000. getDownloadedBytes includes
        // the 8000 already on disk, and a second measureDelta gives 0, so each call reports bytes
        // since the previous one.
        assertEquals(12000, DownloadManager.measureDelta());
        assertEquals(20000, DownloadManager.getDownloadedBytes());
        assertEquals(0, DownloadManager.getRemainingTime());
        assertEquals(0, DownloadManager.measureDelta());
    }

    @Test
    public void chunkedItemsAreFetchedChunkByChunkUntilAChunkIsMissing() throws Exception {
        byte[] s1 = bytes(3000, 6), s2 = bytes(2000, 7), f1 = bytes(1000, 8), f2 = bytes(1500, 9), f3 = bytes(500, 10);
        LocalWeb.serve("https://vod.test/v/segment-1.m4s", "video/mp4", s1);
        LocalWeb.serve("https://vod.test/v/segment-2.m4s", "video/mp4", s2);
        LocalWeb.serve("https://dm.test/d/frag(1).ts", "video/mp2t", f1);
        LocalWeb.serve("https://dm.test/d/frag(2).ts", "video/mp2t", f2);
        LocalWeb.serve("https://dm.test/d/frag(3).ts", "video/mp2t", f3);
        // The logged requests show each placeholder replaced by a chunk number counting from 1:
        // SEGMENT becomes segment-N and FRAGMENT becomes frag(N).
        DownloadBatch.getInstance(app).enqueue(app, chunked("v", "https://vod.test/v/SEGMENT.m4s", "vimeo.com"));
        DownloadBatch.getInstance(app).enqueue(app, chunked("d", "https://dm.test/d/FRAGMENT.ts", "dailymotion.com"));
        // an interrupted run of "d" stored that its first fragment is already in the file
        Files.write(appFile("d.mp4").toPath(), f1);
        // The cache file name.dat holds one long, the number of chunks already written; 1 means
        // frag(1) is in d.mp4, so the run starts at frag(2).
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(app.getCacheDir(), "d.dat")))) {
            out.writeLong(1);
        }
        int before = LocalWeb.requests().size();

        runService(NetCineApp.getInstance().getDownloadIntent());

        // Each item is fetched until a chunk is missing: v stops at segment-3 and d, resuming at
        // frag(2), stops at frag(4). The missing chunk is requested but adds nothing to the file.
        assertEquals(Arrays.asList("GET vod.test/v/segment-1.m4s", "GET vod.test/v/segment-2.m4s",
                "GET vod.test/v/segment-3.m4s", "GET dm.test/d/frag(2).ts", "GET dm.test/d/frag(3).ts",
                "GET dm.test/d/frag(4).ts"), LocalWeb.requests().subList(before, LocalWeb.requests().size()));
        assertArrayEquals(concat(s1, s2), Files.readAllBytes(appFile("v.mp4").toPath()));
        assertArrayEquals(concat(f1, f2, f3), Files.readAllBytes(appFile("d.mp4").toPath()));
        assertEquals(Arrays.asList("v.mp4", "d.mp4"), DownloadRecord.getInstance(app).getAll());
        // A completed item's .dat progress file is deleted.
        assertFalse(new File(app.getCacheDir(), "v.dat").exists() || new File(app.getCacheDir(), "d.dat").exists());
        assertFalse(pending());
    }

    @Test
    public void destroyingTheServiceStopsARunningChunkedDownload() throws Exception {
        // 3000 small segments, so the run is still going when the service is destroyed.
        for (int i = 1; i <= 3000; i++) {
            LocalWeb.serve("https://vod.test/long/segment-" + i + ".m4s", "video/mp4", bytes(10, i));
        }
        DownloadBatch.getInstance(app).enqueue(app, chunked("long", "https://vod.test/long/SEGMENT.m4s", "vimeo.com"));
        Intent intent = NetCineApp.getInstance().getDownloadIntent();
        ServiceController<DownloadManager> controller = Robolectric.buildService(DownloadManager.class, intent).create();
        Thread worker = new Thread(() -> controller.get().onHandleIntent(intent));
        worker.start();
        // A request for segment-2 proves the chunk loop is under way before destroy is called.
        waitFor(() -> LocalWeb.requests().contains("GET vod.test/long/segment-2.m4s"));

        // Destroy must end the chunk loop: the worker ends within 5 s, the last segment is never
        // requested, and the item stays queued.
        controller.destroy();
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertFalse(LocalWeb.requests().contains("GET vod.test/long/segment-3000.m4s"));
        assertEquals(Arrays.asList("long"), names(DownloadBatch.getInstance(app).getAll()));
    }

    @Test
    public void ioErrorSetsRetryAlarmWhoseReceiverRestartsOnlyWhileDownloadsArePending() {
        // a link the connection cannot be opened for
        DownloadBatch.getInstance(app).enqueue(app, item("bad", "cdn.test/bad.mp4", "1000"));
        setPending(true);
        // The failure must keep the item at the head of the queue, record nothing as failed, and
        // schedule an alarm.
        runService(NetCineApp.getInstance().getDownloadIntent());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm is due about 30 s ahead; the 25 s lower bound allows for time spent in the
        // run.
        long delay = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(String.valueOf(delay), delay > 25000 && delay <= 30000);
        assertEquals(Arrays.asList("bad"), names(DownloadBatch.getInstance(app).getAll()));
        assertTrue(DownloadStorage.getInstance(app).getAll().isEmpty());

        // The alarm's PendingIntent targets AlarmBroadCastReceiver, and calling onReceive with its
        // saved intent acts as the alarm firing.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmBroadCastReceiver.class.getName(), fired.getComponent().getClassName());
        // With the flag set and a network up, the receiver starts DownloadManager.
        new AlarmBroadCastReceiver().onReceive(app, fired);
        assertEquals(DownloadManager.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // once the queue is empty the service clears the flag and the receiver leaves it stopped
        DownloadBatch.getInstance(app).removeFirst(app);
        runService(NetCineApp.getInstance().getDownloadIntent());
        assertFalse(pending());
        new AlarmBroadCastReceiver().onReceive(app, fired);
        assertNull(shadowOf(app).getNextStartedService());

        // offline, a pending download is not restarted and the app keeps running
        setPending(true);
        // A null active network is offline; the receiver must start nothing and must not throw.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new AlarmBroadCastReceiver().onReceive(app, fired);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void playlistThatCannotBeFetchedKeepsTheChunkedItemQueuedWithItsProgress() {
        // The .m3u8 address is never served, so fetching the playlist fails.
        DownloadBatch.getInstance(app).enqueue(app, chunked("p", "https://tw.test/p/list.m3u8", "twitter.com"));

        runService(NetCineApp.getInstance().getDownloadIntent());

        assertEquals(Arrays.asList("p"), names(DownloadBatch.getInstance(app).getAll()));
        assertFalse(DownloadRecord.getInstance(app).getAll().contains("p.mp4"));
        // p.dat stays in the cache, keeping the chunk progress, and p.mp4 is not recorded as
        // finished.
        assertTrue(new File(app.getCacheDir(), "p.dat").exists());
    }

    // ---- helpers ----

    private void runService(Intent intent) {
        // create() only runs onCreate and never delivers the intent, so onHandleIntent is called
        // by hand on the calling thread and returns when the queue work ends.
        DownloadManager service = Robolectric.buildService(DownloadManager.class, intent).create().get();
        service.onHandleIntent(intent);
    }

    private HomeScreenActivity openDownloads() {
        HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class,
                new Intent(app, HomeScreenActivity.class).putExtra("KEYF", "fragmentdownload")).setup().get();
        settle();
        return activity;
    }

    /** Unticks "back to the player" so the options close without leaving the link screen, then taps. */
    private static void clickOption(HomeScreenActivity activity, int button) {
        Fragment options = activity.getSupportFragmentManager().findFragmentByTag("players");
        assertTrue(options instanceof PlayerOptionsFragment);
        // The checkbox is clicked once, so it must start ticked for this to untick it.
        options.getView().findViewById(R.id.checkBoxIsExid).performClick();
        options.getView().findViewById(button).performClick();
        idle();
        // The options fragment must be gone once an option is tapped.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("players"));
    }

    /** The rows the screen's list holds, as "name | info", bound as the list binds them. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<String> rows(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder for each position, with view type 0; binding it runs the adapter's
            // own text code without the list having laid out children.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            rows.add(((TextView) holder.itemView.findViewById(R.id.downloadItemName)).getText() + " | "
                    + ((TextView) holder.itemView.findViewById(R.id.downloadItemInfo)).getText());
        }
        return rows;
    }

    private static List<String> names(List<DownloadItem> items) {
        List<String> names = new ArrayList<>();
        for (DownloadItem item : items) {
            names.add(item.name);
        }
        return names;
    }

    private static DownloadItem item(String name, String link, String size) {
        DownloadItem item = new DownloadItem();
        item.name = name;
        item.link = link;
        // type is always mp4; the tests expect the saved and listed file name to be the item name
        // plus .mp4.
        item.type = "mp4";
        item.size = size;
        return item;
    }

    private static DownloadItem chunked(String name, String link, String website) {
        // Chunked items carry no size, and their link holds a placeholder instead of a chunk
        // number.
        DownloadItem item = item(name, link, null);
        item.chunked = true;
        item.website = website;
        return item;
    }

    private static File appFile(String name) {
        // Finished files are read from the public external directory with this name, where the
        // tests expect the service to write them.
        return new File(Environment.getExternalStoragePublicDirectory("NetCine Play"), name);
    }

    private boolean pending() {
        // Reads the same preferences file and the key from the emDownload string resource,
        // defaulting to false when the key was never written.
        return app.getSharedPreferences("downloadInProgress", Context.MODE_PRIVATE)
                .getBoolean(app.getString(R.string.emDownload), false);
    }

    private void setPending(boolean value) {
        // commit() writes synchronously, so the next onHandleIntent or onReceive call reads the
        // new value.
        app.getSharedPreferences("downloadInProgress", Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.emDownload), value).commit();
    }

    private static byte[] bytes(int length, int seed) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // (i * 31 + seed) truncated to a byte; for example i = 1 and seed = 2 gives 33.
            // Different seeds give different data, so swapped or shifted bytes fail the array
            // comparisons.
            bytes[i] = (byte) (i * 31 + seed);
        }
        return bytes;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Lets the screen's once-a-second refresh and the list layout run. */
    private static void settle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /**
     * Up to 100 rounds, each advancing the main looper 100 ms and sleeping 50 ms of real time for
     * background threads, so about 5 s of real time at most; after that the condition must hold or
     * the test fails.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
