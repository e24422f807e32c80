/*
 * Exposes the RSS database through static methods backed by one eagerly created instance that
 * holds an RssDbHelper. Entries arriving as ROME SyndEntry objects are converted to FeedEntry and
 * then inserted or updated, depending on whether their code is already stored. Feed metadata is
 * saved the same way, with a lookup before the write. Reads pass straight to the helper, except
 * older-entry paging, which asks for one extra row to report whether more entries remain.
 */
package com.dravodex.adianteapps.lib.rss.storagemanager.storage;

import android.util.Log;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.rss.model.FeedEntry;
import com.dravodex.adianteapps.lib.rss.model.FeedExtended;
import com.rometools.rome.feed.synd.SyndEntry;

import java.util.ArrayList;
import java.util.List;

public class RssStorage
{
    /**
     * Built when the class initializes; Configuration must already hold a context by then.
     */
    private static RssStorage _instance = new RssStorage();

    private RssDbHelper rssDbHelper = null;

    /*
     * Constructor.
     */
    private RssStorage()
    {
        try
        {
            rssDbHelper = new RssDbHelper(Configuration.getContext());
        }
        catch (Throwable e)
        {
            Log.e("AdianteApps", "Error initializing RssStorage", e);
            // An exception thrown here surfaces as an ExceptionInInitializerError the first time
            // the class is used, and the class then stays unusable.
            throw new RuntimeException(e);
        }
    }

    /*
     * Get feed entry.
     */
    public static FeedEntry getEntry(String code)
    {
        return _instance.rssDbHelper.findEntry(code);
    }

    /*
     * Insert/update feed entries.
     */
    public static void putEntries(String feedUrl, List<SyndEntry> feedEntryList)
    {
        // A null list is ignored; a non-null one is processed entry by entry.
        if (feedEntryList == null)
        {
            return;
        }

        // Insert/update feed entries.
        for (int i = 0; i < feedEntryList.size(); i++)
        {
            FeedEntry entry = FeedEntry.fromSyndEntry(feedUrl, feedEntryList.get(i));
            // Entries that FeedEntry reports as empty are skipped and never stored.
            if (!entry.isEmpty())
            {
                // The helper's insert does not replace existing rows, so this lookup picks the
                // write. An entry seen again keeps its stored code, url and date and only its text
                // fields change.
                if (_instance.rssDbHelper.findEntry(entry.getCode()) == null)
                {
                    // Insert feed entry.
                    _instance.rssDbHelper.insertEntry(entry);
                }
                else
                {
                    // Update feed entry.
                    _instance.rssDbHelper.updateEntry(entry);
                }
            }
        }
    }

    /*
     * Get newer entries than.
     *
     * lastKnownCode can be null, so just return all the entries stored.
     */
    public static List<FeedEntry> getNewerThan(String feedUrl, String lastKnownCode)
    {
        return _instance.rssDbHelper.getNewerEntriesThan(feedUrl, lastKnownCode);
    }

    public static class GetOlderThanResult
    {
        public List<FeedEntry> feedEntryList;
        public boolean thereAreMore;
    }

    /*
     * Get older entries than.
     *
     * lastKnownCode can be null, in order to get the top older entries.
     */
    public static GetOlderThanResult getOlderThan(String feedUrl, String lastKnownCode, int quantity)
    {
        // One row beyond quantity is requested to learn whether more exist. Example: quantity 10
        // asks for 11; if 11 come back, the first 10 are returned with thereAreMore true.
        List<FeedEntry> feedEntryList = _instance.rssDbHelper.getOlderEntriesThan(feedUrl, lastKnownCode, quantity + 1);
        if (feedEntryList == null)
        {
            feedEntryList = new ArrayList<>();
        }

        boolean thereAreMore = false;
        if (feedEntryList.size() > quantity)
        {
            // subList returns a view backed by the fetched list, not a separate copy.
            feedEntryList = feedEntryList.subList(0, quantity);
            thereAreMore = true;
        }

        GetOlderThanResult result = new GetOlderThanResult();
        result.feedEntryList = feedEntryList;
        result.thereAreMore = thereAreMore;

        return result;
    }

    /*
     * Get feed extended information.
     */
    public static FeedExtended getFeedExtended(String feedUrl)
    {
        return _instance.rssDbHelper.findFeed(feedUrl);
    }

    /*
     * Insert/update feed extended information.
     */
    public static void putFeedExtended(FeedExtended feedExtended)
    {
        // The existing row is used only to choose between insert and update; every stored field is
        // overwritten from feedExtended.
        FeedExtended existingFeedExtended = getFeedExtended(feedExtended.getUrl());
        if (existingFeedExtended == null)
        {
            // Insert.
            _instance.rssDbHelper.insertFeed(feedExtended);
        }
        else
        {
            // Update.
            _instance.rssDbHelper.updateFeed(feedExtended);
        }
    }
}
