/*
 * Stores RSS feeds and their entries in a local SQLite database with two tables: one row per feed
 * keyed by URL, and one row per entry keyed by its code. Dates go in as epoch milliseconds and
 * come back as Date objects. Public insert, update and find methods turn model objects into
 * ContentValues and rebuild them from cursor rows through private helpers. The two paging queries
 * read a feed's entries newest first and use a known entry code as an anchor: one returns entries
 * above it, the other a bounded run below it. Insert does not check for an existing key, so
 * callers look a row up first and then choose insert or update.
 */
package com.dravodex.adianteapps.lib.rss.storagemanager.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravodex.adianteapps.lib.rss.model.FeedEntry;
import com.dravodex.adianteapps.lib.rss.model.FeedExtended;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RssDbHelper extends SQLiteOpenHelper
{
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which discards every stored feed
     * and entry.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "Rss";
    private static final String FEEDS_TABLE_NAME = "feeds";
    private static final String ENTRIES_TABLE_NAME = "entries";

    private static final String FEED_COL_URL = "url";
    private static final String FEED_COL_LAST_UPDATED_AT = "last_updated_at";
    private static final String FEED_COL_STATUS = "status";
    private static final String FEED_COL_STATUS_UPDATED_AT = "status_updated_at";

    /**
     * Primary key of the entries table; findEntry, updateEntry and both paging anchors match on
     * it.
     */
    private static final String ENTRY_COL_CODE = "code";
    /**
     * Holds the owning feed's URL (entry.getFeedUrl()), not the entry's own address; the paging
     * queries filter on it.
     */
    private static final String ENTRY_COL_URL = "url";
    private static final String ENTRY_COL_AUTHOR = "author";
    /**
     * Stored as Date.getTime() milliseconds, so ORDER BY date sorts chronologically.
     */
    private static final String ENTRY_COL_DATE = "date";
    private static final String ENTRY_COL_TITLE = "title";
    private static final String ENTRY_COL_CONTENT = "content";
    private static final String ENTRY_COL_LINK = "link";
    private static final String ENTRY_COL_IMAGE_URL = "image_url";
    private static final String ENTRY_COL_SUMMARY = "summary";

    /*
     * Constructor.
     */
    public RssDbHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // region "Initialization"

    /*
     * Create tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The URL primary key allows one row per feed; both timestamps are INTEGER epoch
        // milliseconds.
        db.execSQL("CREATE TABLE " + FEEDS_TABLE_NAME + " (" +
                FEED_COL_URL + " TEXT PRIMARY KEY, " +
                FEED_COL_LAST_UPDATED_AT + " INTEGER, " +
                FEED_COL_STATUS + " TEXT, " +
                FEED_COL_STATUS_UPDATED_AT + " INTEGER " +
                ")");

        // Entries reach their feed only through matching url strings; no foreign key ties the two
        // tables.
        db.execSQL("CREATE TABLE " + ENTRIES_TABLE_NAME + " (" +
                ENTRY_COL_CODE + " TEXT PRIMARY KEY, " +
                ENTRY_COL_URL + " TEXT, " +
                ENTRY_COL_AUTHOR + " TEXT, " +
                ENTRY_COL_DATE + " INTEGER, " +
                ENTRY_COL_TITLE + " TEXT, " +
                ENTRY_COL_CONTENT + " TEXT, " +
                ENTRY_COL_LINK + " TEXT, " +
                ENTRY_COL_IMAGE_URL + " TEXT, " +
                ENTRY_COL_SUMMARY + " TEXT " +
                ")");
    }

    /*
     * Delete and recreate tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Both tables are dropped with all their rows, then onCreate rebuilds them empty, whatever
        // the old and new versions are.
        db.execSQL("DROP TABLE IF EXISTS " + FEEDS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ENTRIES_TABLE_NAME);
        onCreate(db);
    }

    // endregion

    // region "Feeds"

    /*
     * Insert feed.
     */
    public void insertFeed(FeedExtended feed)
    {
        SQLiteDatabase db = getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on a primary-key conflict and does not throw, so a feed
        // that already exists is not replaced here.
        db.insert(FEEDS_TABLE_NAME, null, getFeedContentValues(feed));
    }

    /*
     * Update feed.
     */
    public void updateFeed(FeedExtended feed)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = getFeedContentValues(feed);
        // All four columns are rewritten, the URL with its own value; if no row has this URL,
        // nothing changes.
        db.update(FEEDS_TABLE_NAME, cv, FEED_COL_URL + " = ?", new String[] { feed.getUrl() });
    }

    /*
     * Find feed by URL.
     */
    public FeedExtended findFeed(String feedUrl)
    {
        SQLiteDatabase db = getReadableDatabase();
        // The limit of "1" matches the URL being the primary key, which allows at most one row.
        Cursor c = db.query(FEEDS_TABLE_NAME,
                new String[] { FEED_COL_URL, FEED_COL_LAST_UPDATED_AT, FEED_COL_STATUS, FEED_COL_STATUS_UPDATED_AT },
                FEED_COL_URL + " = ?",
                new String[] { feedUrl }, null, null, null, "1");

        FeedExtended feed = null;
        // With no matching row the cursor is empty, moveToFirst fails and null is returned.
        if (c.moveToFirst())
        {
            feed = getFeedExtended(c);
        }
        // The cursor is closed before returning because the built object holds plain values read
        // from it.
        c.close();

        return feed;
    }

    /*
     * Get content values from a feed object.
     */
    private ContentValues getFeedContentValues(FeedExtended feed)
    {
        ContentValues cv = new ContentValues();
        cv.put(FEED_COL_URL, feed.getUrl());
        // Both dates must be non-null, since getTime() is called on them.
        cv.put(FEED_COL_LAST_UPDATED_AT, feed.getLastUpdatedAt().getTime());
        cv.put(FEED_COL_STATUS, feed.getStatus());
        cv.put(FEED_COL_STATUS_UPDATED_AT, feed.getStatusUpdatedAt().getTime());
        return cv;
    }

    /*
     * Build feed from current cursor position.
     */
    private FeedExtended getFeedExtended(Cursor c)
    {
        // Columns are found by name, so the projection order in findFeed doesn't matter; the
        // cursor must already sit on a row.
        return new FeedExtended(
                c.getString(c.getColumnIndex(FEED_COL_URL)),
                new Date(c.getLong(c.getColumnIndex(FEED_COL_LAST_UPDATED_AT))),
                c.getString(c.getColumnIndex(FEED_COL_STATUS)),
                new Date(c.getLong(c.getColumnIndex(FEED_COL_STATUS_UPDATED_AT))));
    }

    // endregion

    // region "Entries"

    /*
     * Insert entry.
     */
    public void insertEntry(FeedEntry entry)
    {
        SQLiteDatabase db = getWritableDatabase();
        // As with feeds, a duplicate code makes the insert fail quietly, so RssStorage checks
        // findEntry first.
        db.insert(ENTRIES_TABLE_NAME, null, getEntryContentValues(entry));
    }

    /*
     * Update entry.
     */
    public void updateEntry(FeedEntry entry)
    {
        SQLiteDatabase db = getWritableDatabase();
        // The update values leave out code, url and date, so an entry keeps its first stored date
        // and its place in the date ordering.
        ContentValues cv = getUpdateEntryContentValues(entry);
        db.update(ENTRIES_TABLE_NAME, cv, ENTRY_COL_CODE + " = ?", new String[] { entry.getCode() });
    }

    /*
     * Find entry by code.
     */
    public FeedEntry findEntry(String code)
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(ENTRIES_TABLE_NAME,
                new String[] { ENTRY_COL_CODE, ENTRY_COL_URL, ENTRY_COL_AUTHOR, ENTRY_COL_DATE, ENTRY_COL_TITLE, ENTRY_COL_CONTENT, ENTRY_COL_LINK, ENTRY_COL_IMAGE_URL, ENTRY_COL_SUMMARY },
                ENTRY_COL_CODE + " = ?",
                new String[] { code }, null, null, null, "1");

        FeedEntry entry = null;
        if (c.moveToFirst())
        {
            entry = getFeedEntry(c);
        }
        c.close();

        return entry;
    }

    /*
     * Get newer entries.
     *
     * lastKnownCode can be null, so just return all the entries for this url.
     */
    public List<FeedEntry> getNewerEntriesThan(String feedUrl, String lastKnownCode)
    {
        List<FeedEntry> feedEntryList = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        // Returns all of the feed's entries newest first; rows with equal dates come back in no
        // set order.
        Cursor c = db.query(ENTRIES_TABLE_NAME,
                new String[] { ENTRY_COL_CODE, ENTRY_COL_URL, ENTRY_COL_AUTHOR, ENTRY_COL_DATE, ENTRY_COL_TITLE, ENTRY_COL_CONTENT, ENTRY_COL_LINK, ENTRY_COL_IMAGE_URL, ENTRY_COL_SUMMARY },
                ENTRY_COL_URL + " = ?",
                new String[] { feedUrl }, null, null, ENTRY_COL_DATE + " DESC", null);

        // Example: codes c, b, a with dates newest to oldest and lastKnownCode "b" gives [c]; an
        // anchor that is not found, or is null, returns every entry.
        while (c.moveToNext())
        {
            FeedEntry entry = getFeedEntry(c);
            // The anchor entry itself is never added.
            if ((lastKnownCode != null) && (lastKnownCode.equals(entry.getCode())))
            {
                // Stop when this entry is the lastKnownEntry.
                break;
            }
            feedEntryList.add(entry);
        }

        c.close();

        // An empty result comes back as null rather than an empty list, so callers must check for
        // null.
        if (feedEntryList.size() == 0)
        {
            feedEntryList = null;
        }

        return feedEntryList;
    }

    /*
     * Get older entries.
     *
     * lastKnownCode can be null, in order to get the top older entries.
     */
    public List<FeedEntry> getOlderEntriesThan(String feedUrl, String lastKnownCode, int quantity)
    {
        List<FeedEntry> feedEntryList = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(ENTRIES_TABLE_NAME,
                new String[] { ENTRY_COL_CODE, ENTRY_COL_URL, ENTRY_COL_AUTHOR, ENTRY_COL_DATE, ENTRY_COL_TITLE, ENTRY_COL_CONTENT, ENTRY_COL_LINK, ENTRY_COL_IMAGE_URL, ENTRY_COL_SUMMARY },
                ENTRY_COL_URL + " = ?",
                new String[] { feedUrl }, null, null, ENTRY_COL_DATE + " DESC", null);

        // A null anchor means collecting starts at the newest entry.
        boolean pastAnchorPoint = (lastKnownCode == null);

        while (c.moveToNext())
        {
            FeedEntry entry = getFeedEntry(c);

            // Rows up to and including the anchor are skipped; an anchor not found among the
            // feed's entries yields an empty list.
            if (!pastAnchorPoint)
            {
                if ((lastKnownCode != null) && (lastKnownCode.equals(entry.getCode())))
                {
                    // Start after this entry is the lastKnownEntry.
                    pastAnchorPoint = true;
                }
            }
            else
            {
                feedEntryList.add(entry);
                // Example: codes c, b, a newest first, anchor "c" and quantity 1 gives [b]. The
                // check runs after adding, so a quantity of zero or less still returns one entry.
                if (feedEntryList.size() >= quantity)
                {
                    break;
                }
            }
        }

        c.close();

        return feedEntryList;
    }

    /*
     * Get content values from an entry object.
     */
    private ContentValues getEntryContentValues(FeedEntry entry)
    {
        ContentValues cv = new ContentValues();
        cv.put(ENTRY_COL_CODE, entry.getCode());
        cv.put(ENTRY_COL_URL, entry.getFeedUrl());
        cv.put(ENTRY_COL_AUTHOR, entry.getAuthor());
        cv.put(ENTRY_COL_DATE, entry.getDate().getTime());
        cv.put(ENTRY_COL_TITLE, entry.getTitle());
        cv.put(ENTRY_COL_CONTENT, entry.getContent());
        cv.put(ENTRY_COL_LINK, entry.getLink());
        cv.put(ENTRY_COL_IMAGE_URL, entry.getImageUrl());
        cv.put(ENTRY_COL_SUMMARY, entry.getSummary());
        return cv;
    }


    /*
     * Get the updatable content values from an entry object.
     */
    private ContentValues getUpdateEntryContentValues(FeedEntry entry)
    {
        ContentValues cv = new ContentValues();
        cv.put(ENTRY_COL_AUTHOR, entry.getAuthor());
        cv.put(ENTRY_COL_TITLE, entry.getTitle());
        cv.put(ENTRY_COL_CONTENT, entry.getContent());
        cv.put(ENTRY_COL_LINK, entry.getLink());
        cv.put(ENTRY_COL_IMAGE_URL, entry.getImageUrl());
        cv.put(ENTRY_COL_SUMMARY, entry.getSummary());
        return cv;
    }


    /*
     * Build FeedEntry from current cursor position.
     */
    private FeedEntry getFeedEntry(Cursor c)
    {
        // The FeedEntry constructor takes the feed URL first, then the code and the date, in a
        // different order from the table columns.
        return new FeedEntry(
                c.getString(c.getColumnIndex(ENTRY_COL_URL)),
                c.getString(c.getColumnIndex(ENTRY_COL_CODE)),
                new Date(c.getLong(c.getColumnIndex(ENTRY_COL_DATE))),
                c.getString(c.getColumnIndex(ENTRY_COL_AUTHOR)),
                c.getString(c.getColumnIndex(ENTRY_COL_TITLE)),
                c.getString(c.getColumnIndex(ENTRY_COL_CONTENT)),
                c.getString(c.getColumnIndex(ENTRY_COL_LINK)),
                c.getString(c.getColumnIndex(ENTRY_COL_IMAGE_URL)),
                c.getString(c.getColumnIndex(ENTRY_COL_SUMMARY))
        );
    }

    // endregion
}
