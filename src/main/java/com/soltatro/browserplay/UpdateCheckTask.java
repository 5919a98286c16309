/*
 * Checks for a newer app version. doInBackground reads a JSON document from a fixed address;
 * onPostExecute parses it only if the activity still exists. When the JSON's versionCode is above
 * this app's, a dialog shows its updateMessage, and Atualizar starts an ApkDownloadTask for its
 * url once write-storage permission is granted. Without permission, the click asks for it and
 * shows a toast, so the user must press Atualizar again after granting it.
 */
package com.soltatro.browserplay;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.soltatro.browserplay.util.HttpUtils;
import com.soltatro.browserplay.util.VersionUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCheckTask extends AsyncTask<Void,Void,String> {
    /**
     * Fetch update info from the remote json.
     *
     * Read update json data and parse it if even exist.
     *
     * Check if necessary write storage permission.
     *
     * Start new ApkDownloadTask if has storage permission.
     */


    private WeakReference<HomeScreenActivity> activityRef;

    UpdateCheckTask(HomeScreenActivity context) {
        activityRef=new WeakReference<>(context);
    }

    private void showUpdateDialog(String updateMessage,final String url) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activityRef.get());
        dialog.setTitle("Nova Atualização Disponível");


        dialog.setMessage(updateMessage);

        dialog.setPositiveButton("Atualizar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Permission is checked at click time, not when the dialog opens.
                if (hasStoragePermission()) {
                    startDownload(url);
                }else{
                    if(!activityRef.get().isFinishing() && Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                        Toast.makeText(activityRef.get(), "Sem permissão ao armazenamento", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        dialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });

        if(!activityRef.get().isFinishing()) {
            dialog.create().show();
        }
    }



    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //Android 6.0 (API 23) or higher
            if (activityRef.get().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED) { //already granted
                return true;
            } else {
                // Request code 1 is used, and the answer arrives later in the activity's
                // permission callback; the method returns false at once, so no download starts
                // now.
                ActivityCompat.requestPermissions(activityRef.get(), new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    private void startDownload(String url){
        // The new task reports to the same activity and downloads the url taken from the JSON.
        new ApkDownloadTask(activityRef.get()).execute(url);
    }

    @Override
    protected String doInBackground(Void... params) {
        // Whatever readUrl returns goes to onPostExecute, which ignores null or empty text.
        return HttpUtils.readUrl("https://api.myjson.com/bins/mo5zr");
    }

    private void parseUpdate(String updateData) {

        try {

            // Malformed text, or a missing updateMessage, url or versionCode key, throws
            // JSONException, and then no dialog is shown.
            JSONObject check=new JSONObject(updateData);

            String updateMessage=check.getString("updateMessage");
            String downloadUrl= check.getString("url");

            int myVersion= VersionUtils.getVersionCode(activityRef.get());
            int serverVersion=check.getInt("versionCode");

            // Only a strictly higher code offers the update: installed 5 and server 6 shows the
            // dialog, while 6 and 6 does not.
            if(serverVersion>myVersion){

                showUpdateDialog(updateMessage,downloadUrl);

            }

        } catch (JSONException e) {
            //fail
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // the home screen may be gone or rebuilt by the time the check answers
        if (activityRef.get() == null || activityRef.get().isDestroyed()) {
            return;
        }

        // isEmpty is also true for null, so a failed or empty read shows nothing.
        if(!TextUtils.isEmpty(result)){

            parseUpdate(result);
        }
    }
}
