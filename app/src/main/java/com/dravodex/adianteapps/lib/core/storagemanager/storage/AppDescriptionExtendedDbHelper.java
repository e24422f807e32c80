/*
 * Stores extended app description records in a SQLite table keyed by app code. Each record keeps
 * its description only as the name of a JSON file, and its two dates as epoch milliseconds. Every
 * write goes through getContentValues. Every read goes through getAppDescriptionExtended, which
 * rebuilds the description by parsing the named file and yields null when that file is absent.
 * onUpgrade drops and recreates the table, so an upgrade discards every stored row.
 */
package com.dravodex.adianteapps.lib.core.storagemanager.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravodex.adianteapps.lib.core.model.AppDescription;
import com.dravodex.adianteapps.lib.core.model.AppDescriptionExtended;

import java.util.ArrayList;
import java.util.Date;

public class AppDescriptionExtendedDbHelper extends SQLiteOpenHelper {
	private final static String DATABASE_NAME = "AppDescriptionExtended";
	private final static String TABLE_NAME = "app_descriptions";
	/**
	 * Raising this number makes onUpgrade run on existing installs, which throws away all stored
	 * rows.
	 */
	private final static int DATABASE_VERSION = 2;

	private final static String COL_CODE = "code";
	private final static String COL_APP_DESCRIPTION = "app_description";
	private final static String COL_LAST_UPDATED_AT = "last_updated";
	private final static String COL_NEXT_VERSION = "next_version";
	private final static String COL_STATUS = "status";
	private final static String COL_STATUS_UPDATED_AT = "status_updated_at";

	public AppDescriptionExtendedDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Declaring code as INTEGER PRIMARY KEY allows at most one row per app code, which the
		// replace-on-conflict insert and the code-based update both depend on.
		String query = "CREATE TABLE " + TABLE_NAME + " ("
				+ COL_CODE + " INTEGER PRIMARY KEY , "
				+ COL_APP_DESCRIPTION + " TEXT, "
				+ COL_LAST_UPDATED_AT + " INTEGER, "
				+ COL_NEXT_VERSION + " INTEGER, "
				+ COL_STATUS + " TEXT, "
				+ COL_STATUS_UPDATED_AT + " INTEGER )";
		db.execSQL(query);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops the table instead of migrating it, so rows written under the old schema are lost
		// and must be stored again.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	/**
	 * Replaces a row with the same code, such as one whose JSON file is gone and so reads as no
	 * row at all.
	 */
	public void insert(AppDescriptionExtended appDescriptionExtended) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = getContentValues(appDescriptionExtended);
		// The conflict that triggers replacement is a clash on the code primary key, so a code
		// that is already present never produces a second row.
		db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void update(AppDescriptionExtended appDescriptionExtended) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = getContentValues(appDescriptionExtended);
		// Changes nothing when no row has this code, because there is no insert fallback;
		// AppDescriptionExtendedStorage.put decides between insert and update.
		db.update(TABLE_NAME, values, COL_CODE + " = ?", new String[] { String.valueOf(appDescriptionExtended.getAppCode()) });
	}

	private ContentValues getContentValues(
			AppDescriptionExtended appDescriptionExtended) {
		ContentValues values = new ContentValues();
		// The app description, last-updated date and status date must all be non-null, because
		// getJsonFileName and getTime are called on them. Only the JSON file name is stored, not
		// the parsed content.
		values.put(COL_CODE, appDescriptionExtended.getAppCode());
		values.put(COL_APP_DESCRIPTION, appDescriptionExtended.getAppDescription().getJsonFileName());
		// Dates are stored as milliseconds since the epoch and are turned back into Date objects
		// in getAppDescriptionExtended.
		values.put(COL_LAST_UPDATED_AT, appDescriptionExtended.getLastUpdatedAt().getTime());
		values.put(COL_NEXT_VERSION, appDescriptionExtended.getNextVersion());
		values.put(COL_STATUS, appDescriptionExtended.getStatus());
		values.put(COL_STATUS_UPDATED_AT, appDescriptionExtended.getStatusUpdatedAt().getTime());
		return values;
	}

	private AppDescriptionExtended getAppDescriptionExtended(Cursor cursor) {
		// Check that the JSON file resource exists, otherwise, this row is not valid
		String jsonFileName = cursor.getString(cursor.getColumnIndex(COL_APP_DESCRIPTION));
		// A row that fails this check still stays in the table. It reads as absent only until a
		// later insert replaces it.
		if (jsonFileName != null && FileStorage.exists(jsonFileName)) {
			return new AppDescriptionExtended(
					cursor.getInt(cursor.getColumnIndex(COL_CODE)),
					AppDescription.safeParse(jsonFileName),
					new Date(cursor.getLong(cursor.getColumnIndex(COL_LAST_UPDATED_AT))),
					cursor.getInt(cursor.getColumnIndex(COL_NEXT_VERSION)),
					cursor.getString(cursor.getColumnIndex(COL_STATUS)),
					new Date(cursor.getLong(cursor.getColumnIndex(COL_STATUS_UPDATED_AT)))
			);
		}
		else {
			return null;
		}
	}

	public AppDescriptionExtended find(int appCode) {
		SQLiteDatabase db = this.getReadableDatabase();

		// The limit of "1" returns at most one row, and the primary key already guarantees that.
		Cursor cursor = db.query(TABLE_NAME, new String[] { COL_CODE, COL_APP_DESCRIPTION, COL_LAST_UPDATED_AT, COL_NEXT_VERSION, COL_STATUS, COL_STATUS_UPDATED_AT },
				COL_CODE + " = ?", new String[] { String.valueOf(appCode) },
				null, null, null, "1");
		AppDescriptionExtended appDescriptionExtended = null;
		// moveToFirst is false when no row matches, so the result stays null.
		if (cursor.moveToFirst()) {
			appDescriptionExtended = getAppDescriptionExtended(cursor);
		}
		// The cursor is closed before returning, because the built object copies its values out of
		// the cursor and does not keep it.
		cursor.close();
		return appDescriptionExtended;
	}

	public ArrayList<AppDescriptionExtended> all(int start, int limit) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_NAME, new String[] { COL_CODE, COL_APP_DESCRIPTION, COL_LAST_UPDATED_AT, COL_NEXT_VERSION, COL_STATUS, COL_STATUS_UPDATED_AT },
				null, null,
				null, null, COL_CODE + " ASC", Integer.toString(start) + ", " + Integer.toString(limit));
		ArrayList<AppDescriptionExtended> appDescriptions = new ArrayList<AppDescriptionExtended>();
		while (cursor.moveToNext()) {
			// A row whose JSON file is missing adds a null entry, so the list can hold nulls and
			// its size can exceed the number of usable records.
			appDescriptions.add(getAppDescriptionExtended(cursor));
		}
		cursor.close();
		return appDescriptions;
	}
}
