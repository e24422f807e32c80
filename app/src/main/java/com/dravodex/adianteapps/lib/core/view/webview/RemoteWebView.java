/*
 * Shows remote web pages in a WebView and reports their life cycle to a RemoteWebViewListener:
 * load start, finish with the page title, errors, downloads and links to open elsewhere. A load
 * error, an HTTP auth request or a refused SSL error swaps the content for a themed local error
 * page and sets lastLoadWasError. The client's failingUrl and receivedAuthRequest fields keep
 * those failed loads from being reported as normal ones. The inner view reads lastLoadWasError to
 * step back past the error page and saves the flag with its state. Certificates the user accepts
 * are kept as fingerprints in shared preferences and are let through without asking later.
 */
package com.dravodex.adianteapps.lib.core.view.webview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Toast;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.ColorHelper;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.SharedPreferencesHelper;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class RemoteWebView extends Html5WebView {

    /**
     * The constructor refuses a null listener, so the client calls these methods without null
     * checks.
     */
    public static interface RemoteWebViewListener {
        void onPageUpdateStarted();
        void mustOpenUrl(String url);
        void onPageError();
        void onPageLoaded(String pageTitle);

        void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);
    }

    private RemoteWebViewListener remoteWebViewListener;
    /**
     * Set true by loadError and by restoreState, reset in onPageFinished when a page other than
     * the marker-titled one finishes, and read by the inner view's back navigation.
     */
    public boolean lastLoadWasError = false;

    private static final String RemoteWebView_COLORSET_PATH = "colorset";
    private static final String RemoteWebView_ACCEPTED_CERTIFICATES_SHARED_PREFERENCES_KEY = "remote_web_view.accepted_certificates";
    /**
     * Used as the error page's title so that onPageFinished can recognise that page through
     * view.getTitle(). A remote page with the same title would be taken for an error as well.
     */
    private static final String RemoteWebView_ERROR_PAGE_TITLE = "ERROR_TITLE";

    @SuppressLint("InlinedApi")
    public RemoteWebView(Context context, Html5WebView.Html5WebViewListener webViewListener, ViewGroup root, RemoteWebViewListener remoteWebViewListener) {
        super(context, webViewListener, root);

        if (remoteWebViewListener == null) {
            throw new RuntimeException("_remoteWebViewListener CANNOT be null");
        }
        this.remoteWebViewListener = remoteWebViewListener;

        this.configureWebView();
    }

    private void configureWebView() {
        // behaviours
        this.webView.setWebViewClient(new EmbeddedWebViewClient());
        // Downloads are only forwarded; this class does not fetch the file itself.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                remoteWebViewListener.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
            }
        });
    }

    // PUBLIC methods
    public void loadUrl(String url) {
        if (url == null) {
            return;
        }

        // PDFs are shown through the Google Docs viewer
        if (url.toLowerCase().endsWith("pdf")) {
            // Matches any URL whose lower-cased text ends in those letters, so URLs ending in
            // report.PDF and in ?type=pdf are both rewritten. The whole original URL is
            // percent-encoded into the url parameter.
            url = "http://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);
        }

        this.webView.loadUrl(url);
    }

    // PRIVATE methods
    private class EmbeddedWebViewClient extends Html5WebView.WebViewClient {
        private static final boolean _debug = false;

        /**
         * Holds the URL of the failed load between its error and its finish; while it is set, the
         * start and finish of that URL are not reported.
         */
        private String failingUrl = null;
        private boolean receivedAuthRequest = false;

        @Override
        public boolean adaptedShouldOverrideUrlLoading(WebView view, String url, WebResourceRequest request) {
            if (StringHelper.isNullOrEmpty(url)) {
                return false;
            }

            String lowerCaseUrl = url.toLowerCase().trim();

            // check if this is an HTTP url
            if (lowerCaseUrl.startsWith("http:") || lowerCaseUrl.startsWith("https:")) {
                // for HTTP urls, only some urls can be opened
                URL urlObject;
                try {
                    urlObject = new URL(url);
                } catch (MalformedURLException e) {
                    return false;
                }

                // Google Play Store Apps
                if (!"play.google.com".equals(urlObject.getHost()) || !"/store/apps/details".equals(urlObject.getPath())) {
                    return false;
                }
            }

            remoteWebViewListener.mustOpenUrl(url);

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // if loading a local file (probably localhost), don't notify
            if (url.contains("http://localhost")) {
                return;
            }

            // a new page: an earlier auth request no longer holds back its finish
            this.receivedAuthRequest = false;

            // if loading this url had failed, we won't be showing the loading screen: the view is already showing the error state
            if (this.failingUrl != null && failingUrl.equals(url)) {
                return;
            }

            remoteWebViewListener.onPageUpdateStarted();
        }

        /**
         * Runs its checks in a fixed order: the failing URL first, which clears failingUrl, then a
         * pending auth request. Only after both is lastLoadWasError reset and the page reported.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // if loading this url had failed, we won't be hiding the loading screen & resetting states: the view is already showing the error state.
            // The failed load ends here, so a later load of the same url is reported again.
            if (this.failingUrl != null && failingUrl.equals(url)) {
                this.failingUrl = null;
                return;
            }

            // if had already started auth, don't notify
            if (this.receivedAuthRequest) {
                return;
            }

            // reset error states
            lastLoadWasError = false;

            // detect load error despite the error treatment callbacks
            if (RemoteWebView_ERROR_PAGE_TITLE.equals(view.getTitle())) {
                // A page titled with the marker, such as the one loadError builds, is reported
                // with an empty title and leaves lastLoadWasError true.
                lastLoadWasError = true;

                remoteWebViewListener.onPageLoaded("");
            } else {
                remoteWebViewListener.onPageLoaded(view.getTitle());
            }
        }

        /**
         * Ignores errors that carry no URL. Otherwise it records the URL before loading the error
         * page, so the failed page's finish is not reported as a normal load.
         */
        @Override
        public void adaptedOnReceivedError(WebView view, String url, WebResourceRequest request, WebResourceError error) {
            if (StringHelper.isNullOrEmpty(url)) {
                return;
            }

            this.failingUrl = url;

            loadError();

            remoteWebViewListener.onPageError();
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);

            Toast.makeText(getContext(), R.string.mod_remote_web_webview_authentication_not_supported, Toast.LENGTH_SHORT).show();

            this.receivedAuthRequest = true;
            loadError();

            remoteWebViewListener.onPageError();
        }

        /**
         * An error without a certificate is cancelled, and a certificate whose fingerprint is
         * stored proceeds at once. Any other certificate waits on a dialog, with the handler left
         * open until the user answers. Continue stores the fingerprint before proceeding; Cancel
         * and dismissal both take the cancel path and show the error page.
         */
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
            if (error.getCertificate() == null) {
                cancelOnSslError(handler);
                return;
            }

            if (this.isSslCertificateAlreadyAccepted(error.getCertificate())) {
                this.proceedOnSslError(handler);
                return;
            }

            // confirm to user
            AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
            dialog.setTitle(getContext().getString(R.string.remote_webview_ssl_error_title));
            dialog.setMessage(getContext().getString(R.string.remote_webview_ssl_error_message));

            // continue button
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.remote_webview_ssl_error_continue), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    acceptSslCertificate(error.getCertificate());
                    proceedOnSslError(handler);
                }
            });

            // cancel button
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.remote_webview_ssl_error_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelOnSslError(handler);
                }
            });

            // cancel behaviour
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    cancelOnSslError(handler);
                }
            });

            dialog.show();
        }

        /**
         * The SHA-256 fingerprint of the whole certificate, as its names and dates alone can be
         * copied into another one; null when the certificate holds no X.509 data. saveState gives
         * the certificate's bytes on every Android version.
         */
        private String convertSslCertificateToString(SslCertificate certificate) {
            byte[] encoded = SslCertificate.saveState(certificate).getByteArray("x509-certificate");
            try {
                // NO_WRAP keeps the text on one line, so stored and new fingerprints compare as
                // equal strings. A 32-byte SHA-256 digest gives 44 characters.
                return encoded == null ? null : Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(encoded), Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException e) {
                return null;
            }
        }

        /**
         * With no stored list, nothing is accepted. A certificate without a fingerprint compares
         * as null, which acceptSslCertificate never stores, so the user is asked about it every
         * time.
         */
        private boolean isSslCertificateAlreadyAccepted(SslCertificate certificate) {
            List<String> acceptedCertificates = SharedPreferencesHelper.getStringArray(RemoteWebView_ACCEPTED_CERTIFICATES_SHARED_PREFERENCES_KEY, null);
            if (acceptedCertificates == null) {
                return false;
            }

            return acceptedCertificates.contains(this.convertSslCertificateToString(certificate));
        }

        private void acceptSslCertificate(SslCertificate certificate) {
            // A certificate without a fingerprint is let through this once, and not remembered
            String fingerprint = this.convertSslCertificateToString(certificate);
            if (fingerprint == null) {
                return;
            }

            // Reads the whole list, appends to it and writes it back, without checking whether the
            // fingerprint is already there.
            List<String> acceptedCertificates = SharedPreferencesHelper.getStringArray(RemoteWebView_ACCEPTED_CERTIFICATES_SHARED_PREFERENCES_KEY, null);
            if (acceptedCertificates == null) {
                acceptedCertificates = new ArrayList<String>();
            }

            acceptedCertificates.add(fingerprint);

            SharedPreferencesHelper.putStringArray(RemoteWebView_ACCEPTED_CERTIFICATES_SHARED_PREFERENCES_KEY, acceptedCertificates);
        }

        /**
         * Also used when the error carries no certificate, so every refusal both cancels the
         * request and tells the listener of an error.
         */
        private void cancelOnSslError(SslErrorHandler handler) {
            handler.cancel();
            RemoteWebView.this.loadError();
            RemoteWebView.this.remoteWebViewListener.onPageError();
        }

        private void proceedOnSslError(SslErrorHandler handler) {
            handler.proceed();
        }
    }

    /**
     * Uses lastLoadWasError to skip the error page in history and carries that flag across saved
     * state.
     */
    private class RemoteInnerWebView extends Html5WebView.Html5CustomWebView {

        public RemoteInnerWebView(Context context) {
            super(context);
        }

        /**
         * While the flag holds, it checks two steps back instead of one, for example from entry 3
         * to entry 1. goBack takes the same step, so the two always agree.
         */
        @Override
        public boolean canGoBack() {
            // skip the error page in the history
            if (lastLoadWasError) {
                return this.canGoBackOrForward(-2);
            } else {
                return this.canGoBackOrForward(-1);
            }
        }

        @Override
        public void goBack() {
            if (lastLoadWasError) {
                this.goBackOrForward(-2);
            } else {
                this.goBackOrForward(-1);
            }
        }

        /**
         * Stores the flag in the same bundle as the history, under the key that restoreState
         * reads.
         */
        @Override
        public WebBackForwardList saveState(Bundle outState) {
            WebBackForwardList historyList = super.saveState(outState);

            outState.putBoolean("last_load_was_error", RemoteWebView.this.lastLoadWasError);

            return historyList;
        }

        /**
         * An absent key reads as false. When the flag is true, loadError loads the error page
         * again.
         */
        @SuppressLint("InlinedApi")
        @Override
        public WebBackForwardList restoreState(Bundle inState) {
            WebBackForwardList historyList = super.restoreState(inState);

            RemoteWebView.this.lastLoadWasError = inState.getBoolean("last_load_was_error");
            if (RemoteWebView.this.lastLoadWasError) {
                RemoteWebView.this.loadError();
            }

            return historyList;
        }
    }

    private void loadError() {
        String colorsetPath = RemoteWebView_COLORSET_PATH;

        String titleColor = ColorHelper.to6HexString(DynamicTheme.getColor(colorsetPath, ".title.normal_color", Color.BLACK));
        String titleFontFamily = DynamicTheme.getFontFamily(colorsetPath, ".title.font", "Helvetica");

        String html = String.format("<html><head><title>%s</title>%s %s</head><body>%s %s</body></html>",
                RemoteWebView_ERROR_PAGE_TITLE,
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" />",
                String.format("<style type='text/css'>%s</style>",
                        String.format("body {color:#%s; font-family:%s; text-align:center;} h1 {color:#%s; font-family:%s;}",
                                ColorHelper.to6HexString(DynamicTheme.getColor(colorsetPath, ".text.normal_color", Color.GRAY)),
                                DynamicTheme.getFontFamily(colorsetPath, ".text.font", "Helvetica"),
                                titleColor, titleFontFamily)),
                String.format("<h1>%s</h1>", Configuration.getString(R.string.mod_remote_web_error_title)),
                String.format("<div>%s</div>", Configuration.getString(R.string.mod_remote_web_error_message)));
        this.webView.loadDataWithBaseURL("http://localhost", html, "text/html", "UTF-8", null);

        // mark error state
        lastLoadWasError = true;
    }

    /**
     * Returns RemoteInnerWebView so the back navigation and state handling above apply to the view
     * this class drives.
     */
    @Override
    protected Html5CustomWebView buildInnerWebView() {
        return new RemoteInnerWebView(this.getContext());
    }
}
