/*
 * Robolectric tests of the update check that runs when the home screen starts, the APK download it
 * offers and the installer it opens. setUp makes AsyncTask run inline and serves an update
 * document through LocalWeb. LocalWeb's served pages and request log persist across tests, so
 * tearDown removes the document and tests count requests relative to a starting value. Each test
 * starts HomeScreenActivity and idles the main looper so the check's result can post its dialog.
 * Tests then vary the served APK, the storage permission and the package signatures to reach one
 * outcome: an installer intent, a permission request, an error toast or no dialog.
 */
package com.soltatro.browserplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The update check at start, the download of the new APK and its installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * The served document gives versionCode 48; a document with versionCode 47 must offer nothing,
     * so 48 is what triggers the dialog.
     */
    private static final String CHECK = "https://api.myjson.com/bins/mo5zr";
    /**
     * The url field of the served document; tests serve or remove content at this address to make
     * the download succeed or fail.
     */
    private static final String APK = "https://files.local/NetCinePlay.apk";

    private HomeScreenActivity activity;

    @Before
    public void setUp() {
        // Every AsyncTask body then runs on the calling thread, so execute() has done its network
        // work before it returns and only the posted result waits for a looper idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LocalWeb.serve(CHECK, "application/json", ("{\"updateMessage\":\"Nova versão 4.8\",\"url\":\"" + APK
                + "\",\"versionCode\":48}").getBytes());
        // The download writes Download/NetCinePlay.apk under external storage, so the folder is
        // created first.
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
    }

    /** The served pages outlive the test: later tests' starts must find no update. */
    @After
    public void tearDown() {
        LocalWeb.remove(CHECK);
    }

    private void start() {
        activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // Idling delivers the check's result to the main thread, where the update dialog is shown.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app, checks the offered update and taps "Atualizar". */
    private void acceptUpdate() {
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Nova Atualização Disponível",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Nova versão 4.8", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The progress dialog the download showed; it is closed once the download ends. */
    private static ProgressDialog closedProgress() {
        // getShownDialogs keeps every dialog shown during the test, so the progress dialog is
        // still found after a toast or installer; findFirst().get() fails the test if no download
        // ever showed one.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).findFirst().get();
        assertFalse(progress.isShowing());
        return progress;
    }

    /** The installed app is signed with "0a0b"; the downloaded APK of this app with the given key. */
    private static void apkSignedWith(String key) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String name = RuntimeEnvironment.getApplication().getPackageName();
        // Changes the installed package record in place, so the app's signature comparison sees
        // this signature for itself.
        shadowOf(pm).getInternalMutablePackageInfo(name).signatures = new Signature[] {new Signature("0a0b")};
        PackageInfo apk = new PackageInfo();
        apk.packageName = name;
        apk.signatures = new Signature[] {new Signature(key)};
        // Keyed by the exact path the download writes, so an archive lookup on the saved file
        // returns this record.
        shadowOf(pm).setPackageArchiveInfo(Environment.getExternalStorageDirectory() + "/Download/NetCinePlay.apk", apk);
    }

    private static long served(String request) {
        // Counts log entries equal to one request string, written as method, space, then host and
        // path without the scheme.
        return LocalWeb.requests().stream().filter(request::equals).count();
    }

    @Test
    public void newerVersionDownloadsWithProgressAndOpensTheInstaller() throws Exception {
        // 30000 identical bytes; the saved file must match them exactly and the progress must end
        // at 100.
        byte[] apk = new byte[30000];
        Arrays.fill(apk, (byte) 7);
        LocalWeb.serve(APK, "application/vnd.android.package-archive", apk);
        apkSignedWith("0a0b");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        acceptUpdate();

        assertEquals(100, closedProgress().getProgress());
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/NetCinePlay.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        // The installer gets a content Uri under the app's provider authority, and the read-grant
        // flag must be set so the installer can open that Uri.
        assertEquals(Uri.parse("content://com.soltatro.browserplay.provider/download/NetCinePlay.apk"), installer.getData());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("Baixado com sucesso", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutStoragePermissionAtualizarAsksForItAndDownloadsNothing() {
        // Taken before start-up, so any fetch of the APK during this test would raise the count.
        long before = served("GET files.local/NetCinePlay.apk");
        acceptUpdate();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 1 asking only for write access; the unchanged count proves the APK was not
        // fetched while permission was missing.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(before, served("GET files.local/NetCinePlay.apk"));
        assertEquals("Sem permissão ao armazenamento", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadShowsAnErrorAndNoInstaller() {
        // With nothing served at the APK address the download fails after its progress dialog was
        // shown, and the dialog must still be closed.
        LocalWeb.remove(APK);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        acceptUpdate();

        closedProgress();
        assertEquals("Erro no download", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sameVersionMissingOrInvalidDocumentShowsNothing() {
        // Three start-ups: a document with versionCode 47, no document at all (null removes it),
        // and a body that is not JSON.
        String[] documents = {"{\"updateMessage\":\"x\",\"url\":\"" + APK + "\",\"versionCode\":47}", null, "<html>"};
        for (String document : documents) {
            if (document == null) {
                LocalWeb.remove(CHECK);
            } else {
                LocalWeb.serve(CHECK, "application/json", document.getBytes());
            }
            // Counting before and after each start proves the check really ran, so a missing
            // dialog cannot come from a skipped request.
            long checks = served("GET api.myjson.com/bins/mo5zr");
            start();
            assertEquals(checks + 1, served("GET api.myjson.com/bins/mo5zr"));
            // Checked after every iteration, so none of the three starts may have shown any
            // dialog.
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void apkSignedWithAnotherCertificateOpensNoInstaller() {
        LocalWeb.serve(APK, "application/vnd.android.package-archive", new byte[3000]);
        // The installed app keeps 0a0b, so an archive signed with 0c0d does not match and must end
        // as a download error with no installer.
        apkSignedWith("0c0d");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        acceptUpdate();

        closedProgress();
        assertEquals("Erro no download", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void checkEndingAfterTheHomeScreenWasCollectedShowsNothing() {
        // A bare activity that never went through a lifecycle, reachable only through the task and
        // the weak probe.
        HomeScreenActivity gone = new HomeScreenActivity();
        WeakReference<HomeScreenActivity> probe = new WeakReference<>(gone);
        // The background work finishes inline; the test expects the task to keep the activity only
        // weakly, or the loop below could not clear the probe.
        new UpdateCheckTask(gone).execute();
        gone = null;
        // Up to 50 calls, since one System.gc() call does not promise a collection.
        for (int i = 0; i < 50 && probe.get() != null; i++) {
            System.gc();
        }
        assertNull(probe.get());

        // Delivering the queued result after the activity is gone must show no dialog and must not
        // throw.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
