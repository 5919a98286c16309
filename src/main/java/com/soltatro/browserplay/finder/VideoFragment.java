/*
 * Page player hosted in PlayerActivity: it loads the "url" argument in a WebView with JavaScript
 * and DOM storage on, shows a progress bar while pages load, and lets VideoChromeClient move the
 * page's video into its own layout. The chrome client's listener switches the activity window into
 * full screen with the screen kept on, and leaving full screen restores it. Back presses arrive
 * through PlayerActivity's listener and walk the page history before closing the activity.
 */
package com.soltatro.browserplay.finder;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.soltatro.browserplay.PlayerActivity;
import com.soltatro.browserplay.PlayerHostFragment;
import com.soltatro.browserplay.R;
import com.soltatro.browserplay.play.VideoChromeClient;
import com.soltatro.browserplay.play.VideoEnabledWebView;

// Shows the page given as "url" in PlayerActivity, its video going full screen through VideoChromeClient
public class VideoFragment extends PlayerHostFragment implements PlayerActivity.PlayerBackListener {
    private VideoEnabledWebView webView;
    private ProgressBar progressBar;
    private VideoChromeClient chromeClient;
    private String url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        // Without arguments, url stays null and onViewCreated passes null to loadUrl.
        if (getArguments() != null) {
            url = getArguments().getString("url");
        }
        getPlayerActivity().registerPlayerBackListener(this);
        webView = view.findViewById(R.id.webViewVideo);
        progressBar = view.findViewById(R.id.videoProgressBar);
        View nonVideoLayout = view.findViewById(R.id.nonVideoLayoutVideo);
        ViewGroup videoLayout = view.findViewById(R.id.videoLayoutVideo);
        // Created together with its listener before onViewCreated hands it to the WebView, so the
        // first full-screen request already reaches the listener.
        chromeClient = new VideoChromeClient(nonVideoLayout, videoLayout, webView);
        chromeClient.setFullscreenListener(new VideoChromeClient.FullscreenListener() {
            @Override
            public void onFullscreenChanged(boolean fullscreen) {
                WindowManager.LayoutParams attrs = getPlayerActivity().getWindow().getAttributes();
                // Both flags go on and off together: full screen hides the status bar and keeps
                // the display awake while the video plays.
                if (fullscreen) {
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                } else {
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                }
                getPlayerActivity().getWindow().setAttributes(attrs);
                // Low profile dims the system bars rather than hiding them; leaving full screen
                // sets the plain visible state.
                getPlayerActivity().getWindow().getDecorView().setSystemUiVisibility(fullscreen ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE);
            }
        });
        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.setWebChromeClient(chromeClient);
        webView.loadUrl(url);
    }

    @Override
    public void onBackRequested() {
        // Walks back through pages opened inside the WebView; back closes PlayerActivity only once
        // the first page is reached.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            getPlayerActivity().finish();
        }
    }

    @Override
    public void onDestroy() {
        // Stopped and destroyed before super, so the WebView stops loading and releases its
        // resources along with the fragment.
        webView.stopLoading();
        webView.destroy();
        super.onDestroy();
    }
}
