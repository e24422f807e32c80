/*
 * Shows one stored feed entry in a FeedEntryWebView, with navigation-bar buttons that open the
 * entry's link externally or share it. start packs the entry code into the launch extras;
 * onPreCreateActivity reads it back and fetches the entry from the RssStorageManager singleton
 * before onCreateActivity builds the views and loads that entry, so the pre-create step must run
 * first. Back presses and activity results are passed to the web view, and links opened from the
 * page are routed through ActivityLauncherHelper.
 */
package com.dravodex.adianteapps.lib.rss.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.dravodex.adianteapps.lib.core.activity.AppModuleBaseActivity;
import com.dravodex.adianteapps.lib.core.helper.ActivityLauncherHelper;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.view.CustomButton;
import com.dravodex.adianteapps.lib.core.view.webview.LocalWebView;
import com.dravodex.adianteapps.lib.rss.model.FeedEntry;
import com.dravodex.adianteapps.lib.rss.storagemanager.RssStorageManager;
import com.dravodex.adianteapps.lib.rss.view.FeedEntryWebView;

public class FeedEntryActivity extends AppModuleBaseActivity implements LocalWebView.LocalWebViewListener {

    /**
     * Adds the entry code to the extras and launches through the base-class start; a non-null
     * override bundle supplied by the caller is modified in place.
     */
    public static void start(Activity activity, int appCode, int appModuleId, String feedEntryCode, Bundle override) {
        // Bundle.EMPTY is a shared immutable bundle, so it is swapped for a new one instead of
        // being written into.
        if ((override == null) || (Bundle.EMPTY.equals(override))) {
            override = new Bundle();
        }
        override.putSerializable("feed_entry_code", feedEntryCode);
        start(activity, FeedEntryActivity.class, appCode, appModuleId, override);
    }

    //==============================================================================================
    // MEMBERS
    //==============================================================================================

    private FeedEntry feedEntry;

    private FeedEntryWebView feedEntryWebView;

    //==============================================================================================
    // ACTIVITY LIFECYCLE
    //==============================================================================================

    @Override
    protected void onPreCreateActivity(Bundle savedInstanceState) {
        super.onPreCreateActivity(savedInstanceState);
        // Has to come before buildUi, which loads feedEntry into the web view.
        loadInputParams();
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        buildUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (feedEntryWebView != null) { feedEntryWebView.customPause(); }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (feedEntryWebView != null) { feedEntryWebView.customResume(); }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back only leaves full screen or closes the activity; unlike the remote browser it does
        // not step back through page history.
        if ((feedEntryWebView != null) && (feedEntryWebView.exitFullScreen())) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwards every result whatever its request code, so the web view can complete requests
        // it started.
        if (feedEntryWebView != null) { feedEntryWebView.processOnActivityResult(requestCode, resultCode, intent); }
    }

    //==============================================================================================
    // LOGIC
    //==============================================================================================

    private void loadInputParams() {
        Bundle b = getIntent().getExtras();
        // Without extras or without the code the activity throws during startup; start always adds
        // the code, so this only triggers for other launch paths.
        if ((b != null) && (b.containsKey("feed_entry_code"))) {
            feedEntry = RssStorageManager.getInstance().getEntry(b.getString("feed_entry_code"));
        }
        else {
            throw new RuntimeException("FeedEntryActivity: feed_entry_code is MANDATORY");
        }
    }

    private void buildUi() {
        // open-browser button (navigation-bar)
        CustomButton openBrowserImageButton = new CustomButton(this);
        // Both buttons use the same theme keys with white and black fallbacks and differ only in
        // icon name and click action; they are added to the right side in this order.
        DynamicTheme.configureImageNavBarButton(openBrowserImageButton, "navigation_bar.button1", 0, Color.WHITE, "navigation_bar.background", Color.BLACK, "toolbar_browser");
        openBrowserImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openInBrowser();
            }
        });
        actionBar.addRightView(openBrowserImageButton);

        // share button (navigation-bar)
        CustomButton shareImageButton = new CustomButton(this);
        DynamicTheme.configureImageNavBarButton(shareImageButton, "navigation_bar.button1", 0, Color.WHITE, "navigation_bar.background", Color.BLACK, "share");
        shareImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });
        actionBar.addRightView(shareImageButton);

        // feedEntryWebView
        feedEntryWebView = new FeedEntryWebView(this, this, actionBarCoreActivityFullScreenContainer);
        feedEntryWebView.loadFeedEntry(feedEntry);
        appModuleBaseActivityMainContainer.addView(feedEntryWebView);
    }

    //==============================================================================================
    // TOUCH EVENTS
    //==============================================================================================

    private void share() {
        ActivityLauncherHelper.shareText(this, feedEntry.getLink());
    }

    private void openInBrowser() {
        // An entry without a link leaves this button doing nothing.
        if (feedEntry.getLink() == null) { return; }
        ActivityLauncherHelper.launchUrlOnExternalApp(this, feedEntry.getLink());
    }

    //==============================================================================================
    // WEB_VIEW LISTENER
    //==============================================================================================

    @Override
    public void onJavascriptError(String description) {
    }

    @Override
    public void mustOpenUrl(String url) {
        // Links opened from the entry are sent by the helper to an external app or an in-app
        // screen, using this module's app code and id.
        ActivityLauncherHelper.launchExternalOrInternalUrl(this, appCode, appModuleId, url);
    }
}
