/*
 * Shows a paged list of stored RSS entries for the module's feed URL while the RssStorageManager
 * singleton refreshes that feed from the network. After creation it registers as listener, mirrors
 * an update already running, asks for an update if needed and requests the first page; answers
 * arrive through listener callbacks, filtered by the latest request token and by URL. The status,
 * updatingFromNetwork and token fields decide which answer is applied and when the spinner hides.
 * A finished update reloads the first page, scrolling asks for older pages, and tapping an entry
 * opens FeedEntryActivity.
 */
package com.dravodex.adianteapps.lib.rss.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.activity.AppModuleStartBaseActivity;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.view.CustomButton;
import com.dravodex.adianteapps.lib.rss.model.AppModuleRss;
import com.dravodex.adianteapps.lib.rss.model.FeedEntry;
import com.dravodex.adianteapps.lib.rss.storagemanager.RssStorageManager;
import com.dravodex.adianteapps.lib.rss.view.RssListView;

import java.util.List;

public class RssActivity extends AppModuleStartBaseActivity implements
        RssStorageManager.RssStorageManagerListener,
        RssListView.RssListViewListener {

    /**
     * Passed as the limit of each storage request, for the first page and every later one.
     */
    public static int RssActivity_ARTICLES_PER_PAGE = 30;

    //==============================================================================================
    // INNER TYPES
    //==============================================================================================

    private enum Status {
        /**
         * A new page is requested only in Idle; a first-page request starts whatever the status.
         */
        Idle,
        RetrievingFirstPage,
        RetrievingNewPage
    }

    //==============================================================================================
    // MEMBERS
    //==============================================================================================

    private AppModuleRss appModuleRss;
    private RssStorageManager rssStorageManager;

    private Status status = Status.Idle;
    /**
     * Set between an update's start and its finish or error; while set, page callbacks leave the
     * spinner showing so it stays tied to the network update.
     */
    private boolean updatingFromNetwork = false;

    private RssListView rssListView;

    /**
     * Token of the most recent storage request; each new request overwrites it, so answers to
     * earlier requests are dropped.
     */
    private int asyncGetEntriesOlderThanToken = 0;

    //==============================================================================================
    // ACTIVITY LIFECYCLE
    //==============================================================================================

    @Override
    protected void onPreCreateActivity(Bundle savedInstanceState) {
        super.onPreCreateActivity(savedInstanceState);
        appModuleRss = new AppModuleRss(appModule);
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        buildUi();
    }

    @Override
    protected void onPostCreateActivity(Bundle savedInstanceState) {
        super.onPostCreateActivity(savedInstanceState);

        // rss-storage-manager
        rssStorageManager = RssStorageManager.getInstance();
        // Registering before checking isRssUpdating means an update that started earlier, whose
        // start event was never received, is still reflected in the spinner; the update and
        // first-page requests that follow are answered through the callbacks below.
        rssStorageManager.registerListener(this);

        // sync UI before events were registered
        if (rssStorageManager.isRssUpdating(appModuleRss.getUrl())) {
            onRssUpdateStarted(appModuleRss.getUrl());
        }

        // update from network if needed
        rssStorageManager.updateRssIfNeeded(appModuleRss.getUrl());

        // first page
        startRetrievingFirstPage();
    }

    @Override
    protected void onDestroy() {
        // Null when the activity is destroyed before onPostCreateActivity ran; otherwise this
        // undoes registerListener.
        if (rssStorageManager != null) {
            rssStorageManager.unregisterListener(this);
        }
        super.onDestroy();
    }

    //==============================================================================================
    // LOGIC
    //==============================================================================================

    private void buildUi() {
        // update (navigation-bar)
        CustomButton updateImageButton = new CustomButton(this);
        DynamicTheme.configureImageNavBarButton(updateImageButton, "navigation_bar.button1", 0, Color.WHITE, "navigation_bar.background", Color.BLACK, "refresh");
        updateImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rssStorageManager != null) {
                    // Forces a network update, whose finish callback reloads the first page; the
                    // manager is still null until onPostCreateActivity.
                    rssStorageManager.forceUpdateRss(appModuleRss.getUrl());
                }
            }
        });
        actionBar.addRightView(updateImageButton);

        // build feedEntryListView
        rssListView = new RssListView(this, this);
        appModuleBaseActivityMainContainer.addView(rssListView);
    }

    // [ASYNC] Retrieve cached first page
    private void startRetrievingFirstPage() {
        // Sets status and token without checking the current status, so it supersedes a page
        // request already in flight.
        status = Status.RetrievingFirstPage;
        actionBar.showSpinningWheel(null);
        asyncGetEntriesOlderThanToken = rssStorageManager.asyncGetEntriesOlderThan(appModuleRss.getUrl(), null, RssActivity_ARTICLES_PER_PAGE);
    }

    // [ASYNC] Retrieve cached new page
    private void startRetrievingNewPage(String olderThanEntry) {
        // Requests arriving while a page loads are dropped.
        if (status == Status.Idle) {
            status = Status.RetrievingNewPage;
            actionBar.showSpinningWheel(null);
            asyncGetEntriesOlderThanToken = rssStorageManager.asyncGetEntriesOlderThan(appModuleRss.getUrl(), olderThanEntry, RssActivity_ARTICLES_PER_PAGE);
        }
    }

    //==============================================================================================
    // RSS STORAGE LISTENER
    //==============================================================================================

    @Override
    public void onGetEntriesOlderThanOk(int token, String url, List<FeedEntry> entries, boolean thereAreMore) {
        // old stuff
        if (token != asyncGetEntriesOlderThanToken) { return; }

        // other url
        if ((url == null) || (!url.equals(appModuleRss.getUrl()))) { return; }

        // ok
        if ((status == Status.RetrievingFirstPage) || (status == Status.RetrievingNewPage)) {
            // Example: a scroll request takes token 4 with status RetrievingNewPage; an update
            // then finishes and the first-page request takes token 5; the late answer for 4 fails
            // the token check and the answer for 5 replaces the list.
            if (status == Status.RetrievingFirstPage) {
                rssListView.replaceFeedEntries(entries, thereAreMore);
            }
            else if (status == Status.RetrievingNewPage) {
                rssListView.addMoreFeedEntries(entries, thereAreMore);
            }
            // hide spinning-wheel if it was not hidden by update-process
            if (! updatingFromNetwork) {
                actionBar.hideSpinningWheel();
            }
            status = Status.Idle;
        }
    }

    @Override
    public void onGetEntriesOlderThanError(int token, String url) {
        // old stuff
        if (token != asyncGetEntriesOlderThanToken) { return; }

        // other url
        if ((url == null) || (!url.equals(appModuleRss.getUrl()))) { return; }

        // error
        if ((status == Status.RetrievingFirstPage) || (status == Status.RetrievingNewPage)) {
            // hide spinning-wheel if it was not hidden by update-process
            if (! updatingFromNetwork) {
                actionBar.hideSpinningWheel();
            }
            status = Status.Idle;
            // The list keeps its current entries; the failure is only logged.
            Log.e("AdianteApps", "RssActivity: Error retrieving rss-entries from local storage");
        }
    }

    //==============================================================================================
    // RSS_SYNC LISTENER
    //==============================================================================================

    @Override
    public void onRssUpdateStarted(String url) {
        // Events for other feed URLs, or with a null URL, are ignored.
        if ((url == null) || (!url.equals(appModuleRss.getUrl()))) { return; }
        actionBar.showSpinningWheel(null);
        updatingFromNetwork = true;
    }

    @Override
    public void onRssUpdateFinished(String url) {
        if ((url == null) || (!url.equals(appModuleRss.getUrl()))) { return; }
        actionBar.hideSpinningWheel();
        // Entries are reloaded from storage so the list shows what the update stored.
        updatingFromNetwork = false;
        // sync list
        startRetrievingFirstPage();
    }

    @Override
    public void onRssUpdateError(String url) {
        if ((url == null) || (!url.equals(appModuleRss.getUrl()))) { return; }
        actionBar.hideSpinningWheel();
        updatingFromNetwork = false;
        // A failed update shows a toast only; the list is not reloaded.
        Toast.makeText(this, R.string.generic_network_error, Toast.LENGTH_SHORT).show();
    }

    //==============================================================================================
    // RSS_LISTVIEW LISTENER
    //==============================================================================================

    @Override
    public void onFeedEntryClicked(String entryCode) {
        // A null override makes start build a fresh bundle holding only the entry code.
        FeedEntryActivity.start(this, appCode, appModuleId, entryCode, null);
    }

    @Override
    public void onMoreFeedEntriesRequested(String olderThanEntryCode) {
        startRetrievingNewPage(olderThanEntryCode);
    }
}
