/*
 * Runs a module screen whose body is a LocalWebView filled from contents held by the shared
 * HtmlStorageManager instance. Creation runs in three stages: the module model is built first, the
 * web view is added in onCreateActivity, and only then does onPostCreateActivity register as
 * listener, start a content update and load whatever contents are already stored. Update callbacks
 * toggle the action bar spinner and reload the view when new contents arrive. Lifecycle, back and
 * activity-result events are forwarded to the web view, and its URL and JavaScript error callbacks
 * go to the launcher and analytics helpers.
 */
package com.dravodex.adianteapps.lib.html.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.activity.AppModuleStartBaseActivity;
import com.dravodex.adianteapps.lib.core.helper.ActivityLauncherHelper;
import com.dravodex.adianteapps.lib.core.helper.GoogleAnalyticsHelper;
import com.dravodex.adianteapps.lib.core.view.webview.Html5WebView;
import com.dravodex.adianteapps.lib.core.view.webview.LocalWebView;
import com.dravodex.adianteapps.lib.html.model.AppModuleHtml;
import com.dravodex.adianteapps.lib.html.model.HtmlContents;
import com.dravodex.adianteapps.lib.html.storagemanager.HtmlStorageManager;

import java.util.Locale;

/**
 * Shows the HTML contents of a module in a local web view, keeping them updated
 * through the HtmlStorageManager.
 */

public class HtmlActivity extends AppModuleStartBaseActivity implements HtmlStorageManager.HtmlStorageManagerListener, Html5WebView.Html5WebViewListener, LocalWebView.LocalWebViewListener {

    private HtmlStorageManager htmlStorageManager;
    private AppModuleHtml appModuleHtml;
    private LocalWebView localWebView;

    @Override
    protected void onPreCreateActivity(Bundle bundle) {
        super.onPreCreateActivity(bundle);
        // Built here, before onCreateActivity, so its service URLs are ready when
        // onPostCreateActivity starts the update.
        appModuleHtml = new AppModuleHtml(appModule);
    }

    @Override
    protected void onCreateActivity(Bundle bundle) {
        super.onCreateActivity(bundle);
        buildUi();
    }

    @Override
    protected void onPostCreateActivity(Bundle bundle) {
        super.onPostCreateActivity(bundle);
        htmlStorageManager = HtmlStorageManager.getInstance();
        // Registering before startUpdateContents means the activity is already listening when that
        // update's callbacks fire.
        htmlStorageManager.registerListener(this);
        // A download already running for this module began before registration, so its start
        // callback is replayed here to show the spinner.
        if (htmlStorageManager.areContentsDownloading(appModuleId)) {
            onContentsUpdateStarted(appModuleId);
        }
        htmlStorageManager.startUpdateContents(appModuleId, appModuleHtml.getVersionServiceUrl(), appModuleHtml.getDataServiceUrl());
        // Shows the stored contents right away without waiting for the update;
        // onContentsUpdateFinished loads them again once new ones arrive.
        loadHtmlContents();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (localWebView != null) {
            localWebView.customPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (localWebView != null) {
            localWebView.customResume();
        }
    }

    @Override
    protected void onDestroy() {
        // Null when onPostCreateActivity never ran, in which case no listener was registered.
        if (htmlStorageManager != null) {
            htmlStorageManager.unregisterListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Back first leaves the web view's full screen mode, if it is active.
     */
    @Override
    public void onBackPressed() {
        if (localWebView != null && localWebView.exitFullScreen()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (localWebView != null) {
            localWebView.processOnActivityResult(requestCode, resultCode, data);
        }
    }

    private void buildUi() {
        localWebView = new LocalWebView(this, this, actionBarCoreActivityFullScreenContainer);
        appModuleBaseActivityMainContainer.addView(localWebView);
    }

    private void loadHtmlContents() {
        HtmlContents htmlContents = htmlStorageManager.getContents(appModuleId);
        if (htmlContents != null) {
            // "HTML" modules hold only the body; other types hold a full document
            if ("HTML".equals(appModule.getModuleType())) {
                localWebView.loadJustBodyContents(htmlContents.getContents());
            } else {
                localWebView.loadFullHtmlContents(htmlContents.getContents());
            }
        } else {
            // With nothing stored yet, an empty document is loaded, so the view stays blank until
            // an update finishes.
            localWebView.loadFullHtmlContents("");
        }
    }

    // HtmlStorageManager interface

    @Override
    public void onContentsUpdateStarted(int moduleId) {
        // The storage manager is shared and reports updates by module id, so callbacks for other
        // modules are ignored; the two callbacks below do the same.
        if (moduleId != appModuleId) {
            return;
        }

        actionBar.showSpinningWheel(null);
    }

    @Override
    public void onContentsUpdateFinished(int moduleId) {
        if (moduleId != appModuleId) {
            return;
        }

        actionBar.hideSpinningWheel();

        loadHtmlContents();
    }

    @Override
    public void onContentsUpdateError(int moduleId) {
        if (moduleId != appModuleId) {
            return;
        }

        actionBar.hideSpinningWheel();

        // The toast appears only when nothing has been downloaded for this module; otherwise the
        // stored contents stay on screen with no error message.
        if (htmlStorageManager != null && !htmlStorageManager.hasDataDownloaded(moduleId)) {
            Toast.makeText(this, R.string.generic_network_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onJavascriptError(String errorMessage) {
        // Locale.US keeps the %d numbers in ASCII digits whatever the device locale; app 12,
        // module 5 and message "x" give "AppCode:12 > AppModuleId:5 > x".
        String fullErrorMessage = String.format(Locale.US, "AppCode:%d > AppModuleId:%d > %s", appCode, appModuleId, errorMessage);
        // The same message goes to two analytics accounts; the fresh Exception carries a stack
        // trace from this callback, not from the JavaScript.
        GoogleAnalyticsHelper.trackException(GoogleAnalyticsHelper.getDraftsGoogleAnalyticsAccountId(), fullErrorMessage, new Exception(), false);
        GoogleAnalyticsHelper.trackException(GoogleAnalyticsHelper.getGoogleAnalyticsAccountId(), fullErrorMessage, new Exception(), false);
    }

    @Override
    public void mustOpenUrl(String url) {
        // Every URL the web view asks to open goes through the launcher helper together with the
        // app code and module id.
        ActivityLauncherHelper.launchExternalOrInternalUrl(this, appCode, appModuleId, url);
    }
}
