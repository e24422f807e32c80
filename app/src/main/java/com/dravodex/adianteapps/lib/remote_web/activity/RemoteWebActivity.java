/*
 * Hosts a web module in a RemoteWebView and picks one of three presentations from the module type:
 * a visible browser with its own WebViewToolbar, or a transparent or polls browser that hides that
 * toolbar and relies on the action bar's back button. onPreCreateActivity chooses the browser type
 * and URL, onCreateActivity builds the views from that choice, and onPostCreateActivity loads the
 * URL on a fresh start, so they must run in that order. Lifecycle, back and activity-result events
 * are forwarded to the RemoteWebView, whose listener callbacks drive the action-bar spinner, the
 * title, external launches and error reporting.
 */
package com.dravodex.adianteapps.lib.remote_web.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.activity.AppModuleStartBaseActivity;
import com.dravodex.adianteapps.lib.core.helper.ActivityLauncherHelper;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.GoogleAnalyticsHelper;
import com.dravodex.adianteapps.lib.core.view.webview.Html5WebView;
import com.dravodex.adianteapps.lib.core.view.webview.RemoteWebView;
import com.dravodex.adianteapps.lib.core.view.webview.WebViewToolbar;
import com.dravodex.adianteapps.lib.remote_web.model.AppModuleRemoteWeb;

import java.util.Locale;

public class RemoteWebActivity extends AppModuleStartBaseActivity implements Html5WebView.Html5WebViewListener, RemoteWebView.RemoteWebViewListener, WebViewToolbar.WebViewToolbarListener {

    //==============================================================================================
    // INNER TYPES
    //==============================================================================================

    private enum BrowserType {
        /**
         * Shows the WebViewToolbar and is the type for every module type other than REMOTE_WEB and
         * POLLS.
         */
        VisibleBrowser,
        /**
         * Hides the toolbar and puts each loaded page's title into the action bar.
         */
        TransparentBrowser,
        /**
         * Hides the toolbar like the transparent browser but leaves the action-bar title alone,
         * and its URL carries a locale parameter.
         */
        PollsBrowser
    }

    //==============================================================================================
    // MEMBERS
    //==============================================================================================

    private AppModuleRemoteWeb appModuleRemoteWeb;
    private BrowserType browserType = BrowserType.VisibleBrowser;

    private RemoteWebView remoteWebView;
    /**
     * Only created for the visible browser and stays null for the other two types, hence the null
     * check on configuration changes.
     */
    private WebViewToolbar webViewToolbar;

    private String urlToLoad;

    //==============================================================================================
    // ACTIVITY LIFECYCLE
    //==============================================================================================

    @Override
    protected void onPreCreateActivity(Bundle savedInstanceState) {
        super.onPreCreateActivity(savedInstanceState);
        appModuleRemoteWeb = new AppModuleRemoteWeb(appModule);

        // Set up the correct browser type and the correct URL
        browserType = BrowserType.VisibleBrowser;
        // Every module type starts from the configured URL with the visible browser, and only
        // REMOTE_WEB and POLLS override that below. getUrl throws when the url parameter is
        // absent, so the activity cannot start without one.
        urlToLoad = appModuleRemoteWeb.getUrl();
        // Transparent browser
        if ("REMOTE_WEB".equals(appModuleRemoteWeb.getModuleType())) {
            browserType = BrowserType.TransparentBrowser;
        }
        // Polls
        else if ("POLLS".equals(appModuleRemoteWeb.getModuleType())) {
            // For example, a configured URL ending in /poll becomes /poll?locale= followed by the
            // configured language, while /poll?id=3 becomes /poll?id=3&locale= followed by it.
            browserType = BrowserType.PollsBrowser;
            // A configured URL that already has a query string gets the locale after "&".
            urlToLoad = appModuleRemoteWeb.getUrl() + (appModuleRemoteWeb.getUrl().contains("?") ? "&" : "?") + "locale=" + Configuration.getLanguage();
        }
        // Any other module type: no ads initially
        else {
            // Only this case clears the base-class flag initiallyShowAds; the transparent and
            // polls browsers keep its existing value.
            initiallyShowAds = false;
        }
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        // buildUi reads browserType, so it depends on onPreCreateActivity having set it already.
        buildUi();
    }

