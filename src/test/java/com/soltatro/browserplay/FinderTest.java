/*
 * Robolectric tests that drive the home activity through its bottom tabs, drawer, toolbar search
 * and the web view clients of its browser fragments, then check the URLs loaded, the dialogs
 * shown, the rows listed and the intents started. Every activity is built only after LocalWeb is
 * running, so the HEAD or ranged GET requests the app makes while deciding whether a loaded
 * resource is a video reach pages the test serves. The helpers advance the main looper in 20 ms
 * steps and poll real time, so counts and texts are read only after the app's background threads
 * have posted their results.
 */
package com.soltatro.browserplay;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.soltatro.browserplay.download.DownloadManager;
import com.soltatro.browserplay.download.queue.DownloadBatch;
import com.soltatro.browserplay.finder.BrowserFragment;
import com.soltatro.browserplay.utils.AppUtils;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.jzvd.JzvdStd;

/** Vizer's tabs and search, Futebol, and the video finder of BrowserFragment. */
@RunWith(RobolectricTestRunner.class)
public class FinderTest {

    /**
     * Both URLs are answered by LocalWeb under the path /cdn.example/f/, and their different file
     * names let later assertions tell rows, queue entries and intents apart with endsWith.
     */
    static final String VIDEO1 = "https://cdn.example/f/video1.mp4";
    static final String VIDEO2 = "https://cdn.example/f/video2.mp4";

    /**
     * setup() runs create, start and resume, so the fragments and their web views exist by the
     * time the activity is returned.
     */
    static HomeScreenActivity home() {
        LocalWeb.requests(); // every URL goes to this machine before the app opens any
        return Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
    }

