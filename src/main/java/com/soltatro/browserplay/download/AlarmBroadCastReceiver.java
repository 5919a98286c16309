/*
 * When the retry alarm fires, this restarts the download service: if the device reports an active,
 * connected network and the in-progress flag is still set, it starts DownloadManager as a
 * foreground service, which resumes from the head of the stored queue.
 */
package com.soltatro.browserplay.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.soltatro.browserplay.R;

public class AlarmBroadCastReceiver extends BroadcastReceiver {

    private boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isOnline(context)) {
            SharedPreferences prefs = context.getSharedPreferences("downloadInProgress", Context.MODE_PRIVATE);
            // A missing flag counts as true, so the restart goes ahead unless the flag was written
            // false when the queue ran empty.
            boolean inProgress = prefs.getBoolean(context.getString(R.string.emDownload), true);

            if (inProgress) {

                Intent serviceIntent = new Intent(context, DownloadManager.class);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                } else {
                    // Below API 26, this compat call falls back to a plain startService.
                    ContextCompat.startForegroundService(context, serviceIntent);
                }
            }
        } else {
            // offline: the restart is skipped and the download stays pending
        }
    }
}
