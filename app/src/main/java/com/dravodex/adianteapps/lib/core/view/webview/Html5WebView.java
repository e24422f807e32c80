/*
 * Wraps a WebView in a RelativeLayout for HTML5 content, adding fullscreen video, JavaScript
 * console reporting, geolocation prompts and file uploads. The constructor builds the inner web
 * view, plus a hidden black fullscreen container when the caller supplies none. It then sets up
 * the web settings and a VideoEnabledWebChromeClient that is given both views. When the page asks
 * for a file, a chooser is started on the hosting activity and the page's callback is kept in one
 * of two fields. The host must pass its activity results to processOnActivityResult, which answers
 * that callback and clears it. customPause, customResume and exitFullScreen pass pause, resume and
 * back handling on to the web view and the chrome client.
 */
package com.dravodex.adianteapps.lib.core.view.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.Locale;
import java.util.Map;

public class Html5WebView extends RelativeLayout {

    /**
     * Tags the chooser launch; processOnActivityResult ignores results that carry any other
     * request code.
     */
    private static final int FILE_UPLOAD_REQUEST_CODE = 1234;

    /**
     * Single-Uri callback, set through the openFileChooser overloads.
     */
    protected ValueCallback<Uri> mFileUploadCallbackFirst;
    /**
     * Uri-array callback, set through onShowFileChooser; after each openFileInput call, at most
     * one of the two fields is non-null.
     */
    protected ValueCallback<Uri[]> mFileUploadCallbackSecond;

    /**
     * Maps the two platform forms of shouldOverrideUrlLoading and of onReceivedError onto one
     * adapted method each, so a subclass handles both forms in one place.
     */
    public static abstract class WebViewClient extends android.webkit.WebViewClient {

        public abstract boolean adaptedShouldOverrideUrlLoading(WebView webView, String originalUrl, WebResourceRequest request);

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // The older form has no request object, so null is passed for it.
            return adaptedShouldOverrideUrlLoading(webView, url, null);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            return shouldOverrideUrlLoadingAdapter(webView, request);
        }

        private boolean shouldOverrideUrlLoadingAdapter(WebView webView, WebResourceRequest request) {

            String url = null;
            // On API levels below 21, or without a request, the url stays null.
            if (request != null && Build.VERSION.SDK_INT >= 21) {
                url = request.getUrl().toString();
            }
            return this.adaptedShouldOverrideUrlLoading(webView, url, request);
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);

            // The older error form has no request or error object, so both are passed as null.
            adaptedOnReceivedError(webView, failingUrl, null, null);
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(webView, request, error);

            String url = null;
            if (request != null) {
                if (Build.VERSION.SDK_INT >= 21) {
                    // Errors for subresources are dropped; only main-frame failures reach
                    // adaptedOnReceivedError.
                    if (request.isForMainFrame() == false) {
                        return;
                    }
                    url = request.getUrl().toString();
                }

                if (url.contains("http://localhost")) {
                    // erros de recursos em localhost sao ignorados
                    return;
                }
            }