    /**
     * Runs only the main-looper tasks due within the next 20 ms of fake time; anything posted with
     * a longer delay stays queued until a later call.
     */
    static void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Each round idles first, so results that background threads posted to the main thread count,
     * then sleeps 20 ms of real time to let those threads work; 250 rounds of 20 ms give the 5 s
     * in the failure message.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 250; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in 5 s");
    }

    /** Waits until no thread of the app (resource checks) is running, then runs what they posted. */
    static void settle() {
        // Only threads whose own class lives in the app's package match, so a plain Thread running
        // an app Runnable is not waited for.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(
                t -> t.isAlive() && t.getClass().getName().startsWith("com.soltatro.browserplay")));
        // Runs what the last thread posted after the final poll saw it finished.
        idle();
    }

    static void serveVideo(String url, long length) {
        // Only 16 bytes exist, but LocalWeb announces length as the Content-Length, so the app
        // sees a file of that size without the test writing it.
        LocalWeb.serve(url, "video/mp4", new byte[16], length);
    }

    static void loadResources(WebView webView, String... urls) {
        // Uses the client the fragment installed, so each URL goes through the same path as a
        // resource the page itself loaded.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        for (String url : urls) {
            client.onLoadResource(webView, url);
        }
        // One settle after the whole batch, so every check started by these URLs has finished
        // before the caller asserts.
        settle();
    }

    static AlertDialog dialog() {
        // Returns whichever dialog was shown last, so a test that expects a new dialog must
        // compare identity, as the notice test does.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void ok(AlertDialog dialog) {
        // The idle afterwards runs whatever the button's listener posted, such as dismissal and
        // list updates.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void clickItem(AlertDialog dialog, int position) {
        // The item view is null and the position doubles as the id; tests pick options by their
        // index in the dialog's list.
        dialog.getListView().performItemClick(null, position, position);
        idle();
    }

    static Intent nextActivity() {
        // Each call removes the intent it returns, so consecutive calls yield successive
        // activities and null once none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void drawer(HomeScreenActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    static Fragment browser(HomeScreenActivity activity, int container) {
        // Fails the test unless the container holds the browser fragment, then returns it typed as
        // a plain Fragment.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(container);
        assertTrue(fragment instanceof BrowserFragment);
        return fragment;
    }

    static WebView webView(Fragment fragment) {
        return fragment.getView().findViewById(R.id.webView);
    }

    static String loaded(Fragment fragment) {
        // The shadow records the last URL given to loadUrl; nothing is actually fetched or
        // rendered.
        return shadowOf(webView(fragment)).getLastLoadedUrl();
    }

    static String hud(Fragment fragment) {
        return ((TextView) fragment.getView().findViewById(R.id.videosFoundText)).getText().toString();
    }

    /** The row at position once the list has it, laid out. */
    static View item(RecyclerView list, int position) {
        // Waits for the adapter to hold the row, then measures and lays out the list at 480 by
        // 1600 pixels so its view holders are bound; without a layout pass
        // findViewHolderForAdapterPosition would return null.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static View row(Fragment fragment, int position) {
        return item(fragment.getView().findViewById(R.id.videoList), position);
    }

    static int listed(Fragment fragment) {
        return ((RecyclerView) fragment.getView().findViewById(R.id.videoList)).getAdapter().getItemCount();
    }

    /** The Vizer home page with two large videos found and the list opened. */
    static Fragment twoVideosListed(HomeScreenActivity activity) {
        // Both sizes are above those the app lists: the small-resource test shows a 10 MB mp4 is
        // dropped.
        serveVideo(VIDEO1, 60_000_000L);
        serveVideo(VIDEO2, 70_000_000L);
        Fragment browser = browser(activity, R.id.main_content);
        // Two separate loads, each with its own settle, so the rows arrive in a fixed order:
        // VIDEO1 at position 0 and VIDEO2 at position 1.
        loadResources(webView(browser), VIDEO1);
        loadResources(webView(browser), VIDEO2);
        assertEquals(2, listed(browser));
        // Tapping the counter opens the found-videos window, which the row tests then use.
        browser.getView().findViewById(R.id.videosFoundHUD).performClick();
        return browser;
    }

    @Test
    public void vizerTabsAndSearchOpenTheBrowserOnTheirAddress() {
        HomeScreenActivity activity = home();
        assertEquals("https://vizer.tv/", loaded(browser(activity, R.id.main_content)));

        BottomNavigationView tabs = activity.findViewById(R.id.bottom_navigation_vizer);
        // ids[i] is expected to load pages[i]; the loop ends on the home tab, leaving the first
        // page loaded.
        int[] ids = {R.id.action_series_vizer, R.id.action_filmes_vizer, R.id.action_perfil_vizer, R.id.action_home_vizer};
        String[] pages = {"https://vizer.tv/assistir/series", "https://vizer.tv/assistir/filmes",
                "https://vizer.tv/perfil", "https://vizer.tv/"};
        for (int i = 0; i < ids.length; i++) {
            tabs.setSelectedItemId(ids[i]);
            idle();
            assertEquals(pages[i], loaded(browser(activity, R.id.main_content)));
        }

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        // Passing true submits the query, and the browser loads the search path with the query
        // appended.
        search.setQuery("matrix", true);
        idle();
        assertEquals("https://vizer.tv/pesquisar/matrix", loaded(browser(activity, R.id.main_content)));
    }

    @Test
    public void profileNoticeShowsUntilDontShowAgainIsTicked() {
        HomeScreenActivity activity = home();
        BottomNavigationView tabs = activity.findViewById(R.id.bottom_navigation_vizer);

        // The first visit to the profile tab shows the notice.
        tabs.setSelectedItemId(R.id.action_perfil_vizer);
        idle();
        AlertDialog first = dialog();
        assertTrue(message(first).contains("perfil"));
        ok(first);

        // Home and profile are selected with no idle between, so only the second selection's
        // effects are checked.
        tabs.setSelectedItemId(R.id.action_home_vizer);
        tabs.setSelectedItemId(R.id.action_perfil_vizer);
        idle();
        AlertDialog second = dialog();
        // A new dialog each visit while the box is unticked.
        assertNotSame(first, second);
        ((CheckBox) second.findViewById(R.id.showNoticeCheckbox)).setChecked(true);
        ok(second);

        tabs.setSelectedItemId(R.id.action_home_vizer);
        tabs.setSelectedItemId(R.id.action_perfil_vizer);
        idle();
        // The same instance is still the latest dialog, which shows that no notice was created
        // after the box was ticked.
        assertSame(second, dialog());
    }

    @Test
    public void futebolOpensItsPageWithItsUserAgentSeeksNoVideosAndRefusesBadCertificates() {
        HomeScreenActivity activity = home();
        drawer(activity, R.id.menu_futebol);

        // The drawer entry opens its browser in home_content rather than main_content.
        Fragment browser = browser(activity, R.id.home_content);
        assertEquals("https://futebolonline1.com/", loaded(browser));
        WebSettings settings = webView(browser).getSettings();
        assertTrue(settings.getUserAgentString().contains("SM-G900P"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertFalse(settings.getAllowFileAccess() || settings.getAllowFileAccessFromFileURLs()
                || settings.getAllowUniversalAccessFromFileURLs());
        // Under Robolectric the handler records whether cancel or proceed was called, which the
        // next asserts read.
        SslErrorHandler certificateError = new SslErrorHandler();
        shadowOf(webView(browser)).getWebViewClient().onReceivedSslError(webView(browser), certificateError, null);
        assertTrue(shadowOf(certificateError).wasCancelCalled());
        assertFalse(shadowOf(certificateError).wasProceedCalled());

        serveVideo("https://cdn.example/futebol/video.mp4", 60_000_000L);
        loadResources(webView(browser), "https://cdn.example/futebol/video.mp4");
        // No request for the video reached LocalWeb, so this browser never checks resources it
        // loads.
        assertFalse(LocalWeb.requests().toString().contains("futebol/video.mp4"));
    }

    @Test
    public void largeVideosTheVizerPageLoadsAreListedOnceAndCounted() {
        HomeScreenActivity activity = home();
        Fragment browser = browser(activity, R.id.main_content);
        View counter = browser.getView().findViewById(R.id.videosFoundHUD);
        // The counter stays hidden until a video is found.
        assertEquals(View.GONE, counter.getVisibility());

        serveVideo(VIDEO1, 60_000_000L);
        loadResources(webView(browser), VIDEO1);
        // Singular text for one video and plural from two on.
        assertEquals("1 V\u00eddeo", hud(browser));
        assertEquals(View.VISIBLE, counter.getVisibility());

        serveVideo(VIDEO2, 70_000_000L);
        // VIDEO1 is loaded a second time: the counter and the list must still hold it only once.
        loadResources(webView(browser), VIDEO1); // again: not listed twice
        loadResources(webView(browser), VIDEO2);
        assertEquals("2 V\u00eddeos", hud(browser));
        assertEquals(2, listed(browser));
    }

    @Test
    public void aResourceLoadedBeforeThePageHasAnAddressIsStillChecked() {
        HomeScreenActivity activity = home();
        Fragment browser = browser(activity, R.id.main_content);
        serveVideo(VIDEO1, 60_000_000L);
        // A fresh web view has no URL, standing for a resource loaded before the page has an
        // address; the fragment's own counter must still count it.
        shadowOf(webView(browser)).getWebViewClient().onLoadResource(new WebView(activity), VIDEO1);
        settle();
        assertEquals("1 V\u00eddeo", hud(browser));
    }

    /** The socket factory and host check that every resource check installs (AppUtils). */
    @Test
    public void resourceChecksRefuseAnUntrustedCertificateAndAnotherHostsName() throws Exception {
        Path store = Files.createTempDirectory("tls").resolve("self.p12");
        char[] password = "changeit".toCharArray();
        // keytool writes a self-signed RSA key pair for cdn.example into a PKCS12 store, and
        // waitFor blocks until the file exists.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "self", "-dname", "CN=cdn.example", "-keystore", store.toString(),
                "-storepass", "changeit").inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(Files.newInputStream(store), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        // The server presents that certificate; a null trust manager means the defaults are used
        // for the server's own side.
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 picks a free port; the thread accepts one connection and handshakes, swallowing
        // the failure the client causes.
        try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0)) {
            new Thread(() -> {
                try (Socket socket = listener.accept()) {
                    ((SSLSocket) socket).startHandshake();
                } catch (IOException ignored) {
                    // the client refused the certificate
                }
            }).start();

            // Installs the default socket factory and hostname verifier on HttpsURLConnection,
            // which the next lines read back.
            AppUtils.installPlatformCertificateChecks();
            SSLSocket client = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory()
                    .createSocket("127.0.0.1", listener.getLocalPort());
            // The self-signed certificate is not in the platform's trust store, so the handshake
            // must fail.
            assertThrows(SSLHandshakeException.class, client::startHandshake);
            client.close();
        }
        Certificate[] chain = {keys.getCertificate("self")}; // issued for cdn.example
        // Every method of this proxy session returns the chain; the verifier is expected to read
        // the peer certificates and compare their name with the host asked for.
        SSLSession session = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SSLSession.class}, (proxy, method, args) -> chain);
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("other.example", session));
    }

    @Test
    public void listRowsExpandRenameAndDelete() {
        HomeScreenActivity activity = home();
        Fragment browser = twoVideosListed(activity);
        assertEquals(View.VISIBLE, browser.getView().findViewById(R.id.foundVideosWindow).getVisibility());

        // Tapping a row opens its expanded area of buttons.
        row(browser, 0).performClick();
        assertEquals(View.VISIBLE, row(browser, 0).findViewById(R.id.videoFoundExpand).getVisibility());
        row(browser, 1).performClick(); // only one row is open at a time
        assertEquals(View.GONE, row(browser, 0).findViewById(R.id.videoFoundExpand).getVisibility());
        assertEquals(View.VISIBLE, row(browser, 1).findViewById(R.id.videoFoundExpand).getVisibility());

        row(browser, 1).findViewById(R.id.videoFoundRename).performClick();
        AlertDialog rename = dialog();
        ((EditText) ((ViewGroup) rename.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Meu filme");
        ok(rename);
        assertEquals("Meu filme", ((TextView) row(browser, 1).findViewById(R.id.videoFoundName)).getText().toString());

        row(browser, 1).findViewById(R.id.videoFoundDelete).performClick();
        AlertDialog delete = dialog();
        assertEquals("Excluir este item da lista?", message(delete));
        ok(delete);
        // Deleting a row removes it from the list and updates the counter text to the new count.
        assertEquals(1, listed(browser));
        assertEquals("1 V\u00eddeo", hud(browser));
    }

    @Test
    public void queueSelectedQueuesOnlyTheTickedVideos() {
        HomeScreenActivity activity = home();
        Fragment browser = twoVideosListed(activity);
        ((CheckBox) row(browser, 1).findViewById(R.id.videoFoundCheck)).performClick();

        browser.getView().findViewById(R.id.foundVideosQueue).performClick();
        idle();

        // Queued rows leave the list, so one remains, and the batch singleton holds exactly the
        // ticked video.
        assertEquals(1, listed(browser));
        DownloadBatch batch = DownloadBatch.getInstance(activity);
        assertEquals(1, batch.getAll().size());
        assertTrue(batch.getAll().get(0).link.endsWith("/f/video2.mp4"));
    }

    @Test
    public void downloadAsksForStorageFirstThenStartsTheService() {
        HomeScreenActivity activity = home();
        Fragment browser = twoVideosListed(activity);
        row(browser, 0).performClick();

        // Without the storage permission the first tap only asks for it: no service starts and the
        // row stays.
        row(browser, 0).findViewById(R.id.videoFoundDownload).performClick();
        idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(2, listed(browser));
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        // Once granted, the same tap starts the download service with the link extra and removes
        // the row.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(browser, 0).findViewById(R.id.videoFoundDownload).performClick();
        idle();
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(DownloadManager.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getStringExtra("link").endsWith("/f/video1.mp4"));
        assertEquals(1, listed(browser));
    }

    @Test
    public void optionsPlayOpenWithCastPromptAndCopyLink() {
        HomeScreenActivity activity = home();
        Fragment browser = twoVideosListed(activity);
        row(browser, 0).performClick();

        // The play button opens an options dialog whose items are picked by index 0 to 3.
        row(browser, 0).findViewById(R.id.button_play).performClick();
        clickItem(dialog(), 0); // Play
        Intent play = nextActivity();
        assertEquals(NetCinePlayer.class.getName(), play.getComponent().getClassName());
        String link = play.getStringExtra("keyplay");
        assertTrue(link.endsWith("/f/video1.mp4"));
        // Building the player with the intent checks that it reads the link and name extras into
        // the video view's data source.
        NetCinePlayer player = Robolectric.buildActivity(NetCinePlayer.class, play).setup().get();
        JzvdStd jzvd = player.findViewById(R.id.videoplayer);
        assertEquals(link, jzvd.jzDataSource.getCurrentUrl());
        assertEquals(play.getStringExtra("name_link"), jzvd.jzDataSource.title);

        row(browser, 0).findViewById(R.id.button_play).performClick();
        clickItem(dialog(), 1); // Abrir com
        Intent open = nextActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(link, open.getDataString());
        assertEquals("video/mp4", open.getType());

        row(browser, 0).findViewById(R.id.button_play).performClick();
        // No cast app is installed in the Robolectric package manager, so choosing the cast option
        // shows a prompt naming it.
        clickItem(dialog(), 2); // ChromeCast without LocalCast
        AlertDialog prompt = dialog();
        assertTrue(message(prompt).contains("LocalCast"));
        ok(prompt);
        // Confirming the prompt starts an intent whose data points to that app's package.
        assertTrue(nextActivity().getDataString().contains("de.stefanpledl.localcast"));

        row(browser, 0).findViewById(R.id.button_play).performClick();
        clickItem(dialog(), 3); // Copiar link
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void fullScreenVideoHidesToolbarAndVizerTabsUntilItEnds() {
        HomeScreenActivity activity = home();
        Fragment browser = browser(activity, R.id.main_content);
        serveVideo(VIDEO1, 60_000_000L);
        // A video is found first so the counter is visible before full screen and must come back
        // afterwards.
        loadResources(webView(browser), VIDEO1);
        View counter = browser.getView().findViewById(R.id.videosFoundHUD);
        View tabs = activity.findViewById(R.id.bottom_navigation_vizer);
        WebChromeClient chrome = shadowOf(webView(browser)).getWebChromeClient();

        // A bare view and a no-op callback stand for a page entering full-screen video.
        chrome.onShowCustomView(new View(activity), () -> { });
        idle();
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, tabs.getVisibility());
        assertEquals(View.GONE, counter.getVisibility());

        // Leaving full screen shows the toolbar, the tabs and the counter again.
        chrome.onHideCustomView();
        idle();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(View.VISIBLE, counter.getVisibility());
    }

    @Test
    public void smallOrNonVideoResourcesAreIgnored() {
        HomeScreenActivity activity = home();
        Fragment browser = browser(activity, R.id.main_content);
        // The small mp4 and the page named video are both fetched but dropped, one for its size
        // and one for its content type; the assertion below shows they were requested.
        serveVideo("https://cdn.example/r/small.mp4", 10_000_000L);
        LocalWeb.serve("https://cdn.example/r/video-page", "<html>video</html>");
        serveVideo("https://cdn.example/r/movie.bin", 60_000_000L);

        loadResources(webView(browser), "https://cdn.example/r/small.mp4",
                "https://cdn.example/r/video-page", "https://cdn.example/r/movie.bin");

        assertEquals(0, listed(browser));
        assertEquals(View.GONE, browser.getView().findViewById(R.id.videosFoundHUD).getVisibility());
        String requests = LocalWeb.requests().toString();
        assertTrue(requests.contains("r/small.mp4") && requests.contains("r/video-page"));
        assertFalse(requests.contains("r/movie.bin")); // names neither mp4 nor video: never fetched
    }

}
