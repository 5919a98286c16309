/*
 * Application subclass that stores itself in a static field during onCreate, so any code can reach
 * it through getInstance. It holds app-wide state: one back listener for HomeScreenActivity, one
 * for PlayerActivity, and an Intent aimed at the DownloadManager class. Setting a listener
 * replaces the previous one, and nothing here clears them.
 */
package com.soltatro.browserplay;

import android.app.Application;
import android.content.Intent;

import com.soltatro.browserplay.download.DownloadManager;

public class NetCineApp extends Application {

    /**
     * Null until onCreate runs; the system creates the Application before any activity.
     */
    private static NetCineApp instance;
    private HomeScreenActivity.BackPressListener backListener;
    private PlayerActivity.PlayerBackListener playerBackListener;

    private Intent downloadIntent;

    public static NetCineApp getInstance(){
        return instance;
    }

    public Intent getDownloadIntent() {
        return downloadIntent;
    }

    public void setBackListener(HomeScreenActivity.BackPressListener backListener) {
        this.backListener = backListener;
    }

    public void setPlayerBackListener(PlayerActivity.PlayerBackListener playerBackListener){
        this.playerBackListener = playerBackListener;
    }

    public PlayerActivity.PlayerBackListener getPlayerBackListener(){
        return playerBackListener;
    }

    public HomeScreenActivity.BackPressListener getBackListener() {
        return backListener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance=this;
        // Built once with the application context; every caller gets this same Intent object.
        downloadIntent=new Intent(getApplicationContext(), DownloadManager.class);
    }
}
