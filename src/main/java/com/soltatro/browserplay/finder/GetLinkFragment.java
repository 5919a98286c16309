/*
 * Loads a page in a video-capable WebView and checks every resource the page fetches for a video
 * response. Each resource load starts a background thread that reads the response headers. In
 * browsing mode, a large enough video is stored in fields and a floating button is shown; a tap
 * opens player options and a long press opens the native player. In refresh mode, a video whose
 * content-length equals the expected size is reported through LinkListener and confirmed in a
 * dialog. Back presses, load errors and that dialog all end in openContent, which removes this
 * fragment and hands the home listener back to the screen named by the open argument.
 */
package com.soltatro.browserplay.finder;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.soltatro.browserplay.BaseFragment;
import com.soltatro.browserplay.HomeScreenActivity;
import com.soltatro.browserplay.NetCinePlayer;
import com.soltatro.browserplay.R;
import com.soltatro.browserplay.download.fragment.DownloadFragment;
import com.soltatro.browserplay.fragments.NetCineHomeFragment;
import com.soltatro.browserplay.fragments.NetCineSeriesFragment;
import com.soltatro.browserplay.fragments.NetcineSeriesFragment;
import com.soltatro.browserplay.fragments.PlayerOptionsFragment;
import com.soltatro.browserplay.play.VideoChromeClient;
import com.soltatro.browserplay.play.VideoEnabledWebView;
import com.soltatro.browserplay.servidores.FavoritosFragment;
import com.soltatro.browserplay.servidores.NetcineHomeFragment;
import com.soltatro.browserplay.utils.AppUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class GetLinkFragment extends BaseFragment implements HomeScreenActivity.BackPressListener {
    private VideoEnabledWebView webView;
    private ProgressBar progressBar;
    /**
     * The browsing-mode worker thread writes videoLink, videoSize, videoType and videoPage, and
     * the button handlers read them. videoSize also acts as the found-video flag, because leaving
     * fullscreen shows the button only when videoSize is non-null.
     */
    private String videoLink,link,videoSize,videoType,videoPage,page,open;
    /**
     * Expected content-length in refresh mode, read from argument "size" and compared for exact
     * equality; getLong gives 0 when the key is absent.
     */
    private long fileSize;
    /**
     * backPressed stays true for 2000 ms after a first back press. fullscreen mirrors the chrome
     * client state so the worker thread does not reveal the button during fullscreen playback.
     */
    private boolean backPressed,fullscreen=false;
    private VideoChromeClient chromeClient;
    private FloatingActionButton fab;
    private LinkListener linkListener;
    /**
     * Default SSL socket factory captured in onCreate and reinstalled as the process-wide default
     * after every header probe.
     */
    private SSLSocketFactory sslSocketFactory;
    private TextView loadingText;
    private String name;
    /**
     * Set in onCreateView to the instance whose view was created most recently; it stays null
     * until the first view is created.
     */
    @SuppressLint("StaticFieldLeak")private static GetLinkFragment instance;


    public static GetLinkFragment getInstance(){
        return instance;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.getlink_fragment,container,false);
        // Without arguments, link, name and open stay null; open is the value openContent later
        // switches on.
        if(getArguments()!=null){
            link=getArguments().getString("key_link");
            name=getArguments().getString("key_name");
            open=getArguments().getString("open");
        }
        // Passing false registers for back presses without closing, so onBackRequested receives
        // them from now on.
        registerBackPressListener(false);
        instance=this;
        webView=view.findViewById(R.id.webView);
        progressBar=view.findViewById(R.id.browserProgressBar);
        loadingText=view.findViewById(R.id.textLoadGetLink);
        loadingText.setVisibility(View.VISIBLE);
        fab=view.findViewById(R.id.fabBrowser);
        // Stays hidden until a browsing-mode probe finds a qualifying video.
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                FragmentManager fm = getHomeActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // The "players" tag check means repeated taps never stack a second options sheet
                // while one is attached.
                PlayerOptionsFragment prev = (PlayerOptionsFragment) fm.findFragmentByTag("players");
                if(prev==null){
                    Fragment sheet= new PlayerOptionsFragment();
                    Bundle args=new Bundle();
                    // Passes the values the browsing thread captured; videoType is only ever set
                    // to "mp4", and the fields are null if no video was found yet.
                    args.putString("link",videoLink);
                    args.putString("name",name);
                    args.putString("type",videoType);
                    args.putString("size",videoSize);
                    args.putString("page",videoPage);
                    sheet.setArguments(args);
                    ft.add(R.id.home_content,sheet,"players");
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.commit();
                }
            }
        });
        fab.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View view) {
                // The long press skips the options sheet, starts NetCinePlayer with the captured
                // link and name, then closes this fragment through openContent.
                Intent intent = new Intent(getHomeActivity(), NetCinePlayer.class);
                intent.putExtra("keyplay",videoLink);
                intent.putExtra("name_link",name);
                getHomeActivity().startActivity(intent);
                openContent();
                return true;
            }
        });
        View nonVideoLayout = view.findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = view.findViewById(R.id.videoLayout);
        // onProgressChanged is given an empty body, so progress reports do nothing here; progress
        // bar visibility depends only on onPageStarted and onPageFinished.
        chromeClient=new VideoChromeClient(nonVideoLayout,videoLayout, webView){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        };
        chromeClient.setFullscreenListener(new VideoChromeClient.FullscreenListener(){
            @Override
            public void onFullscreenChanged(boolean fullscreen) {
                WindowManager.LayoutParams attrs = getHomeActivity().getWindow().getAttributes();
                if (fullscreen) {
                    fab.hide();
                    GetLinkFragment.this.fullscreen=true;
                    if(getHomeActivity().getSupportActionBar()!=null){
                        getHomeActivity().getSupportActionBar().hide();
                    }
                    // Fullscreen hides the status bar and keeps the screen on; the else branch
                    // clears the same two bits with a mask and leaves the other flags unchanged.
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                } else {
                    // The button comes back only if a video was captured before fullscreen began.
                    if(videoSize!=null){
                        fab.show();
                    }
                    GetLinkFragment.this.fullscreen=false;
                    if(getHomeActivity().getSupportActionBar()!=null){
                        getHomeActivity().getSupportActionBar().show();
                    }
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                }
                getHomeActivity().getWindow().setAttributes(attrs);
                getHomeActivity().getWindow().getDecorView().setSystemUiVisibility(fullscreen ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE);
            }
        });
        return view;
    }

    /**
     * The fragment is retained, so onDestroy runs when it is really destroyed, not on rotation;
     * stopping before destroy ends any load in progress.
     */
    @Override
    public void onDestroy() {
        webView.stopLoading();
        webView.destroy();
        super.onDestroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // DOM storage, app cache and database go under the app files directory so that pages which
        // keep state locally can run, while file URL access stays off.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(getHomeActivity().getApplicationContext().getFilesDir().getAbsolutePath() + "/cache");
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath(getHomeActivity().getApplicationContext().getFilesDir().getAbsolutePath() + "/databases");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        // Lets page scripts open new windows without a user gesture; such requests reach the
        // chrome client.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setWebViewClient(new LinkWebViewClient());
        webView.setWebChromeClient(chromeClient);
        // A non-null page selects refresh mode. page is loaded instead of link, and the same null
        // check picks the size-matching probe in onLoadResource.
        if(page!=null){
            webView.loadUrl(page);
        }else{
            webView.loadUrl(link);
        }

    }

    /**
     * Must be set before a refresh-mode match, because onLinkFound is called on the worker thread
     * without a null check.
     */
    public void setLinkListener(LinkListener linkListener){
        this.linkListener=linkListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FULL_SENSOR allows all four orientations while this screen is active.
        getHomeActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        sslSocketFactory=HttpsURLConnection.getDefaultSSLSocketFactory();
        // Retaining the instance keeps fields such as the captured video data across configuration
        // changes, and onCreate reads the arguments only once.
        setRetainInstance(true);
        if(getArguments()!=null){
            fileSize=getArguments().getLong("size");
            page=getArguments().getString("page");
        }
    }

    @Override
    public void onBackRequested() {
        // Double-press exit: a first press arms the flag and a press within 2000 ms closes. For
        // example, presses at t=0 and t=1500 close; a press at t=2500 finds the flag already reset
        // and arms it again.
        if(backPressed){
            openContent();
        }else{
            backPressed=true;
            // The toast is skipped on API level 25 only; the arming logic runs on every version.
            if(Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1){
                Toast.makeText(getContext(), "Por favor, clique em \"Voltar\" novamente para sair!", Toast.LENGTH_SHORT).show();
            }
            // A Handler built without arguments uses the calling thread's looper, so the reset
            // runs on the same thread that handled the press.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressed=false;
                }
            }, 2000);
        }
    }

    private class LinkWebViewClient extends WebViewClient{

        @Override
        public void onPageFinished(final WebView view, String url) {
            // The slide-up animation runs only while the activity is not finishing; in both cases
            // the view becomes visible again after onPageStarted hid it.
            if(!getHomeActivity().isFinishing()){
                Animation slideUp= AnimationUtils.loadAnimation(getHomeActivity(), R.anim.slide_up);
                webView.setVisibility(View.VISIBLE);
                if (slideUp != null) {
                    webView.startAnimation(slideUp);
                }
            }else{
                webView.setVisibility(View.VISIBLE);
            }
            progressBar.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);
            // Every finished page, including redirects and frames that finish, schedules two taps
            // at 3000 ms and 5000 ms on separate Timer threads. simulateTap posts to the WebView,
            // so the events reach it on the UI thread.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    simulateTap();
                }
            }, 3000);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    simulateTap();
                }
            }, 5000);
        }

        // Dispatches a synthetic tap at a fixed point of the page, e.g. to start the player
        private void simulateTap() {
            // The down event is stamped at downTime and the up event at downTime + 200, both at
            // pixel 530,830 of the WebView whatever its size; posting them 100 ms apart forms one
            // short press.
            long downTime = SystemClock.uptimeMillis();
            long eventTime = downTime + 100;
            final MotionEvent downEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 530, 830, 0);
            final MotionEvent upEvent = MotionEvent.obtain(eventTime + 1, downTime + 200, MotionEvent.ACTION_UP, 530, 830, 0);
            Runnable dispatchDownRunnable = new Runnable() {
                @Override
                public void run() {
                    // The check runs when the posted runnable executes, not when it is created.
                    if (webView != null) {
                        webView.dispatchTouchEvent(downEvent);
                    }
                }
            };
            Runnable dispatchUpRunnable = new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.dispatchTouchEvent(upEvent);
                    }
                }
            };
            webView.postDelayed(dispatchDownRunnable, 100);
            webView.postDelayed(dispatchUpRunnable, 200);
        }

        /**
         * Called for every resource the page requests. A new thread is started per resource, so
         * the blocking header requests never run on the main thread.
         */
        @Override
        public void onLoadResource(WebView view, final String url) {
            Thread thread;
            if(page!=null){
                // Refreshing a known download: look for a video with the same size
                thread = new Thread() {
                    public void run() {
                    // A cheap filter before any network use: for example, ".../Clip.MP4?x" passes
                    // after lowercasing, while a URL without "mp4" or "video" opens no connection.
                    String urlLowercase = url.toLowerCase();
                    if (urlLowercase.contains("mp4") || urlLowercase.contains("video")) {
                        Log.i("netcineTest", "retreiving headers from " + url);
                        URLConnection connection = null;
                        try {
                            // openConnection does not send the request; the first getHeaderField
                            // call triggers it, and any failure there leaves contentType null.
                            connection = new URL(url).openConnection();
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (connection != null) {
                            String contentType = connection.getHeaderField("content-type");
                            if (contentType != null) {
                                contentType = contentType.toLowerCase();
                                // A Location header appears only on a redirect that was not
                                // followed; otherwise getURL gives the address after any redirect
                                // already followed.
                                String location = connection.getHeaderField("Location");
                                if (location == null) {
                                    location = connection.getURL().toString();
                                }
                                try {
                                    if (contentType.contains("video")) {
                                        // Strip the range parameter to request the whole video
                                        if (new URL(page).getHost().contains("youtube.com") || new URL(location).getHost().contains("googlevideo.com")) {
                                            int pos = location.lastIndexOf("&range");
                                            if (pos > 0) {
                                                location = location.substring(0, pos);
                                            }
                                            if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
                                            connection = new URL(location).openConnection();
                                            connection.connect();
                                        }
                                        String length = connection.getHeaderField("content-length");
                                        if (length != null) {
                                            // Only an exact byte match counts. For example,
                                            // fileSize 734003200 matches content-length
                                            // "734003200" but not "734003201".
                                            if(Long.parseLong(length)==fileSize){
                                                Log.i("netcineTest", "video with same size found");
                                                linkListener.onLinkFound(location);
                                                // Dialogs must be built on the UI thread; because it
                                                // is not cancelable, OK is the only way out, and OK
                                                // closes this fragment.
                                                getHomeActivity().runOnUiThread(new Runnable(){
                                                    @Override
                                                    public void run() {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(getHomeActivity());
                                                        builder.setMessage("O link foi atualizado e o conteúdo está sendo baixado agora");
                                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                              openContent();
                                                            }
                                                        });
                                                        builder.setCancelable(false);
                                                        AlertDialog dialog = builder.create();
                                                        dialog.show();
                                                    }
                                                });
                                            }
                                        }
                                    }else{
                                        Log.i("netcineTest", "not a video");
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }else{
                                Log.i("netcineTest", "no content type");
                            }
                        }else{
                            Log.i("netcineTest", "no connection");
                        }
                        // Runs for every probed URL, match or not. It releases the connection and
                        // reinstalls the factory captured in onCreate.
                        if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
                        HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
                    }
                }
            };
            }else{
                // Browsing: offer any large enough video through the button
                thread = new Thread() {
                    public void run() {
                    String urlLowercase = url.toLowerCase();
                    if (urlLowercase.contains("mp4") || urlLowercase.contains("video")) {
                        Log.i("netcineTest", "retreiving headers from " + url);
                        URLConnection connection = null;
                        try {
                            connection = new URL(url).openConnection();
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (connection != null) {
                            String contentType = connection.getHeaderField("content-type");
                            if (contentType != null) {
                                contentType = contentType.toLowerCase();
                                String location = connection.getHeaderField("Location");
                                if (location == null) {
                                    location = connection.getURL().toString();
                                }
                                try {
                                    if (contentType.contains("video")) {
                                        // Strip the range parameter to request the whole video
                                        if (new URL(link).getHost().contains("youtube.com") || new URL(location).getHost().contains("googlevideo.com")) {
                                            int pos = location.lastIndexOf("&range");
                                            if (pos > 0) {
                                                location = location.substring(0, pos);
                                            }
                                            if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
                                            connection = new URL(location).openConnection();
                                            connection.connect();
                                        }
                                        String length = connection.getHeaderField("content-length");
                                        if (length != null) {
                                            // Only videos above 52428000 bytes are offered. For
                                            // example, a content-length of 10000000 is ignored and
                                            // 60000000 is accepted; later qualifying videos
                                            // overwrite the fields, so the button uses the most
                                            // recent one.
                                            if (Long.parseLong(length) > 52428000) {
                                                if (!fullscreen && link != null) {
                                                    videoLink = location;
                                                    videoSize = length;
                                                    videoType = "mp4";
                                                    videoPage = link;
                                                    // fab.show touches a view, so it is posted to the
                                                    // main looper from this worker thread.
                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            fab.show();
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }else{
                                        Log.i("netcineTest", "not a video");
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }else{
                                Log.i("netcineTest", "no content type");
                            }
                        }else{
                            Log.i("netcineTest", "no connection");
                        }
                        if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
                        HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
                    }
                }
            };
            }
            thread.start();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The page is hidden behind the progress bar at every page start; onPageFinished
            // reverses both.
            webView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returns the default result, so the WebView handles every navigation itself.
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            webView.setVisibility(View.GONE);
            if(Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1){
                Toast.makeText(getHomeActivity(), "Ocorreu um erro!!!", Toast.LENGTH_SHORT).show();
            }
            openContent();
        }
    }


    /**
     * Receives the refreshed video URL that matched the expected size, on the worker thread.
     */
    public interface LinkListener {
        void onLinkFound(String link);
    }

    /**
     * Both branches register this fragment for back presses; true also closes it at once.
     */
    public void registerBackPressListener(boolean leave){
        if(leave){
            getHomeActivity().registerBackListener(this);
            openContent();
        }else{
            getHomeActivity().registerBackListener(this);
        }
    }

    // Removes this fragment and hands control back to the screen that opened it
    private void openContent(){
        // Removes the fragment tagged "getlink" if the manager holds one; the transaction is
        // committed whether or not it was found.
        FragmentManager fm = getHomeActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        GetLinkFragment getLinkFragment=(GetLinkFragment)fm.findFragmentByTag("getlink");
        if(getLinkFragment!=null){
            ft.remove(getLinkFragment);
        }
        // open picks which screen's instance gets setHomeListener; a value matching no case only
        // removes this fragment.
        switch (open) {
            case "filmes":
                NetcineSeriesFragment.getInstance().setHomeListener();
                break;
            case "series":
                NetCineSeriesFragment.getInstance().setHomeListener();
                break;
            case "down":
                DownloadFragment.getInstance().setHomeListener();
                break;
            case "favorites":
                FavoritosFragment.getInstance().setHomeListener();
                break;
            case "1":
                NetcineHomeFragment.getInstance().setHomeListener();
                break;
            case "2":
                NetCineHomeFragment.getInstance().setHomeListener();
                break;
        }
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        ft.commit();
    }
}
