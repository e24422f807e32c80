package com.dravodex.adianteapps.lib.core.view.webview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;

/**
 * Shows a page's full-screen video (onShowCustomView) in the video view instead of the web view,
 * with the window full screen when forced; onHideCustomView and back undo it. Without a video
 * shown both do nothing.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    /**
     * All three views must be set before a page shows a video; onShowCustomView and
     * onHideCustomView use nonVideoView and videoView without null checks.
     */
    private View nonVideoView;
    private ViewGroup videoView;
    private boolean forceActivityFullScreen = false;
    private VideoEnabledWebView webView;

    /**
     * Non-null exactly while a video is shown, and the only test that onHideCustomView and
     * onBackPressed use.
     */
    private View customView;
    private CustomViewCallback customViewCallback;

    public VideoEnabledWebChromeClient() {
    }

    public void setNonVideoView(View nonVideoView) {
        this.nonVideoView = nonVideoView;
    }

    public void setVideoView(ViewGroup videoView) {
        this.videoView = videoView;
    }

    public void setForceActivityFullScreen(boolean forceActivityFullScreen) {
        this.forceActivityFullScreen = forceActivityFullScreen;
    }

    public void setWebView(VideoEnabledWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one video at a time: a second one is refused at once.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;

        // INVISIBLE rather than GONE keeps the page laid out at its size while the video covers
        // the screen.
        nonVideoView.setVisibility(View.INVISIBLE);
        videoView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoView.setVisibility(View.VISIBLE);
        setActivityFullScreen(true);
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        videoView.removeView(customView);
        videoView.setVisibility(View.GONE);
        nonVideoView.setVisibility(View.VISIBLE);
        setActivityFullScreen(false);

        // The fields are cleared before the callback runs, so a callback that shows a new video is
        // accepted instead of refused as a second one.
        CustomViewCallback callback = customViewCallback;
        customView = null;
        customViewCallback = null;
        callback.onCustomViewHidden();
    }

    /**
     * True when a full-screen video was shown and is now closed.
     */
    public boolean onBackPressed() {
        if (customView == null) {
            return false;
        }
        onHideCustomView();
        return true;
    }

    private void setActivityFullScreen(boolean fullScreen) {
        // webView is read only when full screen is forced; a non-Activity context leaves the
        // window flags unchanged.
        if (!forceActivityFullScreen || !(webView.getContext() instanceof Activity)) {
            return;
        }
        if (fullScreen) {
            ((Activity) webView.getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            ((Activity) webView.getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