            adaptedOnReceivedError(webView, url, request, error);
        }

        /**
         * Does nothing by default; subclasses override it to react to load failures.
         */
        public void adaptedOnReceivedError(WebView webView, String originalUrl, WebResourceRequest request, WebResourceError error) {

        }

    }
    public interface Html5WebViewListener {

        /**
         * Caso javascript o console.log tente escrever algum error
         *
         * @param error
         */
        public abstract void onJavascriptError(String error);
    }

    /**
     * Required: the constructor rejects null, so onConsoleMessage calls it without a check.
     */
    private Html5WebViewListener html5WebViewListener;

    private ViewGroup fullScreenContainerView;
    /**
     * True exactly when the caller supplied a fullscreen holder.
     */
    private boolean forceActivityFullScreen = false;
    private VideoEnabledWebChromeClient webChromeClient;

    /**
     * Created by buildInnerWebView during construction.
     */
    public VideoEnabledWebView webView;

    /**
     * To be called by code, via Constructor
     *
     * @param context
     * @param html5WebViewListener
     */
    public Html5WebView(Context context, Html5WebViewListener html5WebViewListener) {
        this(context, html5WebViewListener, null);
    }

    /**
     * To be called with a custom ViewGroup
     *
     * @param context
     * @param html5WebViewListener
     * @param fullscreenHolderView ViewGroup onde o webView vai se acoplar em Modo FullScreen
     */
    public Html5WebView(Context context, Html5WebViewListener html5WebViewListener, ViewGroup fullscreenHolderView) {
        super(context);

        // The check runs before any view is built, so no partial layout is left behind.
        if (html5WebViewListener == null) {
            throw new RuntimeException("_html5WebViewListener CANNOT be null");
        }

        this.html5WebViewListener = html5WebViewListener;
        this.fullScreenContainerView = fullscreenHolderView;
        this.forceActivityFullScreen = fullscreenHolderView != null;

        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // buildUi must run first, because configureWebView reads webView and
        // fullScreenContainerView.
        buildUi();

        // Configure the webview
        configureWebView();

    }

    public void customPause() {
        try {
            if (webView != null) {
                // WebView.onPause is called through reflection; if that call throws, hiding the
                // custom fullscreen view is skipped as well.
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);

                if (webChromeClient != null) {
                    webChromeClient.onHideCustomView();
                }
            }
        } catch (Throwable t) {
            ; // errors are ignored
        }
    }

    public void customResume() {
        try {
            // Mirrors customPause but leaves the chrome client alone.
            Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(webView, (Object[]) null);
        } catch (Throwable t) {
            ; // errors are ignored
        }
    }

    /**
     * Returns what the chrome client's onBackPressed reports, or false before the client exists.
     */
    public boolean exitFullScreen() {
        if (webChromeClient != null) {
            return webChromeClient.onBackPressed();
        }
        return false;
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    private void configureWebView() {

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        // With built-in zoom on and the display controls off, pinch zoom works while the on-screen
        // zoom buttons stay hidden; that setter exists from API 11.
        if (Build.VERSION.SDK_INT >= 11)
            s.setDisplayZoomControls(false);
        // Password saving is turned off only below API 18.
        if (Build.VERSION.SDK_INT < 18)
            s.setSavePassword(false);
        s.setDomStorageEnabled(true);

        // support for geolocation
        s.setGeolocationEnabled(true);
        // Geolocation data is stored under the app's files directory.
        s.setGeolocationDatabasePath(getContext().getFilesDir().getPath());

        // support for file upload
        s.setAllowFileAccess(true);

        webChromeClient = new VideoEnabledWebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

                try {
                    if (consoleMessage != null) {
                        // Every console message, whatever its level, is formatted with its source
                        // and line, logged, and passed to the listener.
                        String error = String.format(Locale.US, "Html5WebView JS error:%s #### SourceFile:%s:(%d)", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
                        Log.e("AdianteApps", error);

                        html5WebViewListener.onJavascriptError(error);
                    }

                    // If formatting or the listener throws, the message is reported as handled by
                    // returning true.
                    return super.onConsoleMessage(consoleMessage);
                } catch (Throwable e) {
                    return true;
                }

            }

            // handling input[type="file"] requests for older Android versions
            public void openFileChooser(ValueCallback<Uri> uploadFile) {
                // These overloads carry no @Override; each one ends in openFileInput with the
                // single-Uri callback and multiple selection off.
                openFileChooser(uploadFile, null);
            }
            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
                openFileChooser(uploadFile, acceptType, null);
            }
            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                openFileInput(uploadFile, null, false);
            }

            // Handling input[type="file"] for Android 5
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (Build.VERSION.SDK_INT >= 21) {
                    // MODE_OPEN_MULTIPLE turns on multiple selection; returning true tells the web
                    // view that the callback will be answered later.
                    openFileInput(null, filePathCallback, fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                    return true;
                } else {
                    return false;
                }

            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                try {
                    // Both buttons and cancelling the dialog answer the callback, granting or
                    // refusing without retaining the choice (the third argument is false).
                    new AlertDialog.Builder(Html5WebView.this.getContext())
                            .setMessage(String.format(Locale.US, "%s wants to use your location.", origin))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.invoke(origin, true, false);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.invoke(origin, false, false);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    callback.invoke(origin, false, false);
                                }
                            })
                            .show();
                } catch (Throwable t) {
                    // If the dialog cannot be shown, the origin is refused so the page still gets
                    // an answer.
                    callback.invoke(origin, false, false);
                }
            }
        };

        // The chrome client receives both the normal web view and the container that holds
        // fullscreen video.
        webChromeClient.setNonVideoView(webView);
        webChromeClient.setVideoView(fullScreenContainerView);
        webChromeClient.setForceActivityFullScreen(forceActivityFullScreen);
        webChromeClient.setWebView(webView);

        webView.setWebChromeClient(webChromeClient);
    }

    protected void openFileInput(final ValueCallback<Uri> fileUploadCallbackFirst, final ValueCallback<Uri[]> fileUploadCallbackSecond, boolean allowMultiple) {
        try {
            // A callback still pending from an earlier chooser is answered with null before it is
            // replaced, so the earlier request is closed out.
            if (mFileUploadCallbackFirst != null) {
                mFileUploadCallbackFirst.onReceiveValue(null);
            }
            mFileUploadCallbackFirst = fileUploadCallbackFirst;

            if (mFileUploadCallbackSecond != null) {
                mFileUploadCallbackSecond.onReceiveValue(null);
            }
            mFileUploadCallbackSecond = fileUploadCallbackSecond;

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);

            i.addCategory(Intent.CATEGORY_OPENABLE);

            // EXTRA_ALLOW_MULTIPLE is added only from API 18.
            if (allowMultiple && Build.VERSION.SDK_INT >= 18) {
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            // Any MIME type is offered in the chooser.
            i.setType("*/*");

            // ((Activity) getContext()) --> Sempre deve ser uma activity
            ((Activity) getContext()).startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_UPLOAD_REQUEST_CODE);

        } catch (Throwable t) {
            // A failed launch only logs; the newly stored callback stays pending until a later
            // result or chooser request answers it.
            Log.e("AdianteApps", "Error showing options for file-upload", t);
        }
    }

    private void buildUi() {

        webView = buildInnerWebView();
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        this.addView(webView);

        // Without a holder from the caller, a hidden black container is added above the web view
        // to hold fullscreen video.
        if (this.fullScreenContainerView == null) {
            this.fullScreenContainerView = new RelativeLayout(getContext());

            this.fullScreenContainerView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            this.fullScreenContainerView.setVisibility(GONE);

            this.fullScreenContainerView.setBackgroundColor(Color.BLACK);

            this.addView(this.fullScreenContainerView);
        }
    }

    /* Metodo sobrescrevivel para fornecer uma implementacao customizada do webView */
    protected Html5CustomWebView buildInnerWebView() {
        // Subclasses can override this to supply their own web view; buildUi calls it from the
        // constructor, before any subclass fields are initialized.
        return new Html5CustomWebView(getContext());
    }

    protected class Html5CustomWebView extends VideoEnabledWebView {
        public Html5CustomWebView(Context context) {
            super(context);
            // The background is set again after construction, after state restore and after every
            // load overload.
            patchForTransparentBackground();
        }

        @Override
        public WebBackForwardList restoreState(Bundle inState) {
            WebBackForwardList backForwardList = super.restoreState(inState);
            patchForTransparentBackground();
            return backForwardList;
        }

        @Override
        public void loadData(String data, String mimeType, String encoding) {
            super.loadData(data, mimeType, encoding);
            patchForTransparentBackground();
        }

        @Override
        public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            patchForTransparentBackground();
        }

        @Override
        public void loadUrl(String url) {
            super.loadUrl(url);
            patchForTransparentBackground();
        }

        @Override
        public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
            super.loadUrl(url, additionalHttpHeaders);
            patchForTransparentBackground();
        }

        protected void patchForTransparentBackground() {
            // An alpha of 1 out of 255 gives an almost fully transparent white background.
            this.setBackgroundColor(Color.argb(1, 255, 255, 255));
        }
    }

    /**
     * Exactly one pending callback is answered and then cleared. Cancellation, an OK result
     * without data, or any result code other than OK, sends null.
     */
    public void processOnActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results with any other request code are left untouched, so the host can pass all of its
        // results here.
        if (requestCode == FILE_UPLOAD_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                // If both callbacks were pending, only the single-Uri one would be answered on
                // this path.
                if (mFileUploadCallbackFirst != null) {
                    mFileUploadCallbackFirst.onReceiveValue(intent.getData());
                    mFileUploadCallbackFirst = null;
                } else if (mFileUploadCallbackSecond != null) {
                    Uri[] uris = null;

                    try {
                        if (Build.VERSION.SDK_INT >= 16) {
                            // A multiple selection arrives as ClipData, read from API 16; for
                            // example, two picked files give a two-element array, while no
                            // ClipData plus a data string gives a one-element array.
                            if (intent.getClipData() != null) // checking if multiple files selected or not
                            {
                                final int numSelectedFiles = intent.getClipData().getItemCount();

                                uris = new Uri[numSelectedFiles];

                                for (int i = 0; i < numSelectedFiles; i++) {
                                    uris[i] = intent.getClipData().getItemAt(i).getUri();
                                }
                            }
                        }

                        if (uris == null && intent.getDataString() != null) {
                            uris = new Uri[]{Uri.parse(intent.getDataString())};
                        }
                    } catch (Throwable t) {
                        // uris keeps what was read before the error
                    }

                    // uris is null when neither ClipData nor a data string was present.
                    mFileUploadCallbackSecond.onReceiveValue(uris);
                    mFileUploadCallbackSecond = null;
                }

            } else {
                if (mFileUploadCallbackFirst != null) {
                    mFileUploadCallbackFirst.onReceiveValue(null);
                    mFileUploadCallbackFirst = null;
                } else if (mFileUploadCallbackSecond != null) {
                    mFileUploadCallbackSecond.onReceiveValue(null);
                    mFileUploadCallbackSecond = null;
                }
            }
        }
    }


}
