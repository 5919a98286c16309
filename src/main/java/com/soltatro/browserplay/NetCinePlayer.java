/*
 * Plays one video with the Jzvd player, taking the source from the keyplay extra and the title
 * from name_link. A back press goes first to Jzvd.backPress, which returns true when the player
 * consumed it, and the activity handles it only otherwise; pausing releases all players.
 */
package com.soltatro.browserplay;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

public class NetCinePlayer extends AppCompatActivity {

    private String videoName;
    private String videoKey;

    @Override
    public void onBackPressed() {

       if( Jzvd.backPress()) {

            return;

       }

       super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.netcine_player);

        Bundle b=getIntent().getExtras();

        if(b != null){

            videoKey=b.getString("keyplay");
            // Without extras both fields stay null, and setUp receives nulls.
            videoName=b.getString("name_link");

        }

        ((JzvdStd)findViewById(R.id.videoplayer)).setUp(videoKey,videoName);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops and releases every Jzvd player whenever the activity leaves the foreground.
        Jzvd.releaseAllVideos();
    }
}
