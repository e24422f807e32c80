/*
 * Keeps skin lists and their skins in a local SQLite database with two tables. The lists table has
 * one row per app module, holding version, download type, timestamps and status. The skins table
 * has one row per skin, holding its id, owning list id, position and full JSON. Writes come as
 * separate insert and update methods, so callers check for an existing row first, as
 * InstapicSkinListExtendedStorage does. Reads rebuild list objects from their columns and skins
 * from their stored JSON, and each cursor is closed before the method returns.
 */
package com.dravodex.adianteapps.lib.instapic.storagemanager.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.dravodex.adianteapps.lib.instapic.model.InstapicSkin;
import com.dravodex.adianteapps.lib.instapic.model.InstapicSkinListExtended;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InstapicSkinListExtendedDbHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes onUpgrade drop both tables, discarding all stored lists and skins.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "InstapicListExtended";

    private static final String LISTS_TABLE_NAME = "lists";
    private static final String LIST_COL_APP_MODULE_ID = "app_module_id";
    private static final String LIST_COL_CURRENT_DATA_VERSION = "current_data_version";
    private static final String LIST_COL_LAST_UPDATED_AT_TIMESTAMP = "last_updated_at_timestamp";
    private static final String LIST_COL_DOWNLOAD_TYPE = "download_type";
    private static final String LIST_COL_LAST_UPDATED_AT = "last_updated_at";
    private static final String LIST_COL_NEXT_DATA_VERSION = "next_data_version";
    private static final String LIST_COL_STATUS = "status";
    private static final String LIST_COL_STATUS_UPDATED_AT = "status_updated_at";

    private static final String INSTAPIC_SKINS_TABLE_NAME = "instapic_skins";
    private static final String INSTAPIC_SKINS_COL_ID = "id";
    private static final String INSTAPIC_SKINS_COL_LIST_ID = "list_id";
    private static final String INSTAPIC_SKINS_COL_POSITION = "position";
    private static final String INSTAPIC_SKINS_COL_INSTAPIC_SKIN_JSON = "instapic_skin_json";


    public InstapicSkinListExtendedDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The app module id is the list's primary key, so each module has at most one list row;
        // the two dates are stored as epoch milliseconds in INTEGER columns.
        String sql = "CREATE TABLE " + LISTS_TABLE_NAME + " (" +
                LIST_COL_APP_MODULE_ID + " INTEGER PRIMARY KEY, " +
                LIST_COL_CURRENT_DATA_VERSION + " INTEGER, " +
                LIST_COL_LAST_UPDATED_AT_TIMESTAMP + " TEXT, " +
                LIST_COL_DOWNLOAD_TYPE + " TEXT, " +
                LIST_COL_LAST_UPDATED_AT + " INTEGER, " +
                LIST_COL_NEXT_DATA_VERSION + " INTEGER, " +
                LIST_COL_STATUS + " TEXT, " +
                LIST_COL_STATUS_UPDATED_AT + " INTEGER )";

        sqLiteDatabase.execSQL(sql);


        // Skin ids are unique across the whole table, not per list, so one id cannot sit in two
        // lists at once; list_id is not declared as a foreign key and has no index.
        sql = "CREATE TABLE " + INSTAPIC_SKINS_TABLE_NAME + " (" +
                INSTAPIC_SKINS_COL_ID + " TEXT PRIMARY KEY, " +
                INSTAPIC_SKINS_COL_LIST_ID + " INTEGER, " +
                INSTAPIC_SKINS_COL_POSITION + " INTEGER, " +
                INSTAPIC_SKINS_COL_INSTAPIC_SKIN_JSON + " TEXT )";

        sqLiteDatabase.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Drops rather than migrates, so any version change starts from empty tables.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + LISTS_TABLE_NAME);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + INSTAPIC_SKINS_TABLE_NAME);
        onCreate(sqLiteDatabase);
    }

    /**
     * SQLiteDatabase.insert returns -1 on a primary key clash rather than throwing, and this
     * method returns nothing, so callers must use updateList for a module already stored.
     */
    public void insertList(InstapicSkinListExtended instapicSkinListExtended) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = getListContentValues(instapicSkinListExtended);
        db.insert(LISTS_TABLE_NAME, null, values);
    }

    public void updateList(InstapicSkinListExtended instapicSkinListExtended) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = getListContentValues(instapicSkinListExtended);
        // Matches on the module id taken from the object itself; if no row has that id, nothing is
        // written.
        db.update(LISTS_TABLE_NAME, values, LIST_COL_APP_MODULE_ID + " = ?", new String[] { Integer.toString(instapicSkinListExtended.getAppModuleId())});
    }

    /**
     * Returns null when the module has no list row.
     */
    public InstapicSkinListExtended findList(int appModuleId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query(LISTS_TABLE_NAME,
                            new String[] {LIST_COL_APP_MODULE_ID, LIST_COL_CURRENT_DATA_VERSION, LIST_COL_LAST_UPDATED_AT_TIMESTAMP,
                                LIST_COL_DOWNLOAD_TYPE, LIST_COL_LAST_UPDATED_AT, LIST_COL_NEXT_DATA_VERSION, LIST_COL_STATUS, LIST_COL_STATUS_UPDATED_AT },
                                LIST_COL_APP_MODULE_ID + " = ?",
                            new String[] { Integer.toString(appModuleId) },
                            null,
                            null,
                            null,
                            "1");
        InstapicSkinListExtended instapicSkinListExtended;
        if (c.moveToFirst()) {
            instapicSkinListExtended = getInstapicListExtended(c);
        } else {
            instapicSkinListExtended = null;
        }
        c.close();

        return instapicSkinListExtended;
    }

    private ContentValues getListContentValues(InstapicSkinListExtended instapicSkinListExtended) {
        ContentValues values = new ContentValues();
        values.put(LIST_COL_APP_MODULE_ID, instapicSkinListExtended.getAppModuleId());
        values.put(LIST_COL_CURRENT_DATA_VERSION, instapicSkinListExtended.getCurrentDataVersion());
        values.put(LIST_COL_LAST_UPDATED_AT_TIMESTAMP, instapicSkinListExtended.getLastUpdatedAtTimestamp());
        values.put(LIST_COL_DOWNLOAD_TYPE, instapicSkinListExtended.getDownloadType());
        // Both dates must be non-null, since getTime is called on them; getInstapicListExtended
        // turns the stored milliseconds back into Date objects.
        values.put(LIST_COL_LAST_UPDATED_AT, instapicSkinListExtended.getLastUpdatedAt().getTime());
        values.put(LIST_COL_NEXT_DATA_VERSION, instapicSkinListExtended.getNextDataVersion());
        values.put(LIST_COL_STATUS, instapicSkinListExtended.getStatus());
        values.put(LIST_COL_STATUS_UPDATED_AT, instapicSkinListExtended.getStatusUpdatedAt().getTime());

        return values;
    }

    private InstapicSkinListExtended getInstapicListExtended(Cursor c) {
        // Columns are looked up by name, so their order in the query's projection does not matter.
        return new InstapicSkinListExtended(
                c.getInt(c.getColumnIndex(LIST_COL_APP_MODULE_ID)),
                c.getInt(c.getColumnIndex(LIST_COL_CURRENT_DATA_VERSION)),
                c.getString(c.getColumnIndex(LIST_COL_LAST_UPDATED_AT_TIMESTAMP)),
                c.getString(c.getColumnIndex(LIST_COL_DOWNLOAD_TYPE)),
                new Date(c.getLong(c.getColumnIndex(LIST_COL_LAST_UPDATED_AT))),
                c.getInt(c.getColumnIndex(LIST_COL_NEXT_DATA_VERSION)),
                c.getString(c.getColumnIndex(LIST_COL_STATUS)),
                new Date(c.getLong(c.getColumnIndex(LIST_COL_STATUS_UPDATED_AT))));
    }



    public void insertInstapicSkin(int listId, InstapicSkin instapicSkin) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = getInstapicSkinContentValues(listId, instapicSkin);
        db.insert(INSTAPIC_SKINS_TABLE_NAME, null, values);
    }

    /**
     * Matches on skin id alone and rewrites list_id and position, so updating a skin with another
     * listId moves it into that list.
     */
    public void updateInstapicSkin(int listId, InstapicSkin instapicSkin) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = getInstapicSkinContentValues(listId, instapicSkin);
        db.update(INSTAPIC_SKINS_TABLE_NAME, values, INSTAPIC_SKINS_COL_ID + " = ?", new String[] { instapicSkin.getId()});
    }

    /**
     * Returns the skins of one list with the highest position first; the limit clause "offset,
     * limit" skips offset rows and then takes limit, so offset 20 and limit 11 give the 21st to
     * 31st rows.
     */
    public List<InstapicSkin> getInstapicSkins(int listId, int offset, int limit) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query(INSTAPIC_SKINS_TABLE_NAME,
                new String[] {INSTAPIC_SKINS_COL_ID, INSTAPIC_SKINS_COL_LIST_ID, INSTAPIC_SKINS_COL_POSITION, INSTAPIC_SKINS_COL_INSTAPIC_SKIN_JSON },
                INSTAPIC_SKINS_COL_LIST_ID + " = ?",
                new String[] { Integer.toString(listId) },
                null,
                null,
                INSTAPIC_SKINS_COL_POSITION + " DESC",
                Integer.toString(offset) + ", " + Integer.toString(limit));
        List<InstapicSkin> list = new ArrayList<InstapicSkin>();
        while (c.moveToNext()) {
            // Only the JSON column feeds the result; the id, list and position columns are fetched
            // but not used.
            InstapicSkin instapicSkin = getInstapicSkin(c);
            list.add(instapicSkin);
        }
        c.close();

        return list;
    }

    /**
     * Searches by id across every list, not just one; returns null when absent.
     */
    public InstapicSkin findInstapicSkin(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query(INSTAPIC_SKINS_TABLE_NAME,
                new String[] {INSTAPIC_SKINS_COL_ID, INSTAPIC_SKINS_COL_LIST_ID, INSTAPIC_SKINS_COL_POSITION, INSTAPIC_SKINS_COL_INSTAPIC_SKIN_JSON},
                INSTAPIC_SKINS_COL_ID + " = ?",
                new String[] { id },
                null,
                null,
                null,
                "1");
        InstapicSkin instapicSkin;
        if (c.moveToFirst()) {
            instapicSkin = getInstapicSkin(c);
        } else {
            instapicSkin = null;
        }
        c.close();

        return instapicSkin;
    }

    /**
     * Deletes by id in whatever list holds the skin; an unknown id deletes nothing.
     */
    public void removeInstapicSkin(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(INSTAPIC_SKINS_TABLE_NAME, INSTAPIC_SKINS_COL_ID + " = ?", new String[] { id});
    }

    /**
     * Clears the skins of one list and leaves its row in the lists table untouched.
     */
    public void removeAllInstapicSkinsFromList(int listId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(INSTAPIC_SKINS_TABLE_NAME,
                INSTAPIC_SKINS_COL_LIST_ID + " = ?",
                new String[] { Integer.toString(listId)});
    }

    public int getInstapicSkinsCount(int listId) {
        int cnt;
        SQLiteDatabase db = this.getReadableDatabase();
        // listId is an int, so concatenating it into the SQL yields a plain number; count(*)
        // always returns one row, with 0 for an empty or unknown list.
        String sql = "select count(*) from " + INSTAPIC_SKINS_TABLE_NAME + " where " + INSTAPIC_SKINS_COL_LIST_ID + " = " + listId;
        SQLiteStatement statement = db.compileStatement(sql);
        // simpleQueryForLong reads that single value; the cast to int holds for any count below
        // about 2.1 billion.
        cnt = (int) statement.simpleQueryForLong();
        statement.close();
        return cnt;
    }

    /**
     * Positions are not declared unique; if two skins of a list share one, the query has no ORDER
     * BY, so which one comes back is not fixed.
     */
    public InstapicSkin findInstapicSkinByPosition(int listId, int position) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query(INSTAPIC_SKINS_TABLE_NAME,
                new String[] {INSTAPIC_SKINS_COL_ID, INSTAPIC_SKINS_COL_LIST_ID, INSTAPIC_SKINS_COL_POSITION, INSTAPIC_SKINS_COL_INSTAPIC_SKIN_JSON},
                INSTAPIC_SKINS_COL_LIST_ID + " = ? AND " + INSTAPIC_SKINS_COL_POSITION + " = ?",
                new String[] { Integer.toString(listId), Integer.toString(position) },
                null,
                null,
                null,
                "1");
        InstapicSkin instapicSkin;
        if (c.moveToFirst()) {
            instapicSkin = getInstapicSkin(c);
        } else {
            instapicSkin = null;
        }
        c.close();

        return instapicSkin;
    }

    private ContentValues getInstapicSkinContentValues(int listId, InstapicSkin instapicSkin) {
        ContentValues values = new ContentValues();
        values.put(INSTAPIC_SKINS_COL_ID, instapicSkin.getId());
        values.put(INSTAPIC_SKINS_COL_LIST_ID, listId);
        values.put(INSTAPIC_SKINS_COL_POSITION, instapicSkin.getPosition());
        // The whole skin is kept as its JSON string, which getInstapicSkin later parses back.
        values.put(INSTAPIC_SKINS_COL_INSTAPIC_SKIN_JSON, instapicSkin.getInstapicSkinJsonString());

        return values;
    }

    private InstapicSkin getInstapicSkin(Cursor c) {
        return InstapicSkin.safeParse(c.getString(c.getColumnIndex(INSTAPIC_SKINS_COL_INSTAPIC_SKIN_JSON)));
    }
}
