/*
 * Refreshes one RSS feed in the background. It marks the feed's stored record as UPDATING,
 * downloads the feed and parses it with ROME, stores the entries, then stamps the last-update
 * time. The finally block sets the status back to IDLE on success and on failure alike, so a
 * failed download does not leave the feed looking busy. Callers go through start, which packs the
 * URL into the Bundle that onExecuteService reads.
 */
package com.dravodex.adianteapps.lib.rss.network;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.dravodex.adianteapps.lib.core.network.BaseService;
import com.dravodex.adianteapps.lib.core.network.proxy.WebClient;
import com.dravodex.adianteapps.lib.rss.model.FeedExtended;
import com.dravodex.adianteapps.lib.rss.storagemanager.storage.RssStorage;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;

import java.io.InputStream;
import java.util.Date;

public class RssUpdateService extends BaseService {
    /**
     * Starts feed update service with the given URL.
     *
     * @param url           URL to download
     * @param resultHandler ResultReceiver to receive service result codes
     */
    public static void start(String url, ResultReceiver resultHandler) {
        Bundle data = new Bundle();
        // The key "url" must match the one read in onExecuteService.
        data.putString("url", url);

        startHelper(RssUpdateService.class, data, resultHandler);
    }

    @Override
    protected Bundle onExecuteService(Bundle dataIn) throws Throwable {
        String url = dataIn.getString("url");

        long start;
        InputStream is = null;

        try {
            // Get extended feed info (or create it if it does not exist)

            FeedExtended feedExtended = RssStorage.getFeedExtended(url);
            if (feedExtended == null) {
                // A new record starts with lastUpdatedAt set to now, before any download has
                // succeeded.
                feedExtended = new FeedExtended(url, new Date(), FeedExtended.STATUS_UPDATING, new Date());
                RssStorage.putFeedExtended(feedExtended);
            } else {
                feedExtended.setStatus(FeedExtended.STATUS_UPDATING);
                feedExtended.setStatusUpdatedAt(new Date());
                RssStorage.putFeedExtended(feedExtended);
            }

            // Feed: load from network
            start = new Date().getTime();
            is = WebClient.getInstance().get(url, null);

            // XmlReader detects the stream's character encoding before ROME parses the XML.
            SyndFeed feed = new SyndFeedInput().build(new XmlReader(is));
            if (feed == null) {
                throw new Exception("Could not read feed");
            }

            Log.d("AdianteApps", "Feed READ in: " + (new Date().getTime() - start) + "ms");

            // Feed: store into database
            start = new Date().getTime();
            RssStorage.putEntries(url, feed.getEntries());
            Log.d("AdianteApps", "Feed STORED in: " + (new Date().getTime() - start) + "ms");

            // Feed extended: update
            feedExtended = RssStorage.getFeedExtended(url);
            // The record is reread after the entries are stored; if it is null here, the run fails
            // instead of recreating the record.
            if (feedExtended == null) {
                throw new Exception("feedExtended should already exist in DB");
            }
            feedExtended.setLastUpdatedAt(new Date());
            RssStorage.putFeedExtended(feedExtended);

            return Bundle.EMPTY;

        } finally {
            // This runs after success and after exceptions alike; the input stream is closed only
            // after the status has been reset.
            FeedExtended feedExtended = RssStorage.getFeedExtended(url);
            if (feedExtended != null) {
                feedExtended.setStatus(FeedExtended.STATUS_IDLE);
                feedExtended.setStatusUpdatedAt(new Date());
                RssStorage.putFeedExtended(feedExtended);
            }

            if (is != null) {
                is.close();
            }
        }
    }

}
