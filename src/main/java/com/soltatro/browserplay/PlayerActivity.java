/*
 * Hosts a VideoFragment in the main container, passing it the keyplay extra as its url argument.
 * Back presses skip the default handling and go only to the PlayerBackListener kept in NetCineApp.
 * With no listener registered, back does nothing; a registered listener decides whether to finish.
 */
package com.soltatro.browserplay;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.soltatro.browserplay.finder.VideoFragment;

public class PlayerActivity extends AppCompatActivity {

    private  String videoUrl;

    public interface PlayerBackListener {
        void onBackRequested();
    }

    public void registerPlayerBackListener(PlayerBackListener backListener) {
        // Only one listener is kept on the application; registering replaces the previous one.
        NetCineApp.getInstance().setPlayerBackListener(backListener);
    }

    @Override
    public void onBackPressed() {

        if(NetCineApp.getInstance().getPlayerBackListener()!=null){

            NetCineApp.getInstance().getPlayerBackListener().onBackRequested();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        setContentView(R.layout.video);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            videoUrl = extras.getString("keyplay");
        }

        // a recreated screen already holds the restored player
        if(videoUrl!=null && savedInstanceState == null) {

            //insert main fragment
            Fragment fragment=new VideoFragment();
            // The fragment gets its source under the key url.
            Bundle b=new Bundle();
            b.putString("url",videoUrl);
            fragment.setArguments(b);
            FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();

            // A fragment not yet added has a null tag, so it is added untagged.
            transaction.add(R.id.main,fragment,fragment.getTag());
            transaction.commit();
        }
    }
}