    @Override
    protected void onPostCreateActivity(Bundle savedInstanceState) {
        super.onPostCreateActivity(savedInstanceState);
        // On recreation the page comes back from the WebView state saved in onSaveInstanceState
        // and restored in onRestoreInstanceState, so loading urlToLoad here would discard that
        // history.
        if (savedInstanceState == null) {
            remoteWebView.loadUrl(urlToLoad);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if ((remoteWebView != null) && (remoteWebView.webView != null))
            remoteWebView.webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if ((remoteWebView != null) && (remoteWebView.webView != null) && (savedInstanceState != null))
            remoteWebView.webView.restoreState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (webViewToolbar != null) { webViewToolbar.setOrientationBasedHeight(); }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (remoteWebView != null) { remoteWebView.customPause(); }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (remoteWebView != null) { remoteWebView.customResume(); }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves full screen, then steps back through the page history, and only when
        // neither applies falls through to the default, which leaves the activity.
        if (remoteWebView != null) {
            if (remoteWebView.exitFullScreen()) {
                return;
            }
            if (remoteWebView.webView != null) {
                if (remoteWebView.webView.canGoBack()) {
                    remoteWebView.webView.goBack();
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result is forwarded whatever its request code, so the web view can complete
        // requests it started.
        if (remoteWebView != null) { remoteWebView.processOnActivityResult(requestCode, resultCode, intent); }
    }

    //==============================================================================================
    // LOGIC
    //==============================================================================================

    private void buildUi() {
        LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.toolbar_activity, null);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        appModuleBaseActivityMainContainer.addView(layout);
        RelativeLayout mainContainerLayout = (RelativeLayout) layout.findViewById(R.id.toolbar_activity_main_container);
        RelativeLayout toolbarContainerLayout = (RelativeLayout) layout.findViewById(R.id.toolbar_activity_toolbar_container);

        remoteWebView = new RemoteWebView(this, this, actionBarCoreActivityFullScreenContainer, this);
        mainContainerLayout.addView(remoteWebView);

        // Transparent browser (no Toolbar)
        if (browserType == BrowserType.TransparentBrowser || browserType == BrowserType.PollsBrowser) {
            // Without the toolbar this button is the on-screen way back; routing it through
            // onBackPressed gives it the same full-screen and history handling as the back key.
            actionBar.showBackButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
            toolbarContainerLayout.setVisibility(View.GONE); // Hide Toolbar
        }
        // Visible browser (with Toolbar)
        else {
            webViewToolbar = new WebViewToolbar(this, this);
            toolbarContainerLayout.addView(webViewToolbar);
            toolbarContainerLayout.setVisibility(View.VISIBLE); // Show Toolbar
        }

        applyTwitterBackgroundPatch();
    }

    private void applyTwitterBackgroundPatch() {
        // Twitter modules get a white background
        if (isTwitterModule()) {
            remoteWebView.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * A module counts as matching when optString, given a null fallback, finds an "input_data"
     * custom parameter; a missing key returns that null.
     */
    private boolean isTwitterModule() {
        // Twitter modules are recognised by an "input_data" custom parameter
        return (appModule.getCustomParameters().optString("input_data", null) != null);
    }

    //==============================================================================================
    // WEB_VIEW LISTENER
    //==============================================================================================

    @Override
    public void onPageUpdateStarted() {
        actionBar.showSpinningWheel(null);
    }

    @Override
    public void onPageLoaded(String pageTitle) {
        actionBar.hideSpinningWheel();
        // Polls and visible browsers never take the page title.
        if (browserType == BrowserType.TransparentBrowser) {
            actionBar.showTitle(pageTitle);
        }
    }

    @Override
    public void onPageError() {
        actionBar.hideSpinningWheel();
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Downloads are not handled in the WebView; the URL is handed to an external app instead.
        ActivityLauncherHelper.launchUrlOnExternalApp(this, url);
    }

    @Override
    public void onJavascriptError(String description) {
        // Locale.US keeps the number formatting fixed whatever the device locale; appCode 12 and
        // module 5 give "AppCode:12 > AppModuleId:5 > " followed by the description.
        String message = String.format(Locale.US, "AppCode:%d > AppModuleId:%d > %s", appCode, appModuleId, description);
        // The same message goes to two analytics accounts; each new Exception only supplies a
        // stack trace taken here.
        GoogleAnalyticsHelper.trackException(GoogleAnalyticsHelper.getDraftsGoogleAnalyticsAccountId(), message, new Exception(), false);
        GoogleAnalyticsHelper.trackException(GoogleAnalyticsHelper.getGoogleAnalyticsAccountId(), message, new Exception(), false);
    }

    @Override
    public void mustOpenUrl(String url) {
        ActivityLauncherHelper.launchExternalOrInternalUrl(this, appCode, appModuleId, url);
    }

    //==============================================================================================
    // TOOLBAR LISTENER
    //==============================================================================================

    @Override
    public void onBrowserBackButtonClicked() {
        if (remoteWebView == null) { return; }
        if (remoteWebView.webView == null) { return; }
        // With no history left this does nothing, unlike the back key, which would close the
        // activity.
        if (remoteWebView.webView.canGoBack()) {
            remoteWebView.webView.goBack();
        }
    }

    @Override
    public void onOpenInBrowserButtonClicked() {
        if (remoteWebView == null) { return; }
        if (remoteWebView.webView == null) { return; }
        // Opens the page currently shown, which after navigation can differ from urlToLoad.
        ActivityLauncherHelper.launchUrlOnExternalApp(this, remoteWebView.webView.getUrl());
    }
}
