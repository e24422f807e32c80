/*
 * Singleton facade that the UI uses to refresh feeds and to page through stored entries. Update
 * requests are filtered by the stored FeedExtended record and then handed to RssUpdateService. The
 * service's result code comes back through a ResultReceiver and is sent to registered listeners as
 * started, finished or error. Paging queries run on a CustomAsyncTask and are reported to the same
 * listeners with the task id that asyncGetEntriesOlderThan returns, so a listener can match
 * results to its request. Listeners are held in a plain list and stay registered until
 * unregisterListener is called.
 */
package com.dravodex.adianteapps.lib.rss.storagemanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.dravodex.adianteapps.lib.core.helper.CustomAsyncTask;
import com.dravodex.adianteapps.lib.core.network.BaseService;
import com.dravodex.adianteapps.lib.rss.model.FeedEntry;
import com.dravodex.adianteapps.lib.rss.model.FeedExtended;
import com.dravodex.adianteapps.lib.rss.network.RssUpdateService;
import com.dravodex.adianteapps.lib.rss.storagemanager.storage.RssStorage;

import java.util.ArrayList;
import java.util.List;

public class RssStorageManager {

    private static RssStorageManager _instance = new RssStorageManager();
    public static RssStorageManager getInstance() {
        if (_instance == null) {
            _instance = new RssStorageManager();
        }
        return _instance;
    }

    private RssStorageManager() {
    }

    /**
     * Bundles the three arguments for one background page query, since the task takes a single
     * input object.
     */
    private class GetEntriesOlderThanTaskInput {
        String url;
        String oldestShownEntryCode;
        int limit;
    }

    private class GetEntriesOlderThanTaskOutput {
        List<FeedEntry> feedEntryList;
        /**
         * True when storage reports more entries beyond this page.
         */
        boolean thereAreMore;
    }

    private class GetEntriesOlderThanTask extends CustomAsyncTask<GetEntriesOlderThanTaskInput, GetEntriesOlderThanTaskOutput> {
        @Override
        protected GetEntriesOlderThanTaskOutput executeInBackground(GetEntriesOlderThanTaskInput input) throws Throwable {
            GetEntriesOlderThanTaskOutput output = new GetEntriesOlderThanTaskOutput();
            output.feedEntryList = new ArrayList<>();
            output.thereAreMore = false;

            // Make sure the URL has been added to the storage, if ot has not return
            // empty list
            FeedExtended feedExtended = RssStorage.getFeedExtended(input.url);
            // An unknown feed yields an empty page with thereAreMore set to false instead of an
            // error.
            if (feedExtended == null) {
                return output;
            }

            // Retrieve addition elements
            RssStorage.GetOlderThanResult olderThan = RssStorage.getOlderThan(input.url, input.oldestShownEntryCode, input.limit);
            if (olderThan == null) {
                return output;
            }

            output.feedEntryList = olderThan.feedEntryList;
            output.thereAreMore = olderThan.thereAreMore;

            return output;
        }

        @Override
        protected void onError(int taskId, GetEntriesOlderThanTaskInput input, Throwable exception) {
            // Failures are broadcast with the task id, so listeners can tell which request failed.
            reportListenersGetEntriesOlderThanError(taskId, input.url);
        }

        @Override
        protected void onOk(int taskId, GetEntriesOlderThanTaskInput input, GetEntriesOlderThanTaskOutput output) {
            reportListenersGetEntriesOlderThanOk(taskId, input.url, output.feedEntryList, output.thereAreMore);
        }
    }

    /**
     * Returns the id that executeAsync assigns, which later arrives in onGetEntriesOlderThanOk or
     * onGetEntriesOlderThanError; oldestShownEntryCode and limit are passed through to
     * RssStorage.getOlderThan.
     */
    public int asyncGetEntriesOlderThan(String url, String oldestShownEntryCode, int limit) {
        GetEntriesOlderThanTaskInput input = new GetEntriesOlderThanTaskInput();
        input.url = url;
        input.oldestShownEntryCode = oldestShownEntryCode;
        input.limit = limit;
        return new GetEntriesOlderThanTask().executeAsync(input);
    }

