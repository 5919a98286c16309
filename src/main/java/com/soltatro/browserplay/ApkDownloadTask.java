/*
 * Downloads an update APK on a background thread into the external Download directory while a
 * progress dialog is shown, then hands the file to the system installer. onPreExecute builds the
 * dialog. doInBackground streams the body in 4 KB chunks and publishes percentages, which
 * onProgressUpdate applies to the dialog. onPostExecute dismisses the dialog and either toasts an
 * error or calls installApk. The String result links the two threads: null means the file was
 * written and passed the package-name and certificate check, and any other value is an error
 * message. The same file path is rebuilt in three places, so all three must stay identical.
 */
package com.soltatro.browserplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class ApkDownloadTask extends AsyncTask<String, Integer, String> {

    /**
     * Download apk from the given url source.
     *
     * Update download progress.
     *
     * Start install apk intent  on success download, only for an apk of this app signed with the
     * installed app's certificate.
     *
     * OR show error on download fails or progress hits error.
     */

    private ProgressDialog progressDialog;
    private WeakReference<HomeScreenActivity> activityRef;




    /**
     * Holds the activity only through a weak reference, so a pending download does not keep a
     * closed screen alive; every later use goes through get().
     */
    ApkDownloadTask(HomeScreenActivity context) {
        activityRef=new WeakReference<>(context);
    }

    /**
     * Install after successfully download.
     **/
    private void installApk() {

        Uri apkUri;
        Intent intent;

        // Same path that doInBackground wrote to; on API 24+ it is wrapped in a content URI by
        // FileProvider, which throws IllegalArgumentException unless a provider with this
        // authority is declared for the app.
        File apkFile = new File(Environment.getExternalStorageDirectory() + "/Download/NetCinePlay.apk");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //If Android N (7.0 or higher) then use this code
            apkUri = FileProvider.getUriForFile(activityRef.get(), "com.soltatro.browserplay.provider", apkFile);
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(apkUri);
            // The read grant lets the installer open the content URI; setFlags replaces any flags
            // set earlier on the intent.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            //If Android 6 or below this code will work
            apkUri = Uri.fromFile(apkFile);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        activityRef.get().startActivity(intent);

    }


    /**
     * Download file in the background and show a progressbar.
     * Return any error occurred.
     *
     * */
    @Override
    protected String doInBackground(String... urls) {

        InputStream input = null;
        FileOutputStream output = null;
        HttpURLConnection connection = null;
        try {
            // Only the first URL is used; an empty array throws ArrayIndexOutOfBoundsException,
            // which the catch below turns into an error string.
            URL url = new URL(urls[0]);
            connection = (HttpURLConnection) url.openConnection();

            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();

            //local dir to save file,
            output = new FileOutputStream(Environment.getExternalStorageDirectory() + "/Download/NetCinePlay.apk");

            // total is a long so total * 100 cannot overflow int for big files; for example
            // 1,048,576 of 4,194,304 bytes publishes 25.
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // stop if the task was cancelled
                if (isCancelled()) {
                    input.close();
                    // A cancelled task never reaches onPostExecute, because AsyncTask calls
                    // onCancelled instead; the finally block still closes both streams and
                    // disconnects.
                    return null;
                }


                total += count;

                // publishing the progress....

                if (fileLength > 0) {

                    // Progress is published only when the length is known; if the server gives no
                    // length, onProgressUpdate never runs and the dialog stays indeterminate.
                    publishProgress((int) (total * 100 / fileLength));
                }

                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Any failure, such as a bad URL, an I/O error or missing storage, becomes the result
            // text through toString, so onPostExecute treats it as an error.
            return e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        // Reached only after a full, uncancelled download, so the written file is checked before
        // onPostExecute may install it.
        File apkFile = new File(Environment.getExternalStorageDirectory() + "/Download/NetCinePlay.apk");
        if (!isSignedLikeThisApp(activityRef.get(), apkFile)) {
            return "The apk is not this app signed with its certificate";
        }
        return null;
    }

    /**
     * True when the apk has this app's package name and the signing certificates of the installed
     * app.
     */
    private static boolean isSignedLikeThisApp(Context context, File apkFile) {
        PackageManager pm = context.getPackageManager();
        // getPackageArchiveInfo parses the downloaded file and gives null when it is not a
        // readable package; the null check below turns that into false.
        PackageInfo apk = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
        try {
            PackageInfo own = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares element by element in order, so the archive must carry the
            // installed app's certificates in the same order; a missing own package ends in the
            // catch as false.
            return apk != null && apk.signatures != null && context.getPackageName().equals(apk.packageName)
                    && Arrays.equals(apk.signatures, own.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(String result) {

        // a screen destroyed meanwhile, e.g. on rotation, has taken the dialog's window with it
        if (!activityRef.get().isDestroyed()) {
            progressDialog.dismiss();
        }

            if (result!=null) {
                // Toasts appear only while the activity is not finishing, and never on API 25
                // (N_MR1); the same guard recurs across these screens.
                if (!activityRef.get().isFinishing() && Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                    Toast.makeText(activityRef.get(), "Erro no download", Toast.LENGTH_LONG).show();
                }
            }
            else{
                // Starts the installer activity before the success toast is shown.
                installApk();
                if (!activityRef.get().isFinishing() && Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                    Toast.makeText(activityRef.get(), "Baixado com sucesso", Toast.LENGTH_SHORT).show();
                }
            }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        // The first value switches the dialog from the indeterminate bar to a 0–100 bar.
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(values[0]);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(activityRef.get());
        progressDialog.setTitle("Baixando Atualização!");
        progressDialog.setMessage("Baixando atualização em /Download/NetCine Play.apk");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The user cannot dismiss the dialog while the download runs; only onPostExecute dismisses
        // it.
        progressDialog.setCancelable(false);
        if(!activityRef.get().isFinishing()) {
            progressDialog.show();
        }
    }
}
