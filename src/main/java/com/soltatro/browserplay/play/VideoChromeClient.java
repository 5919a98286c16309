/*
 * Pairs with a VideoEnabledWebView and two layouts supplied by the hosting screen. videoView
 * records the single full-screen view at a time, and only onShowCustomView and onHideCustomView
 * change it, so the two calls toggle between the layouts.
 */
package com.soltatro.browserplay.play;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's video full screen: the view the page hands over goes into videoLayout while
 * nonVideoLayout is hidden, and leaving full screen puts both back. The listener hears of each
 * change.
 */
public class VideoChromeClient extends WebChromeClient {

    public interface FullscreenListener {
        void onFullscreenChanged(boolean fullscreen);
    }

    private final View nonVideoLayout;
    private final ViewGroup videoLayout;
    private final VideoEnabledWebView webView;
    private FullscreenListener fullscreenListener;
    private View videoView;

    public VideoChromeClient(View nonVideoLayout, ViewGroup videoLayout, VideoEnabledWebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.webView = webView;
    }

    public void setFullscreenListener(FullscreenListener fullscreenListener) {
        this.fullscreenListener = fullscreenListener;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second request while a view is shown is refused by telling its callback the view is
        // hidden; the first view stays.
        if (videoView != null) {
            callback.onCustomViewHidden();
            return;
        }
        videoView = view;
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nonVideoLayout.setVisibility(View.INVISIBLE);
        videoLayout.setVisibility(View.VISIBLE);
        videoLayout.bringToFront();
        if (fullscreenListener != null)
            fullscreenListener.onFullscreenChanged(true);
    }

    @Override
    public void onHideCustomView() {
        // Ignores a hide when nothing is shown, so the listener never hears false twice in a row.
        if (videoView == null)
            return;
        videoLayout.setVisibility(View.GONE);
        videoLayout.removeView(videoView);
        nonVideoLayout.setVisibility(View.VISIBLE);
        videoView = null;
        // Returns focus to the WebView once its full-screen view is removed.
        webView.requestFocus();
        if (fullscreenListener != null)
            fullscreenListener.onFullscreenChanged(false);
    }
}
