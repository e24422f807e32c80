/*
 * Stores song lists and their songs in a local SQLite database with two tables: one row per list
 * keyed by its app module id, and one row per song keyed by its string id and tagged with a list
 * id. Write methods turn models into ContentValues through getListContentValues and
 * getSongContentValues, and read methods rebuild models from cursor rows through
 * getSongListExtended and getSong, so the column names in those helpers and in onCreate must stay
 * in step. Insert and update are separate calls, and the caller chooses between them by looking
 * the row up first. Dates are kept as epoch milliseconds in INTEGER columns.
 */
package com.dravodex.adianteapps.lib.songs.storagemanager.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravodex.adianteapps.lib.songs.model.Song;
import com.dravodex.adianteapps.lib.songs.model.SongListExtended;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SongListExtendedDbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "SongListExtended";
	/**
	 * Raising this version makes onUpgrade run, which drops both tables and every stored list and
	 * song.
	 */
	private static final int DATABASE_VERSION = 1;
	
    private static final String LISTS_TABLE_NAME 				= "lists";
    private static final String LIST_COL_APP_MODULE_ID 			= "app_module_id";
    private static final String LIST_COL_CURRENT_DATA_VERSION 	= "current_data_version";
    /**
     * A TEXT column that keeps the timestamp string exactly as the model gives it, unlike
     * last_updated_at, which holds a Date as milliseconds.
     */
    private static final String LIST_COL_LAST_UPDATED_AT_TIMESTAMP = "last_updated_at_timestamp";
    private static final String LIST_COL_DOWNLOAD_TYPE 			= "download_type";
    private static final String LIST_COL_LAST_UPDATED_AT 		= "last_updated_at";
    private static final String LIST_COL_NEXT_DATA_VERSION 		= "next_data_version";
    private static final String LIST_COL_STATUS 				= "status";
    private static final String LIST_COL_STATUS_UPDATED_AT 		= "status_updated_at";
    private static final String SONGS_TABLE_NAME 			= "songs";
    private static final String SONG_COL_ID 				= "id";
    /**
     * Holds the list id passed to insertSong or updateSong; no foreign key links it to the lists
     * table.
     */
    private static final String SONG_COL_LIST_ID 			= "list_id";
    private static final String SONG_COL_TITLE 				= "title";
    private static final String SONG_COL_URL 				= "url";
    private static final String SONG_COL_POSITION 			= "position";
    private static final String SONG_COL_DURATION_SECONDS 	= "duration_seconds";
	
    public SongListExtendedDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
    	// SQLiteOpenHelper calls this only when the database file does not exist yet, so schema
    	// changes need a version bump to reach installed databases.
    	db.execSQL("CREATE TABLE " + LISTS_TABLE_NAME + 
                " (" + 
                LIST_COL_APP_MODULE_ID + " INTEGER PRIMARY KEY, " +
                LIST_COL_CURRENT_DATA_VERSION + " INTEGER, " + 
                LIST_COL_LAST_UPDATED_AT_TIMESTAMP + " TEXT, " + 
                LIST_COL_DOWNLOAD_TYPE + " TEXT, " + 
                LIST_COL_LAST_UPDATED_AT + " INTEGER, " + 
                LIST_COL_NEXT_DATA_VERSION + " INTEGER, " +
                LIST_COL_STATUS + " TEXT, " + 
                LIST_COL_STATUS_UPDATED_AT + " INTEGER " + 
                ")");
    	db.execSQL("CREATE TABLE " + SONGS_TABLE_NAME + 
                " (" + 
                SONG_COL_ID + " TEXT PRIMARY KEY, " + 
                SONG_COL_LIST_ID + " INTEGER, " +
                SONG_COL_TITLE + " TEXT, " + 
                SONG_COL_URL + " TEXT, " + 
                SONG_COL_POSITION + " INTEGER, " + 
                SONG_COL_DURATION_SECONDS + " INTEGER " + 
                ")");
    }

    /**
     * Nothing is migrated: any version change throws away all cached data and rebuilds empty
     * tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + LISTS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + SONGS_TABLE_NAME);
        onCreate(db);
    }
    
    /**
     * The caller must make sure no row with this app module id exists, because insert does not
     * replace a row with the same key, and the returned row id is ignored.
     */
    public void insertList(final SongListExtended list) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert(LISTS_TABLE_NAME, null, getListContentValues(list));
    }
    
    /**
     * Matches on the app module id and rewrites every column; if no row matches, nothing changes
     * and no error is reported.
     */
    public void updateList(final SongListExtended list) {
        SQLiteDatabase db = this.getWritableDatabase();
        String[] whereArgs = { Integer.toString(list.getAppModuleId()) };
        db.update(LISTS_TABLE_NAME, this.getListContentValues(list), LIST_COL_APP_MODULE_ID + " = ?", whereArgs);
    }

    /**
     * Returns null when no list has this app module id.
     */
    public SongListExtended findList(final int appModuleId) {
        SongListExtended ret = null;
        SQLiteDatabase db = this.getReadableDatabase();
        final String[] columns = { LIST_COL_APP_MODULE_ID, LIST_COL_CURRENT_DATA_VERSION, LIST_COL_LAST_UPDATED_AT_TIMESTAMP, LIST_COL_DOWNLOAD_TYPE, 
        		LIST_COL_LAST_UPDATED_AT, LIST_COL_NEXT_DATA_VERSION, LIST_COL_STATUS, LIST_COL_STATUS_UPDATED_AT };
        final String whereClause = LIST_COL_APP_MODULE_ID + " = ?";
        final String[] whereArgs = { Integer.toString(appModuleId) };
        String limit = "1";
        Cursor c = db.query(LISTS_TABLE_NAME, columns, whereClause, whereArgs, null, null, null, limit);
        if( c.moveToFirst() ) {
        	ret = getSongListExtended(c);
        }
        c.close();
        
        return ret;
    }

	/**
	 * getLastUpdatedAt and getStatusUpdatedAt are read through getTime(), so both Dates must be
	 * set before a list is saved.
	 */
	private ContentValues getListContentValues(final SongListExtended list) {
		ContentValues values = new ContentValues();
		values.put(LIST_COL_APP_MODULE_ID, list.getAppModuleId());
		values.put(LIST_COL_CURRENT_DATA_VERSION, list.getCurrentDataVersion());
		values.put(LIST_COL_LAST_UPDATED_AT_TIMESTAMP, list.getLastUpdatedAtTimestamp());
		values.put(LIST_COL_DOWNLOAD_TYPE, list.getDownloadType());
		values.put(LIST_COL_LAST_UPDATED_AT, list.getLastUpdatedAt().getTime());
		values.put(LIST_COL_NEXT_DATA_VERSION, list.getNextDataVersion());
		values.put(LIST_COL_STATUS, list.getStatus());
		values.put(LIST_COL_STATUS_UPDATED_AT, list.getStatusUpdatedAt().getTime());
		return values;
	}
	
	/**
	 * Columns are looked up by name, so their order in the projection does not matter, but every
	 * column read here must be in the projection used by findList.
	 */
	private SongListExtended getSongListExtended(final Cursor c) {
		return new SongListExtended(
				c.getInt(c.getColumnIndex(LIST_COL_APP_MODULE_ID)), 
				c.getInt(c.getColumnIndex(LIST_COL_CURRENT_DATA_VERSION)),
				c.getString(c.getColumnIndex(LIST_COL_LAST_UPDATED_AT_TIMESTAMP)),
				c.getString(c.getColumnIndex(LIST_COL_DOWNLOAD_TYPE)),
				new Date(c.getLong(c.getColumnIndex(LIST_COL_LAST_UPDATED_AT))),
				c.getInt(c.getColumnIndex(LIST_COL_NEXT_DATA_VERSION)),
				c.getString(c.getColumnIndex(LIST_COL_STATUS)),
				new Date(c.getLong(c.getColumnIndex(LIST_COL_STATUS_UPDATED_AT))));
	}
	
    /**
     * The list id comes from the argument, not from the Song, so the same Song object can be
     * stored under any list.
     */
    public void insertSong(int listId, final Song song) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert(SONGS_TABLE_NAME, null, getSongContentValues(listId, song));
    }
    
    /**
     * Matches on the song id only, so an existing song is moved to listId if it was stored under
     * another list.
     */
    public void updateSong(int listId, final Song song) {
        SQLiteDatabase db = this.getWritableDatabase();
        String[] whereArgs = { song.getId() };
        db.update(SONGS_TABLE_NAME, this.getSongContentValues(listId, song), SONG_COL_ID + " = ?", whereArgs);
    }

    /**
     * Returns one page of a list's songs sorted by position; a page past the end returns an empty
     * list.
     */
    public List<Song> getSongs(final int listId, final int startRow, final int maxRows) {
        SQLiteDatabase db = this.getReadableDatabase();
        final String table = SONGS_TABLE_NAME;
        final String[] columns = { SONG_COL_ID, SONG_COL_LIST_ID, SONG_COL_TITLE, SONG_COL_URL, SONG_COL_POSITION, SONG_COL_DURATION_SECONDS };
        final String whereClause = SONG_COL_LIST_ID + " = ?";
        final String[] whereArgs = { Integer.toString(listId) };
        final String orderBy = SONG_COL_POSITION + " ASC";
        // SQLite reads "offset, count" here, so startRow 20 and maxRows 10 give "20, 10", which
        // returns the 21st to the 30th songs by position.
        final String limit = Integer.toString(startRow) + ", " + Integer.toString(maxRows);
        Cursor c = db.query(table, columns, whereClause, whereArgs, null, null, orderBy, limit);
        List<Song> ret = new ArrayList<Song>();
        while( c.moveToNext() ) {
        	ret.add(getSong(c));
        }
        c.close();
        
        return ret;
    }
    
    /**
     * Looks up the id across all lists and returns null when no song has it.
     */
    public Song findSong(String songId) {
        Song ret = null;
        SQLiteDatabase db = this.getReadableDatabase();
        final String[] columns = { SONG_COL_ID, SONG_COL_LIST_ID, SONG_COL_TITLE, SONG_COL_URL, SONG_COL_POSITION, SONG_COL_DURATION_SECONDS };
        final String whereClause = SONG_COL_ID + " = ?";
        final String[] whereArgs = { songId };
        final String limit = "1";
        Cursor c = db.query(SONGS_TABLE_NAME, columns, whereClause, whereArgs, null, null, null, limit);
        if( c.moveToFirst() ) {
        	ret = getSong(c);
        }
        c.close();
        
        return ret;
    }
    
    public void removeSong(String id) {
		final SQLiteDatabase db = this.getWritableDatabase();
		db.delete(SONGS_TABLE_NAME, SONG_COL_ID + " = ?", new String[] { id });
    }

    /**
     * Deletes only song rows; the list row in the lists table stays.
     */
    public void removeAllSongsFromList(int listId) {
		final SQLiteDatabase db = this.getWritableDatabase();
		db.delete(SONGS_TABLE_NAME, SONG_COL_LIST_ID + " = ?", new String[] { Integer.toString(listId) });
    }
    
	private ContentValues getSongContentValues(int listId, final Song song) {
		ContentValues values = new ContentValues();
		values.put(SONG_COL_ID, song.getId());
		values.put(SONG_COL_LIST_ID, listId);
		values.put(SONG_COL_TITLE, song.getTitle());
		values.put(SONG_COL_URL, song.getUrl());
		values.put(SONG_COL_POSITION, song.getPosition());
		values.put(SONG_COL_DURATION_SECONDS, song.getDurationSeconds());
		return values;
	}
	
	/**
	 * list_id is part of the queried columns but is not passed to the Song, so a loaded song has
	 * no list reference.
	 */
	private Song getSong(final Cursor c) {
		return new Song(
				c.getString(c.getColumnIndex(SONG_COL_ID)), 
				c.getString(c.getColumnIndex(SONG_COL_TITLE)),
				c.getString(c.getColumnIndex(SONG_COL_URL)),
				c.getInt(c.getColumnIndex(SONG_COL_POSITION)), 
				c.getInt(c.getColumnIndex(SONG_COL_DURATION_SECONDS)));
	}
    
}
