/*
 * Stores one HtmlContentsExtended record per app module id in a single SQLite table and turns rows
 * back into model objects. On write, getContentValues flattens the nested HtmlContents (data
 * version and contents) and the two Date fields into one ContentValues, with each Date stored as
 * epoch milliseconds. On read, find fetches the matching row and rebuilds the object through
 * getHtmlContentsExtended. insertContents and updateContents do not check whether a row already
 * exists, so the caller must pick the right one.
 */
package com.dravodex.adianteapps.lib.html.storagemanager.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravodex.adianteapps.lib.html.model.HtmlContents;
import com.dravodex.adianteapps.lib.html.model.HtmlContentsExtended;

import java.util.Date;

public class HtmlContentsExtendedDbHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes onUpgrade run on the next open, and that discards every stored
     * row.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "HtmlContentsExtended";
    private static final String TABLE_NAME = "html_contents";

    /**
     * This is the primary key, so there is at most one row per app module id, and a second insert
     * with the same id is rejected by SQLite.
     */
    private static final String COL_APP_MODULE_ID = "app_module_id";
    private static final String COL_CURRENT_DATA_VERSION = "current_data_version";
    private static final String COL_CONTENTS = "contents";
    private static final String COL_LAST_UPDATED_AT = "last_updated";
    private static final String COL_NEXT_DATA_VERSION = "next_data_version";
    private static final String COL_STATUS = "status";
    private static final String COL_STATUS_UPDATED_AT = "status_updated_at";

    public HtmlContentsExtendedDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dates go into INTEGER columns as milliseconds and the status goes into TEXT. Column
        // order here does not matter to the reader, which looks columns up by name.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + COL_APP_MODULE_ID + " INTEGER PRIMARY KEY, "
                + COL_CURRENT_DATA_VERSION + " INTEGER, "
                + COL_CONTENTS + " TEXT, "
                + COL_LAST_UPDATED_AT + " INTEGER, "
                + COL_NEXT_DATA_VERSION + " INTEGER, "
                + COL_STATUS + " TEXT, "
                + COL_STATUS_UPDATED_AT + " INTEGER "
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops and recreates the table whatever the version pair is, so stored contents are lost
        // and must be fetched again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void insertContents(HtmlContentsExtended htmlContentsExtended) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = getContentValues(htmlContentsExtended);

        // Inserting Row
        db.insert(TABLE_NAME, null, values);
    }

    public void updateContents(HtmlContentsExtended htmlContentsExtended) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = getContentValues(htmlContentsExtended);

        // Matches on the app module id taken from the object itself. If no row has that id,
        // nothing is written and no row is created.
        db.update(TABLE_NAME, values,
                COL_APP_MODULE_ID + " = ?",
                new String[] {String.valueOf(htmlContentsExtended.getAppModuleId())});
    }

    public HtmlContentsExtended find(int appModuleId) {
        HtmlContentsExtended result = null;

        SQLiteDatabase db = this.getReadableDatabase();

        // The id is passed as a bound string argument, and the limit "1" returns at most one row,
        // which the primary key already implies.
        Cursor c = db.query(TABLE_NAME,
                new String[] {
                        COL_APP_MODULE_ID,
                        COL_CURRENT_DATA_VERSION,
                        COL_CONTENTS,
                        COL_LAST_UPDATED_AT,
                        COL_NEXT_DATA_VERSION,
                        COL_STATUS,
                        COL_STATUS_UPDATED_AT
                },
                COL_APP_MODULE_ID + " = ?",
                new String[] { String.valueOf(appModuleId) }, null, null, null, "1");

        // An empty cursor leaves result null, which callers treat as no stored row for this
        // module.
        if (c.moveToFirst()) {
            result = getHtmlContentsExtended(c);
        }

        // Only the cursor is closed here; the helper keeps the database open.
        c.close();

        return result;
    }

    private ContentValues getContentValues(HtmlContentsExtended htmlContentsExtended) {
        ContentValues values = new ContentValues();
        values.put(COL_APP_MODULE_ID, htmlContentsExtended.getAppModuleId());
        values.put(COL_CURRENT_DATA_VERSION, htmlContentsExtended.getHtmlContents().getDataVersion());
        values.put(COL_CONTENTS, htmlContentsExtended.getHtmlContents().getContents());
        // getTime() gives epoch milliseconds; for example, a Date 1.5 seconds after the epoch is
        // stored as 1500. Both Date fields must be non-null, because getTime is called on them.
        values.put(COL_LAST_UPDATED_AT, htmlContentsExtended.getLastUpdatedAt().getTime());
        values.put(COL_NEXT_DATA_VERSION, htmlContentsExtended.getNextDataVersion());
        values.put(COL_STATUS, htmlContentsExtended.getStatus());
        values.put(COL_STATUS_UPDATED_AT, htmlContentsExtended.getStatusUpdatedAt().getTime());
        return values;
    }

    /**
     * Reads the cursor's current row. Columns are found by name, so the cursor must contain all
     * seven columns selected in find. Stored milliseconds become Date objects again, and a NULL
     * integer column comes back as 0 from getInt.
     */
    private HtmlContentsExtended getHtmlContentsExtended(Cursor c) {

        HtmlContents htmlContents = new HtmlContents(
                c.getInt(c.getColumnIndex(COL_CURRENT_DATA_VERSION)),
                c.getString(c.getColumnIndex(COL_CONTENTS)));

        return new HtmlContentsExtended(
                c.getInt(c.getColumnIndex(COL_APP_MODULE_ID)),
                htmlContents,
                new Date(c.getLong(c.getColumnIndex(COL_LAST_UPDATED_AT))),
                c.getInt(c.getColumnIndex(COL_NEXT_DATA_VERSION)),
                c.getString(c.getColumnIndex(COL_STATUS)),
                new Date(c.getLong(c.getColumnIndex(COL_STATUS_UPDATED_AT))));
    }
}