    /**
     * Calling isUpdating may reset a stale UPDATING status to IDLE on the loaded object, and this
     * method does not store that change.
     */
    public boolean isRssUpdating(String url) {
        FeedExtended feedExtended = RssStorage.getFeedExtended(url);
        if (feedExtended == null) {
            return false;
        }
        return feedExtended.isUpdating();
    }

    public FeedEntry getEntry(String code) {
        return RssStorage.getEntry(code);
    }
    
    /*
     Broadcast listener interface
     */

    private ArrayList<RssStorageManagerListener> listeners;

    public interface RssStorageManagerListener {
        void onRssUpdateStarted(String url);
        void onRssUpdateError(String url);
        void onRssUpdateFinished(String url);
        void onGetEntriesOlderThanOk(int taskId, String url, List<FeedEntry> feedEntryList, boolean thereAreMore);
        void onGetEntriesOlderThanError(int taskId, String url);
    }

    public void registerListener(RssStorageManagerListener listener) {
        // Duplicates are not checked, so registering a listener twice delivers each event twice,
        // and remove drops only one copy.
        this.listeners.add(listener);
    }

    public void unregisterListener(RssStorageManagerListener listener) {
        this.listeners.remove(listener);
    }

    /*
     Services
     */

    { // Instance initializer
        // The instance initializer runs before the constructor body, so the list exists as soon as
        // the singleton is created.
        listeners = new ArrayList<>();
    }

    /**
     * An unknown feed is always fetched. For a known feed, a running update blocks even a forced
     * request, and force bypasses only the 20 minute throttle. Example: with the last update 5
     * minutes ago and force set to false, this returns without starting anything.
     */
    public void startUpdateRss(String url, boolean force) {
        // Check feed DB to determine if that feed exists already. If it does not
        // then subscribe for the first time.
        FeedExtended feedExtended = RssStorage.getFeedExtended(url);
        if (feedExtended == null) {
            startRssUpdateService(url);
            return;
        }

        // Nothing to do if an update is already running
        if (feedExtended.isUpdating()) {
            return;
        }

        // If no force download has been requested and the last download happened recently, skip the update
        if (!force && !feedExtended.needsUpdate()) {
            return;
        }

        startRssUpdateService(url);
    }

    public void updateRssIfNeeded(String url) {
        this.startUpdateRss(url, false);
    }

    public void forceUpdateRss(String url) {
        this.startUpdateRss(url, true);
    }

    /**
     * This function starts the service that reads an rss and subscribes to it.
     * @param url URL to subscribe to
     */
    private void startRssUpdateService(final String url) {
        // Listeners are told about the start before the service is launched.
        reportListenersUpdateStarted(url);

        // A ResultReceiver built on new Handler() binds to the calling thread's Looper, so this
        // must be called from a thread that has one, and the result callbacks run there.
        RssUpdateService.start(url, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Service finished with error. Report to listeners
                if (resultCode != BaseService.STATUS_OK) {
                    reportListenersUpdateError(url);
                    return;
                }

                reportListenersUpdateFinished(url);
            }
        });
    }

    private void reportListenersUpdateStarted(String url) {
        // Report to interested listeners started download
        for (RssStorageManagerListener listener : listeners) {
            listener.onRssUpdateStarted(url);
        }
    }

    private void reportListenersUpdateFinished(String url) {
        // Report to interested listeners finished download
        for (RssStorageManagerListener listener : listeners) {
            listener.onRssUpdateFinished(url);
        }
    }

    private void reportListenersUpdateError(String url) {
        // Report to interested listeners finished download with error
        for (RssStorageManagerListener listener : listeners) {
            listener.onRssUpdateError(url);
        }
    }

    private void reportListenersGetEntriesOlderThanOk(int taskId, String url, List<FeedEntry> feedEntryList, boolean thereAreMore) {
        for (RssStorageManagerListener listener : listeners) {
            listener.onGetEntriesOlderThanOk(taskId, url, feedEntryList, thereAreMore);
        }
    }

    private void reportListenersGetEntriesOlderThanError(int taskId, String url) {
        for (RssStorageManagerListener listener : listeners) {
            listener.onGetEntriesOlderThanError(taskId, url);
        }
    }


}
