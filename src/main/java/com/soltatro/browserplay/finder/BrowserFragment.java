/*
 * Hosts a WebView that loads a page and watches each resource it requests, in one of two modes
 * chosen by whether a "page" argument was given. Without it, each resource goes to a
 * ResourceCheckTask thread, and the videos it finds feed a VideoListController; a draggable HUD
 * shows the count and opens a list window where entries can be queued or removed. With it, a
 * thread per candidate URL reads response headers, looks for a video whose content-length equals
 * the "size" argument, reports it through VideoUrlCallback and then removes the fragment. The
 * instance is retained, so onCreateView reinflates on rotation and moves the surviving WebView
 * into the new layout, while VideoChromeClient's fullscreen callbacks toggle window flags, the
 * action bar and the HUD.
 */
package com.soltatro.browserplay.finder;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.soltatro.browserplay.BaseFragment;
import com.soltatro.browserplay.HomeScreenActivity;
import com.soltatro.browserplay.NetCineApp;
import com.soltatro.browserplay.R;
import com.soltatro.browserplay.play.VideoChromeClient;
import com.soltatro.browserplay.play.VideoEnabledWebView;
import com.soltatro.browserplay.servidores.VizerFragment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class BrowserFragment extends BaseFragment implements View.OnTouchListener, View.OnClickListener, HomeScreenActivity.BackPressListener {

    /**
     * Kept across view recreation because the instance is retained; onCreateView reinflates only
     * when this is null or the orientation changed.
     */
    private View rootView;
    /**
     * Survives reinflation and is moved between layouts; it is stopped and destroyed only in
     * onDestroy.
     */
    private VideoEnabledWebView webView;
    private VideoChromeClient videoChromeClient;

    private TextView closeButton;
    private TextView deleteButton;
    private TextView queueButton;

    private ProgressBar browserProgressBar;

    private View videosFoundHud;
    private View foundVideosWindow;

    private GestureDetector gestureDetector;
    private TextView videosFoundText;
    /**
     * Set by any ACTION_MOVE on the HUD and cleared on ACTION_UP, so a drag is not followed by a
     * click from onTouch.
     */
    private boolean moved = false;
    /**
     * Raw screen coordinates of the previous HUD touch event; each ACTION_MOVE computes its delta
     * from these and then overwrites them.
     */
    private float lastTouchX;
    private float lastTouchY;
    private ProgressBar findingVideosProgress;
    private VideoListController videoListController;

    /**
     * Orientation the current rootView was inflated for; it starts at 0, but the first
     * onCreateView inflates anyway because rootView is still null.
     */
    private int orientation;
    /**
     * The "key_link" argument, reread on every onCreateView; it is loaded when no page URL is
     * given and is substring-tested to pick per-site behaviour.
     */
    private String link;
    /**
     * The "page" argument read in onCreate; when non-null it switches onLoadResource into
     * size-matching mode and takes priority over link as the URL to load.
     */
    private String pageUrl;

    /**
     * True while VideoChromeClient reports fullscreen; updateVideosFoundText checks it so a new
     * count does not bring the HUD back over fullscreen video.
     */
    private boolean fullscreen = false;

    /**
     * Binds the list window of a freshly inflated layout. The controller is created once and later
     * only reattached to the new RecyclerView, so found videos survive rotation, and its refresh
     * hook rewrites the HUD label.
     */
    private void initFoundVideosWindow() {
        View oldFoundVideosWindow = this.foundVideosWindow;
        this.foundVideosWindow = rootView.findViewById(R.id.foundVideosWindow);
        if (videoListController != null) {
            videoListController.attachRecyclerView((RecyclerView) foundVideosWindow.findViewById(R.id.videoList));
        } else
            videoListController = new VideoListController(getHomeActivity(), (RecyclerView) foundVideosWindow.findViewById(R.id.videoList)) {
                @Override
                void refresh() {
                    updateVideosFoundText();
                }
            };

        // The new window copies the old window's visibility, so a list left open before rotation
        // stays open; on first creation the list starts hidden.
        if (oldFoundVideosWindow != null) {
            switch (oldFoundVideosWindow.getVisibility()) {
                case View.VISIBLE:
                    foundVideosWindow.setVisibility(View.VISIBLE);
                    break;
                case View.INVISIBLE:
                    foundVideosWindow.setVisibility(View.INVISIBLE);
                    break;
                case View.GONE:
                    foundVideosWindow.setVisibility(View.GONE);
                    break;
            }
        } else {
            foundVideosWindow.setVisibility(View.GONE);
        }

        // The buttons belong to the new layout, so they are looked up and given listeners again on
        // every inflation; all three clicks go to onClick.
        queueButton = foundVideosWindow.findViewById(R.id.foundVideosQueue);
        deleteButton = foundVideosWindow.findViewById(R.id.foundVideosDelete);
        closeButton = foundVideosWindow.findViewById(R.id.foundVideosClose);

        queueButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    /**
     * The HUD gets both listeners: onTouch feeds every event to the GestureDetector and drags the
     * view, and a single tap is turned into performClick, which reaches onClick.
     */
    private void initVideosFoundHud() {
        videosFoundHud = rootView.findViewById(R.id.videosFoundHUD);

        videosFoundHud.setOnTouchListener(this);
        videosFoundHud.setOnClickListener(this);

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                videosFoundHud.performClick();
                return true;
            }
        });

        // The spinner starts hidden and is shown only when a ResourceCheckTask reports that it
        // started checking.
        findingVideosProgress = videosFoundHud.findViewById(R.id.findingVideosInProgress);
        findingVideosProgress.setVisibility(View.GONE);
        videosFoundText = videosFoundHud.findViewById(R.id.videosFoundText);
    }

    /**
     * Builds the HUD label from the controller's count, for example 0 gives "Nada", 1 gives "1
     * Vídeo" and 12 gives "12 Vídeos". The bold white span covers as many leading characters as
     * the count has digits, so for 12 the characters 0 to 2 ("12") are styled.
     */
    private void updateVideosFoundText() {
        String goodSize = "Nada";
        if (videoListController.getCount() == 0)
            goodSize = "Nada";
        else if (videoListController.getCount() == 1)
            goodSize = videoListController.getCount() + " Vídeo";
        else if (videoListController.getCount() > 1)
            goodSize = videoListController.getCount() + " Vídeos";

        final SpannableStringBuilder spannableText = new SpannableStringBuilder(goodSize);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(NetCineApp.getInstance().getApplicationContext().getResources().getColor(R.color.white));
        StyleSpan bold = new StyleSpan(Typeface.BOLD);
        spannableText.setSpan(foregroundColorSpan, 0, String.valueOf(videoListController.getCount()).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableText.setSpan(bold, 0, String.valueOf(videoListController.getCount()).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // This can run from a checking thread through onVideoFound, so the view changes are posted
        // to the main looper. While fullscreen only the text changes; otherwise the HUD is shown
        // when the count is above zero and hidden at zero.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                videosFoundText.setText(spannableText);
                if (!fullscreen)
                    videosFoundHud.setVisibility(videoListController.getCount() > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Because the instance is retained, this runs only when the fragment is really destroyed, not
     * on rotation, so the shared WebView is released only here.
     */
    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Reinflates only when there is no view yet or the orientation changed, carrying over the old
     * root's visibility. With a WebView already alive, the new layout's own WebView is removed,
     * the retained one is detached from its old parent and added to the new root, and the HUD and
     * list window are brought to the front because addView placed the WebView above them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getArguments() != null)
            link = getArguments().getString("key_link");

        if (rootView == null || getResources().getConfiguration().orientation != orientation) {

            // 0 is View.VISIBLE, so the first inflation is visible.
            int visibility = 0;
            if (rootView != null)
                visibility = rootView.getVisibility();

            rootView = inflater.inflate(R.layout.browser, container, false);
            rootView.setVisibility(visibility);

            if (webView == null) {
                webView = rootView.findViewById(R.id.webView);
            } else {
                // Reuse the existing WebView in the newly inflated layout
                View wv = rootView.findViewById(R.id.webView);
                ((ViewGroup) rootView).removeView(wv);
                ((ViewGroup) webView.getParent()).removeView(webView);
                ((ViewGroup) rootView).addView(webView);
                ((ViewGroup) rootView).bringChildToFront(rootView.findViewById(R.id.videosFoundHUD));
                ((ViewGroup) rootView).bringChildToFront(rootView.findViewById(R.id.foundVideosWindow));
            }

            browserProgressBar = rootView.findViewById(R.id.browserProgressBar);

            initVideosFoundHud();
            initFoundVideosWindow();
            updateVideosFoundText();

            if (getResources().getConfiguration().orientation != orientation)
                orientation = getResources().getConfiguration().orientation;
        }

        final View nonVideoLayout = rootView.findViewById(R.id.nonVideoLayout);
        final ViewGroup videoLayout = rootView.findViewById(R.id.videoLayout);
        // Back presses in HomeScreenActivity are routed to onBackRequested.
        getHomeActivity().registerBackListener(this);
        // Rebuilt on every call so it points at the current layout's video containers;
        // onViewCreated installs it on the WebView. The empty onProgressChanged discards progress
        // updates.
        videoChromeClient = new VideoChromeClient(nonVideoLayout, videoLayout, webView) {
            @Override
            public void onProgressChanged(WebView view, int progress) {

            }
        };
        videoChromeClient.setFullscreenListener(new VideoChromeClient.FullscreenListener() {
            @Override
            public void onFullscreenChanged(boolean fullscreenMode) {
                // Entering fullscreen hides the HUD and marks fullscreen before the window
                // changes, so later updateVideosFoundText calls leave the HUD hidden.
                if (fullscreenMode) {
                    videosFoundHud.setVisibility(View.GONE);
                    // When link contains this substring, the fragment in R.id.home_content is cast
                    // to VizerFragment, so in this case that container must hold one, and its
                    // bottom navigation is hidden for playback.
                    if (link != null && link.contains("vizer")) {
                        VizerFragment vf = null;
                        FragmentManager fragmentManager = getFragmentManager();
                        if (fragmentManager != null)
                            vf = (VizerFragment) fragmentManager.findFragmentById(R.id.home_content);
                        if (vf != null)
                            vf.hideBottomNavigation();
                    }
                    fullscreen = true;
                    if (getHomeActivity().getSupportActionBar() != null)
                        getHomeActivity().getSupportActionBar().hide();
                    // FLAG_FULLSCREEN hides the status bar, FLAG_KEEP_SCREEN_ON keeps the display
                    // on during playback, and low-profile mode dims the navigation bar.
                    WindowManager.LayoutParams lp = getHomeActivity().getWindow().getAttributes();
                    lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getHomeActivity().getWindow().setAttributes(lp);
                    getHomeActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                } else {
                    // On leaving fullscreen, the HUD comes back only if videos were found.
                    if (videoListController.getCount() > 0)
                        videosFoundHud.setVisibility(View.VISIBLE);
                    else
                        videosFoundHud.setVisibility(View.GONE);
                    if (link != null && link.contains("vizer")) {
                        VizerFragment vf = null;
                        FragmentManager fragmentManager = getFragmentManager();
                        if (fragmentManager != null)
                            vf = (VizerFragment) fragmentManager.findFragmentById(R.id.home_content);
                        if (vf != null)
                            vf.showBottomNavigation();
                    }
                    fullscreen = false;
                    if (getHomeActivity().getSupportActionBar() != null)
                        getHomeActivity().getSupportActionBar().show();
                    WindowManager.LayoutParams lp = getHomeActivity().getWindow().getAttributes();
                    // The AND with the inverted flag clears just these two bits and leaves the
                    // window's other flags as they were.
                    lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    lp.flags &= (~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    getHomeActivity().getWindow().setAttributes(lp);
                    getHomeActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        });

        return rootView;
    }

    /**
     * Runs after every onCreateView, so after a rotation the retained WebView is configured again
     * and loads the start URL again. It needs videoChromeClient from onCreateView, and both
     * clients are set before loadUrl so the first load already reaches onPageStarted and
     * onLoadResource. The cache and database paths sit under the app's files directory, and local
     * file access is turned off.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(getHomeActivity().getApplicationContext().getFilesDir().getAbsolutePath() + "/cache");
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath(getHomeActivity().getApplicationContext().getFilesDir().getAbsolutePath() + "/databases");
        // On API 17 and later, media may autoplay without a user gesture.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // On API 21 and later, HTTP subresources are blocked on HTTPS pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webView.setWebChromeClient(videoChromeClient);
        webView.setWebViewClient(new BrowserWebViewClient());

        // Only links containing this substring get a custom user agent; all other pages use the
        // default one.
        if (link != null && link.contains("futebolonline1"))
            webView.getSettings().setUserAgentString(" Mozilla/5.0 (Linux; Android 5.0; SM-G900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Mobile Safari/537.36");

        // The page URL wins over link, matching the mode onLoadResource picks.
        if (pageUrl != null)
            webView.loadUrl(pageUrl);
        else
            webView.loadUrl(link);
    }

    /**
     * The process-wide default HTTPS socket factory captured in onCreate; every check writes it
     * back as the default, so any default changed during a check is replaced by this one.
     */
    private SSLSocketFactory sslSocketFactory;

    /**
     * The page-mode thread calls the callback without a null check, so it must be set before a
     * page-mode load can find a match.
     */
    public void setVideoUrlCallback(VideoUrlCallback videoUrlCallback) {
        this.videoUrlCallback = videoUrlCallback;
    }

    private VideoUrlCallback videoUrlCallback;

    /**
     * The "size" argument, 0 when absent (getLong's default); page mode reports a URL only when
     * its content-length equals this exactly.
     */
    private long expectedSize;


    /**
     * Full-sensor orientation lets the device rotate, which leads to the reinflation path in
     * onCreateView; setRetainInstance keeps the fields, WebView and list controller through it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getHomeActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        setRetainInstance(true);

        if (getArguments() != null) {
            expectedSize = getArguments().getLong("size");
            pageUrl = getArguments().getString("page");
        }
    }

    /**
     * Called on the background thread that did the check, not on the main thread.
     */
    public interface VideoUrlCallback {
        void onVideoUrlFound(String foundLink);
    }

    /**
     * Back presses act in order: they close the list window if it is open, then go back in the
     * WebView's history, and only with no history left ask to exit. "Sim" finishes the activity
     * and "Não" only dismisses the dialog, which is not shown once the activity is finishing.
     */
    @Override
    public void onBackRequested() {
        if (foundVideosWindow.getVisibility() == View.VISIBLE) {
            foundVideosWindow.setVisibility(View.GONE);
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getHomeActivity());
            builder.setTitle("SAIR DO APP?");
            builder.setMessage("Você tem certeza que deseja sair do aplicativo?");
            builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    getHomeActivity().finish();
                }
            });
            builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            Dialog dialog = builder.create();
            if (!getHomeActivity().isFinishing())
                dialog.show();
        }
    }

    /**
     * Queue downloads the selected entries and then removes them, so queued videos leave the list;
     * delete only removes them. Both refresh the HUD count.
     */
    @Override
    public void onClick(View view) {
        if (view == videosFoundHud) {
            foundVideosWindow.setVisibility(View.VISIBLE);
        } else if (view == queueButton) {
            videoListController.downloadSelected();
            videoListController.removeSelected();
            updateVideosFoundText();
        } else if (view == deleteButton) {
            videoListController.removeSelected();
            updateVideosFoundText();
        } else if (view == closeButton) {
            foundVideosWindow.setVisibility(View.GONE);
        }
    }

    /**
     * Drags the HUD by raw-coordinate deltas. For example, a touch down at x=100 and a move to 130
     * gives dX=30 and shifts the HUD 30 px right; if its right edge then reaches the screen width,
     * or its left edge is at or below 0, the shift is undone, which keeps the HUD inside the
     * display on each axis. It returns true for any view, so every event is consumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view == videosFoundHud) {
            gestureDetector.onTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    moved = true;
                    float dX = event.getRawX() - lastTouchX;
                    videosFoundHud.setX(videosFoundHud.getX() + dX);
                    lastTouchX = event.getRawX();
                    float dY = event.getRawY() - lastTouchY;
                    videosFoundHud.setY(videosFoundHud.getY() + dY);
                    lastTouchY = event.getRawY();
                    float xResolution = getResources().getDisplayMetrics().widthPixels;
                    float yResolution = getResources().getDisplayMetrics().heightPixels;
                    if ((videosFoundHud.getX() + videosFoundHud.getWidth()) >= xResolution || videosFoundHud.getX() <= 0)
                        videosFoundHud.setX(videosFoundHud.getX() - dX);
                    if ((videosFoundHud.getY() + videosFoundHud.getHeight()) >= yResolution || videosFoundHud.getY() <= 0)
                        videosFoundHud.setY(videosFoundHud.getY() - dY);
                    break;
                case MotionEvent.ACTION_UP:
                    if (!moved)
                        view.performClick();
                    moved = false;
                    break;
            }
        }
        return true;
    }

    /**
     * Drives the page's life cycle: it hides the page while it loads, injects element-hiding
     * scripts, starts a check thread per loaded resource and ends the activity on load errors.
     */
    private class BrowserWebViewClient extends WebViewClient {
        /**
         * Called on the UI thread for every resource the page loads, and it starts a new thread
         * for each one. In page mode the thread matches sizes; otherwise it is a
         * ResourceCheckTask, except for the one site substring, which gets no check at all.
         */
        @Override
        public void onLoadResource(final WebView view, final String url) {
            // On API 21 and later, for pages whose URL contains this substring, the hiding script
            // runs again on every resource load.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && view != null && view.getUrl() != null && view.getUrl().contains("vizer")) {
                hideHeaderAndFooter(view);
            }

            Thread thread;

            if (pageUrl != null) {
                thread = new Thread() {
                    @Override
                    public void run() {
                        // Only the lower-cased copy is filtered; for example ".../Clip.MP4"
                        // matches "mp4", while the original url is what gets opened.
                        String foundLink = url.toLowerCase();

                        if (foundLink.contains("mp4") || foundLink.contains("video")) {

                            Log.i("netcineTest", "retreiving headers from " + url);
                            URLConnection urlConnection = null;
                            try {
                                // openConnection sends no request; the first getHeaderField below
                                // is what performs it.
                                urlConnection = new URL(url).openConnection();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            if (urlConnection != null) {
                                String contentType = urlConnection.getHeaderField("content-type");
                                if (contentType != null) {
                                    contentType = contentType.toLowerCase();
                                    // A Location header, when present, is used as the link;
                                    // otherwise the connection's URL after any followed redirects
                                    // is used.
                                    if (urlConnection.getHeaderField("Location") != null)
                                        foundLink = urlConnection.getHeaderField("Location");
                                    else
                                        foundLink = urlConnection.getURL().toString();
                                    try {
                                        if (contentType.contains("video")) {
                                            // For these hosts, everything from the last "&range"
                                            // is cut off and a new connection is made; for example
                                            // "...&itag=18&range=0-999" becomes "...&itag=18", and
                                            // content-length is then read from the shortened URL.
                                            // An index of 0 or -1 leaves the link unchanged.
                                            if (new URL(pageUrl).getHost().contains("youtube.com") || new URL(foundLink).getHost().contains("googlevideo.com")) {
                                                int indexOfRange = foundLink.lastIndexOf("&range");
                                                if (indexOfRange > 0)
                                                    foundLink = foundLink.substring(0, indexOfRange);
                                                if (urlConnection instanceof HttpURLConnection) ((HttpURLConnection) urlConnection).disconnect();
                                                urlConnection = new URL(foundLink).openConnection();
                                                urlConnection.connect();
                                            }
                                            String contentLength = urlConnection.getHeaderField("content-length");
                                            if (contentLength != null && Long.parseLong(contentLength) == expectedSize) {
                                                Log.i("netcineTest", "video with same size found");
                                                // Reported from this background thread; the dialog
                                                // is then built on the UI thread, cannot be
                                                // dismissed by tapping outside, and its OK button
                                                // removes this fragment.
                                                videoUrlCallback.onVideoUrlFound(foundLink);
                                                getHomeActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(getHomeActivity());
                                                        builder.setMessage("O link foi atualizado e o conteúdo está sendo baixado agora");
                                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface aDialog, int id) {
                                                                if (getFragmentManager() != null) {
                                                                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                                                    fragmentTransaction.remove(BrowserFragment.this);
                                                                    fragmentTransaction.commit();
                                                                }
                                                            }
                                                        });
                                                        builder.setCancelable(false);
                                                        Dialog dialog = builder.create();
                                                        dialog.show();
                                                    }
                                                });
                                            }
                                        } else {
                                            Log.i("netcineTest", "not a video");
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                } else
                                    Log.i("netcineTest", "no content type");
                            } else
                                Log.i("netcineTest", "no connection");
                            // Every path through the check ends here: the connection is dropped
                            // and the default socket factory from onCreate is put back.
                            if (urlConnection instanceof HttpURLConnection) ((HttpURLConnection) urlConnection).disconnect();
                            // Restore the socket factory saved in onCreate()
                            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
                        }
                    }
                };
            } else {
                // Referer and title are read here because WebView methods must be called on the UI
                // thread, and the task only gets copies.
                if (view != null && link != null && !link.contains("futebolonline1")) {
                    final String referer = view.getUrl();
                    final String title = view.getTitle();
                    thread = new ResourceCheckTask(getHomeActivity(), url, referer, title) {
                        @Override
                        public void onStartChecking() {
                            // Shows the spinner when a check starts, unless the activity is
                            // finishing.
                            if (!getHomeActivity().isFinishing())
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (findingVideosProgress.getVisibility() == View.GONE)
                                            findingVideosProgress.setVisibility(View.VISIBLE);
                                    }
                                });
                        }

                        @Override
                        public void onVideoFound(String size, String type, String link, String name, String page, boolean chunked, String website) {
                            // Only videos whose trimmed size is above this threshold are listed;
                            // for example " 60000000 " parses to 60000000 and is added, and the
                            // label is then updated.
                            if (Long.parseLong(size.trim()) > 52428000L) {
                                videoListController.addVideo(size, type, link, name, page, chunked, website);
                                updateVideosFoundText();
                            }
                        }

                        @Override
                        public void onFinishedChecking(boolean finished) {
                            // Puts the saved default socket factory back; the spinner is hidden
                            // only when the task reports finished as true.
                            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
                            if (finished)
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        findingVideosProgress.setVisibility(View.GONE);
                                    }
                                });
                        }
                    };
                } else {
                    // No thread is created for that site or when view or link is null, so nothing
                    // below runs.
                    return;
                }
            }

            thread.start();
        }

        /**
         * Injects the hiding script chosen from pageUrl, or from link when pageUrl is null. It
         * then shows the WebView again, hidden since onPageStarted, with a slide-up animation
         * unless the activity is finishing, and hides the progress bar.
         */
        @Override
        public void onPageFinished(final WebView view, String url) {
            if (view != null)
                hideSiteElements(view, pageUrl != null ? pageUrl : link);

            if (!getHomeActivity().isFinishing()) {
                Animation animation = AnimationUtils.loadAnimation(getHomeActivity(), R.anim.slide_up);
                webView.setVisibility(View.VISIBLE);
                if (animation != null)
                    webView.startAnimation(animation);
            } else {
                webView.setVisibility(View.VISIBLE);
            }

            browserProgressBar.setVisibility(View.GONE);
        }

        /**
         * The page stays hidden behind the progress bar until onPageFinished, so it is never shown
         * before its elements are hidden.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            webView.setVisibility(View.GONE);
            browserProgressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Picks a script by URL substring. Each script hides elements by id or class, and the
         * fallback removes the first footer and header. A lookup that finds nothing throws inside
         * the script, so the statements after it do not run on such pages.
         */
        void hideSiteElements(WebView view, String url) {
            if (url != null && url.contains("futebolonline1"))
                view.loadUrl("javascript:(function() { " +
                        "document.getElementsByClassName('navbar navbar-default')[0].style.display='none'; " +
                        "document.getElementById('modalCurtidas').style.display='none'; " +
                        "document.getElementsByClassName('modal-backdrop fade in')[0].style.display='none'; " +
                        "})()");
            else if (url != null && url.contains("overflix"))
                view.loadUrl("javascript:(function() { " +
                        "document.getElementById('ipsLayout_footer').style.display='none'; " +
                        "document.getElementsByClassName('sideBarWrap')[0].style.display='none'; " +
                        "document.getElementById('ipsLayout_header').style.display='none'; " +
                        "document.getElementsByClassName('elSite_wrapper')[0].style.display='none'; " +
                        "document.getElementsByClassName('frasetitulo')[0].style.display='none'; " +
                        "})()");
            else if (url != null && url.contains("mmfilmes"))
                view.loadUrl("javascript:(function() { " +
                        "document.getElementById('header-geral-top').style.display='none'; " +
                        "document.getElementById('con_d').style.display='none'; " +
                        "document.getElementById('footer').style.display='none'; " +
                        "document.getElementsByClassName('img-capa-filme-defauld')[0].style.display='none'; " +
                        "})()");
            else
                view.loadUrl("javascript:(function() { " +
                        "var head = document.getElementsByTagName('footer')[0];" +
                        "head.parentNode.removeChild(head);" +
                        "var head = document.getElementsByTagName('header')[0];" +
                        "head.parentNode.removeChild(head);" +
                        "document.getElementsByClassName('homeLauncher')[0].style.display='none'; " +
                        "document.getElementsByClassName('homeDummyBar')[0].style.display='none'; " +
                        "document.getElementsByClassName('centerMenu')[0].style.display='none'; " +
                        "document.getElementsByClassName('openTopBar')[0].style.display='none'; " +
                        "})()");
        }

        /**
         * Any error reported here hides the page and finishes the whole activity; the toast is
         * skipped only on API 25.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            webView.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1)
                Toast.makeText(getHomeActivity(), "Ocorreu um erro!!!", Toast.LENGTH_SHORT).show();
            getHomeActivity().finish();
        }

        /**
         * Cancels the load on an SSL error only when link contains this substring.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (link != null && link.contains("futebolonline1"))
                handler.cancel();
        }

        /**
         * Leaves HTTP error responses to the default handling.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        /**
         * The default returns false, so the WebView loads every navigation itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }


        /**
         * The same script as hideSiteElements' fallback, used for pages matched by the substring
         * check in onLoadResource.
         */
        private void hideHeaderAndFooter(WebView view) {
            view.loadUrl("javascript:(function() { " +
                    "var head = document.getElementsByTagName('footer')[0];" +
                    "head.parentNode.removeChild(head);" +
                    "var head = document.getElementsByTagName('header')[0];" +
                    "head.parentNode.removeChild(head);" +
                    "document.getElementsByClassName('homeLauncher')[0].style.display='none'; " +
                    "document.getElementsByClassName('homeDummyBar')[0].style.display='none'; " +
                    "document.getElementsByClassName('centerMenu')[0].style.display='none'; " +
                    "document.getElementsByClassName('openTopBar')[0].style.display='none'; " +
                    "})()");
        }
    }
}
