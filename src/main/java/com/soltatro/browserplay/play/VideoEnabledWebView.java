/*
 * Plain WebView subclass with only the three standard constructors; its type is what
 * VideoChromeClient takes.
 */
package com.soltatro.browserplay.play;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the browsing screens, used from their layouts. Its full screen video is shown by
 * VideoChromeClient.
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    /**
     * The two-argument constructor is the one layout inflation calls for views declared in XML.
     */
    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
