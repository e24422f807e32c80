package com.dravodex.adianteapps.lib.core.view.webview;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView under Html5WebView. Full-screen HTML5 video is shown by its
 * VideoEnabledWebChromeClient, which hides this view while the video plays.
 */
public class VideoEnabledWebView extends WebView {

    /**
     * With only this constructor, the view cannot be inflated from an XML layout.
     */
    public VideoEnabledWebView(Context context) {
        super(context);
    }
}
