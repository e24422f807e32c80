/*
 * Keeps a SQLite database with two tables. The first has one row per app module with the list's
 * versions, timestamps, download type and status. The second has one row per event, keyed by its
 * string id, holding the owning list id, the UTC time in epoch milliseconds, the coordinates and
 * the full event JSON. Rows are written through ContentValues builders and read back through
 * cursor converters, so the column constants must agree in both directions. Event queries filter
 * by list and time and page with an offset and a limit, and each Event is rebuilt from the stored
 * JSON alone.
 */
package com.dravodex.adianteapps.lib.events.storagemanager.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravodex.adianteapps.lib.events.model.Event;
import com.dravodex.adianteapps.lib.events.model.EventListExtended;
import com.dravodex.adianteapps.lib.events.storagemanager.EventsStorageManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventListExtendedDbHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops both tables, so every
     * stored list and event is lost.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "EventListExtended";

    private static final String LISTS_TABLE_NAME = "lists";
    private static final String LIST_COL_APP_MODULE_ID = "app_module_id";
    private static final String LIST_COL_CURRENT_DATA_VERSION = "current_data_version";
    private static final String LIST_COL_LAST_UPDATED_AT_TIMESTAMP = "last_updated_at_timestamp";
    private static final String LIST_COL_DOWNLOAD_TYPE = "download_type";
    private static final String LIST_COL_LAST_UPDATED_AT = "last_updated_at";
    private static final String LIST_COL_NEXT_DATA_VERSION = "next_data_version";
    private static final String LIST_COL_STATUS = "status";
    private static final String LIST_COL_STATUS_UPDATED_AT = "status_updated_at";

    private static final String EVENTS_TABLE_NAME = "events";
    private static final String EVENTS_COL_ID = "id";
    private static final String EVENTS_COL_LIST_ID = "list_id";
    private static final String EVENTS_COL_EVENT_DATETIME_UTC = "event_datetime_utc";
    private static final String EVENTS_COL_LATITUDE = "latitude";
    private static final String EVENTS_COL_LONGITUDE = "longitude";
    private static final String EVENTS_COL_EVENT_JSON = "event_json";

    public EventListExtendedDbHelper(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // app_module_id is the primary key, so each module has at most one list row. Dates go into
        // INTEGER columns as epoch milliseconds.
        db.execSQL(
                "CREATE TABLE " + LISTS_TABLE_NAME + " (" +
                        LIST_COL_APP_MODULE_ID + " INTEGER PRIMARY KEY, " +
                        LIST_COL_CURRENT_DATA_VERSION + " INTEGER, " +
                        LIST_COL_LAST_UPDATED_AT_TIMESTAMP + " TEXT, " +
                        LIST_COL_DOWNLOAD_TYPE + " TEXT, " +
                        LIST_COL_LAST_UPDATED_AT + " INTEGER, " +
                        LIST_COL_NEXT_DATA_VERSION + " INTEGER, " +
                        LIST_COL_STATUS + " TEXT, " +
                        LIST_COL_STATUS_UPDATED_AT + " INTEGER" +
                " )"
        );

        // The event id is a TEXT primary key, so an id is unique across all lists, not just within
        // one list.
        db.execSQL(
                "CREATE TABLE " + EVENTS_TABLE_NAME + " (" +
                        EVENTS_COL_ID + " TEXT PRIMARY KEY, " +
                        EVENTS_COL_LIST_ID + " INTEGER, " +
                        EVENTS_COL_EVENT_DATETIME_UTC + " INTEGER, " +
                        EVENTS_COL_LATITUDE + " REAL, " +
                        EVENTS_COL_LONGITUDE + " REAL, " +
                        EVENTS_COL_EVENT_JSON + " TEXT" +
                " )"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Nothing is migrated: both tables are recreated empty, and the data must be downloaded
        // again.
        db.execSQL("DROP TABLE IF EXISTS " + LISTS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + EVENTS_TABLE_NAME);
        onCreate(db);
    }

    /**
     * A plain insert. A second insert for an existing module id is rejected by the primary key,
     * and Android's insert then returns -1 instead of throwing. EventListExtendedStorage therefore
     * checks findList first.
     */
    public void insertList(EventListExtended eventListExtended) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.insert(LISTS_TABLE_NAME, null, getListContentValues(eventListExtended));
    }

    /**
     * Rewrites every column of the module's row. No row is created when none matches.
     */
    public void updateList(EventListExtended eventListExtended) {

        SQLiteDatabase db = this.getWritableDatabase();

        db.update(
                LISTS_TABLE_NAME,
                getListContentValues(eventListExtended),
                LIST_COL_APP_MODULE_ID + " = ?",
                new String[] { Integer.toString(eventListExtended.getAppModuleId()) }
        );
    }

    /**
     * Returns null when the module has no row; otherwise it builds the list from the first and
     * only match.
     */
    public EventListExtended findList(int appModuleId) {

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(
                LISTS_TABLE_NAME,
                new String[] {
                        LIST_COL_APP_MODULE_ID,
                        LIST_COL_CURRENT_DATA_VERSION,
                        LIST_COL_LAST_UPDATED_AT_TIMESTAMP,
                        LIST_COL_DOWNLOAD_TYPE,
                        LIST_COL_LAST_UPDATED_AT,
                        LIST_COL_NEXT_DATA_VERSION,
                        LIST_COL_STATUS,
                        LIST_COL_STATUS_UPDATED_AT
                },
                LIST_COL_APP_MODULE_ID + " = ?",
                new String[] {Integer.toString(appModuleId)},
                null,
                null,
                null,
                "1"
        );

        EventListExtended eventListExtended = null;

        if (cursor.moveToFirst()) {

            eventListExtended = getEventListExtended(cursor);
        }

        // The cursor is closed on both the found and the not-found path before returning.
        cursor.close();

        return eventListExtended;
    }

    private ContentValues getListContentValues(EventListExtended eventListExtended) {

        ContentValues contentValues = new ContentValues();

        contentValues.put(LIST_COL_APP_MODULE_ID, eventListExtended.getAppModuleId());
        contentValues.put(LIST_COL_CURRENT_DATA_VERSION, eventListExtended.getCurrentDataVersion());
        contentValues.put(LIST_COL_LAST_UPDATED_AT_TIMESTAMP, eventListExtended.getLastUpdatedAtTimestamp());
        contentValues.put(LIST_COL_DOWNLOAD_TYPE, eventListExtended.getDownloadType());
        // getTime is called on both dates, so a null lastUpdatedAt or statusUpdatedAt throws
        // NullPointerException here. Both must be set before the list is stored.
        contentValues.put(LIST_COL_LAST_UPDATED_AT, eventListExtended.getLastUpdatedAt().getTime());
        contentValues.put(LIST_COL_NEXT_DATA_VERSION, eventListExtended.getNextDataVersion());
        contentValues.put(LIST_COL_STATUS, eventListExtended.getStatus());
        contentValues.put(LIST_COL_STATUS_UPDATED_AT, eventListExtended.getStatusUpdatedAt().getTime());

        return contentValues;
    }

    /**
     * Columns are found by name, so their order in the projection does not matter, but all eight
     * names must be selected. The argument order must match the EventListExtended constructor.
     */
    private EventListExtended getEventListExtended(Cursor cursor) {

        return new EventListExtended(
                cursor.getInt(cursor.getColumnIndex(LIST_COL_APP_MODULE_ID)),
                cursor.getInt(cursor.getColumnIndex(LIST_COL_CURRENT_DATA_VERSION)),
                cursor.getString(cursor.getColumnIndex(LIST_COL_LAST_UPDATED_AT_TIMESTAMP)),
                cursor.getString(cursor.getColumnIndex(LIST_COL_DOWNLOAD_TYPE)),
                new Date(cursor.getLong(cursor.getColumnIndex(LIST_COL_LAST_UPDATED_AT))),
                cursor.getInt(cursor.getColumnIndex(LIST_COL_NEXT_DATA_VERSION)),
                cursor.getString(cursor.getColumnIndex(LIST_COL_STATUS)),
                new Date(cursor.getLong(cursor.getColumnIndex(LIST_COL_STATUS_UPDATED_AT)))
        );
    }

    /**
     * Inserts only: a duplicate id is rejected by the primary key, so callers pick insert or
     * update through findEvent.
     */
    public void insertEvent(int listId, Event event) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.insert(EVENTS_TABLE_NAME, null, getEventContentValues(listId, event));
    }

    /**
     * Matches on id alone, so writing a different listId moves the event to that list.
     */
    public void updateEvent(int listId, Event event) {

        SQLiteDatabase db = this.getWritableDatabase();

        db.update(
                EVENTS_TABLE_NAME,
                getEventContentValues(listId, event),
                EVENTS_COL_ID + " = ?",
                new String[] { event.getId() }
        );
    }

    /**
     * Depending on the parameter GetEventsMode the search is done in past or future.
     */
    public List<Event> getEvents(int listId, Date referenceDate, int getEventsMode, int offset, int limit) {

        String selection;
        String[] selectionArgs;
        String orderBy;

        // Future mode keeps events at or after the reference time, oldest first. Any other mode
        // value falls into the past branch.
        if (getEventsMode == EventsStorageManager.GET_EVENTS_MODE_FUTURE) {

            selection =
                "(" + EVENTS_COL_LIST_ID + " = ?) AND " +
                "(" + EVENTS_COL_EVENT_DATETIME_UTC + " >= ?)";

            // The time bound is bound as a string. Because the column has INTEGER affinity, SQLite
            // converts the bound text to a number before comparing, so the order is numeric.
            selectionArgs = new String[] { Integer.toString(listId), Long.toString(referenceDate.getTime()) };

            orderBy = EVENTS_COL_EVENT_DATETIME_UTC + " ASC";

        } else {

            // Past mode keeps events at or before the reference time, newest first, so the first
            // page holds the most recent past events.
            selection =
                "(" + EVENTS_COL_LIST_ID + " = ?) AND " +
                "(" + EVENTS_COL_EVENT_DATETIME_UTC + " <= ?)";

            selectionArgs = new String[] { Integer.toString(listId), Long.toString(referenceDate.getTime()) };

            orderBy = EVENTS_COL_EVENT_DATETIME_UTC + " DESC";
        }

        SQLiteDatabase db = this.getReadableDatabase();

        // The limit clause "offset, limit" is SQLite's form for skipping offset rows and then
        // returning up to limit rows. For example, offset 20 and limit 11 give rows 21 to 31 of
        // the ordered result.
        Cursor cursor = db.query(
                EVENTS_TABLE_NAME,
                new String[] {
                        EVENTS_COL_ID,
                        EVENTS_COL_LIST_ID,
                        EVENTS_COL_EVENT_DATETIME_UTC,
                        EVENTS_COL_LATITUDE,
                        EVENTS_COL_LONGITUDE,
                        EVENTS_COL_EVENT_JSON
                },
                selection,
                selectionArgs,
                null,
                null,
                orderBy,
                Integer.toString(offset) + ", " + Integer.toString(limit)
        );

        List<Event> eventList = new ArrayList<>();

        while (cursor.moveToNext()) {

            eventList.add(getEvent(cursor));
        }

        cursor.close();

        return eventList;
    }

    /**
     * Looks the id up across all lists and returns null when it is absent.
     * EventListExtendedStorage uses this to choose between insert and update.
     */
    public Event findEvent(String eventId) {

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(
                EVENTS_TABLE_NAME,
                new String[] {
                        EVENTS_COL_ID,
                        EVENTS_COL_LIST_ID,
                        EVENTS_COL_EVENT_DATETIME_UTC,
                        EVENTS_COL_LATITUDE,
                        EVENTS_COL_LONGITUDE,
                        EVENTS_COL_EVENT_JSON
                },
                EVENTS_COL_ID + " = ?",
                new String[] {eventId},
                null,
                null,
                null,
                "1"
        );

        Event event = null;

        if (cursor.moveToFirst()) {

            event = getEvent(cursor);
        }

        cursor.close();

        return event;
    }

    /**
     * Deletes by id whatever list holds the event; deleting an id that does not exist changes
     * nothing.
     */
    public void removeEvent(String eventId) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(EVENTS_TABLE_NAME, EVENTS_COL_ID + " = ?", new String[] { eventId });
    }

    /**
     * Clears the module's events but leaves its list row, and therefore its stored data version,
     * untouched.
     */
    public void removeAllEventsFromList(int listId) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(EVENTS_TABLE_NAME, EVENTS_COL_LIST_ID + " = ?", new String[] { Integer.toString(listId) });
    }

    /**
     * getEventDatetime must be non-null, or getTime throws before anything is written.
     */
    private ContentValues getEventContentValues(int listId, Event event) {

        ContentValues values = new ContentValues();
        values.put(EVENTS_COL_ID, event.getId());
        values.put(EVENTS_COL_LIST_ID, listId);
        values.put(EVENTS_COL_EVENT_DATETIME_UTC, event.getEventDatetime().getTime());
        values.put(EVENTS_COL_LATITUDE, event.getLatitude());
        values.put(EVENTS_COL_LONGITUDE, event.getLongitude());
        values.put(EVENTS_COL_EVENT_JSON, event.getEventJsonString());

        return values;
    }

    /**
     * getColumnIndex returns -1 for a column missing from the projection, so the JSON column must
     * stay in every event query's column list.
     */
    private Event getEvent(Cursor cursor) {

        return Event.safeParse(cursor.getString(cursor.getColumnIndex(EVENTS_COL_EVENT_JSON)));
    }

}
