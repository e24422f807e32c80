/*
 * Keeps the image cache in a SQLite database with two tables. The lists table has one row per app
 * module, holding its data version, update markers and status. The images table has one row per
 * image, holding the module id, a position and the image serialized as JSON. List rows are written
 * from and rebuilt into ImageListExtended objects, with dates stored as epoch milliseconds, while
 * image rows are rebuilt only from their JSON column. insert and update never fall back to each
 * other, so callers such as ImageListExtendedStorage look a row up first to choose between them.
 */
package com.dravodex.adianteapps.lib.images.storagemanager.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.dravodex.adianteapps.lib.images.model.Image;
import com.dravodex.adianteapps.lib.images.model.ImageListExtended;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImageListExtendedDbHelper extends SQLiteOpenHelper {

	/**
	 * Database version.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "ImageListExtended";

	private static final String LISTS_TABLE_NAME = "lists";
	private static final String LIST_COL_APP_MODULE_ID = "app_module_id";
	private static final String LIST_COL_CURRENT_DATA_VERSION = "current_data_version";
	private static final String LIST_COL_LAST_UPDATED_AT_TIMESTAMP = "last_updated_at_timestamp";	
	private static final String LIST_COL_DOWNLOAD_TYPE = "download_type";	
	private static final String LIST_COL_LAST_UPDATED_AT = "last_updated_at";	
	private static final String LIST_COL_NEXT_DATA_VERSION = "next_data_version";	
	private static final String LIST_COL_STATUS = "status";
	private static final String LIST_COL_STATUS_UPDATED_AT = "status_updated_at";	
	
	private static final String IMAGES_TABLE_NAME = "images";
	/**
	 * The image id is the primary key across the whole table, not per list, so one id can belong
	 * to only one module at a time.
	 */
	private static final String IMAGES_COL_ID = "id";
	/**
	 * Holds the app module id; images are tied to lists only by this value, with no foreign key.
	 */
	private static final String IMAGES_COL_LIST_ID = "list_id";
	private static final String IMAGES_COL_POSITION = "position";
	private static final String IMAGES_COL_IMAGE_JSON = "image_json";

	public ImageListExtendedDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + LISTS_TABLE_NAME + " (" + 			
				LIST_COL_APP_MODULE_ID + " INTEGER PRIMARY KEY, " + 
				LIST_COL_CURRENT_DATA_VERSION + " INTEGER, " +
				LIST_COL_LAST_UPDATED_AT_TIMESTAMP + " TEXT, " +
				LIST_COL_DOWNLOAD_TYPE + " TEXT, " +
				LIST_COL_LAST_UPDATED_AT + " INTEGER, " +			
				LIST_COL_NEXT_DATA_VERSION + " INTEGER, " +
				LIST_COL_STATUS + " TEXT, " +			
				LIST_COL_STATUS_UPDATED_AT + " INTEGER " + 				
								 
				")"); 

		db.execSQL("CREATE TABLE " + IMAGES_TABLE_NAME + " (" + 			
				IMAGES_COL_ID + " TEXT PRIMARY KEY, " + 
				IMAGES_COL_LIST_ID + " INTEGER, " +
				IMAGES_COL_POSITION + " INTEGER, " +
				IMAGES_COL_IMAGE_JSON + " TEXT " +				
								 
				")"); 
		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops both tables. Raising DATABASE_VERSION therefore discards every
		// cached list and image, and the next startDownloadData finds no record and starts a full
		// download.
		db.execSQL("DROP TABLE IF EXISTS " + LISTS_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + IMAGES_TABLE_NAME);
		onCreate(db);
	}
	
	//ImageListExtended public methods
	
	public void insertList(ImageListExtended imageListExtended) {
		// A module id that already exists breaks the primary key, and insert fails without
		// replacing the row, which is why putListExtended checks first.
		getWritableDatabase().insert(LISTS_TABLE_NAME, null,
				getListContentValues(imageListExtended));
	}

	public void updateList(ImageListExtended imageListExtended) {		
		String whereClause = LIST_COL_APP_MODULE_ID + " = ?";
		String[] parameters = new String[] { Integer.toString(imageListExtended
				.getAppModuleId()) };			
		// Matches on the module id only; when no row exists, nothing changes.
		getWritableDatabase().update(LISTS_TABLE_NAME,
				getListContentValues(imageListExtended), whereClause,
				parameters);		
	}		

	public ImageListExtended findList(int appModuleId) {		
		String[] columns = new String[] { LIST_COL_APP_MODULE_ID, LIST_COL_CURRENT_DATA_VERSION,
				LIST_COL_LAST_UPDATED_AT_TIMESTAMP, LIST_COL_DOWNLOAD_TYPE,
				LIST_COL_LAST_UPDATED_AT, LIST_COL_NEXT_DATA_VERSION, LIST_COL_STATUS,
				LIST_COL_STATUS_UPDATED_AT };
		String whereClause = LIST_COL_APP_MODULE_ID + " = ?";
		String[] parameters = new String[] { Integer.toString(appModuleId) };
		String groupBy = null;
		String having = null;
		// app_module_id is the primary key, so at most one row can match anyway.
		String limit = "1";
		SQLiteDatabase dataBase = getReadableDatabase();
		Cursor cursor = dataBase.query(LISTS_TABLE_NAME, columns, whereClause,
				parameters, groupBy, having, null, limit);
		ImageListExtended imageListExtended = null;
		// Returns null when the module has no row, which the manager treats as no data downloaded.
		if (cursor.moveToFirst()) {
			imageListExtended = getImageListExtended(cursor);
		}
		cursor.close();
		return imageListExtended;
	}

	private ContentValues getListContentValues(ImageListExtended imageListExtended) {		
		ContentValues listContentValues = new ContentValues();
		listContentValues.put(LIST_COL_APP_MODULE_ID, imageListExtended.getAppModuleId());
		listContentValues.put(LIST_COL_CURRENT_DATA_VERSION,
				imageListExtended.getCurrentDataVersion());
		listContentValues.put(LIST_COL_LAST_UPDATED_AT_TIMESTAMP, imageListExtended
				.getLastUpdatedAtTimestamp());
		listContentValues.put(LIST_COL_DOWNLOAD_TYPE, imageListExtended.getDownloadType());		
		// Both dates are stored as milliseconds since the epoch. A null lastUpdatedAt or
		// statusUpdatedAt throws NullPointerException here, so both must be set before saving.
		listContentValues.put(LIST_COL_LAST_UPDATED_AT, imageListExtended
				.getLastUpdatedAt().getTime());
		listContentValues.put(LIST_COL_NEXT_DATA_VERSION, imageListExtended.getNextDataVersion());
		listContentValues.put(LIST_COL_STATUS, imageListExtended.getStatus());		
		listContentValues.put(LIST_COL_STATUS_UPDATED_AT, imageListExtended
				.getStatusUpdatedAt().getTime());
		return listContentValues;
	}
	
	/**
	 * Columns are looked up by name, so the query must request every column read here; findList
	 * asks for all eight.
	 */
	private ImageListExtended getImageListExtended(Cursor cursor) {
		return new ImageListExtended(
				cursor.getInt(cursor.getColumnIndex(LIST_COL_APP_MODULE_ID)),
				cursor.getInt(cursor.getColumnIndex(LIST_COL_CURRENT_DATA_VERSION)),
				cursor.getString(cursor.getColumnIndex(LIST_COL_LAST_UPDATED_AT_TIMESTAMP)),
				cursor.getString(cursor.getColumnIndex(LIST_COL_DOWNLOAD_TYPE)),
				new Date(cursor.getLong(cursor.getColumnIndex(LIST_COL_LAST_UPDATED_AT))),
				cursor.getInt(cursor.getColumnIndex(LIST_COL_NEXT_DATA_VERSION)),
				cursor.getString(cursor.getColumnIndex(LIST_COL_STATUS)),
				new Date(cursor.getLong(cursor.getColumnIndex(LIST_COL_STATUS_UPDATED_AT))));
	}	

	//Image public methods
	
	public void insertImage(int appModuleId, Image image) {
		getWritableDatabase().insert(IMAGES_TABLE_NAME, null,
				getImageContentValues(appModuleId, image));
	}

	public void updateImage(int appModuleId, Image image) {
		
		String where = IMAGES_COL_ID + " = ?";
		String[] parameters = new String[] { image.getId() };
		
		// Matches on id alone and also rewrites list_id, so updating with a different module id
		// moves the image to that module.
		getWritableDatabase().update(IMAGES_TABLE_NAME,
				getImageContentValues(appModuleId, image), where,
				parameters);		
	}
	
	public List<Image> getImages(int appModuleId, int offset, int limit) {
		SQLiteDatabase db = getReadableDatabase();
		String selection = IMAGES_COL_LIST_ID + " = ?";
		String[] selectionArgs = { Integer.toString(appModuleId) };
		String[] columns = new String[] {IMAGES_COL_ID,IMAGES_COL_LIST_ID,IMAGES_COL_POSITION,IMAGES_COL_IMAGE_JSON};				
		String groupBy = null;
		String having = null;
		// Highest position comes first. SQLite reads "offset, limit" as skip offset rows, then
		// return up to limit rows. For example, offset 20 and limit 11 return the 21st to 31st
		// rows in that order.
		String orderBy = IMAGES_COL_POSITION + " DESC";
		String limitStr = Integer.toString(offset) + ", " + Integer.toString(limit);
		Cursor cursor = db.query(IMAGES_TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limitStr);		
		List<Image> imageList = new ArrayList<Image>();		
		while (cursor.moveToNext()) {
			Image image = getImage(cursor);
			imageList.add(image);
		}
		cursor.close();
		return imageList;
	}
	
	public Image findImage(String id) {
		SQLiteDatabase db = getReadableDatabase();
		String selection = IMAGES_COL_ID + " = ?";
		String[] selectionArgs = { id };
		String[] columns = new String[] {IMAGES_COL_ID,IMAGES_COL_LIST_ID,IMAGES_COL_POSITION,IMAGES_COL_IMAGE_JSON};				
		String groupBy = null;
		String having = null;
		String orderBy = null;
		String limit = "1";
		Cursor cursor = db.query(IMAGES_TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit);		
		Image image = null;		
		if (cursor.moveToFirst()) {
			image = getImage(cursor);			
		}
		cursor.close();
		return image;
	}
	
	public void removeImage(String id) {
		getWritableDatabase().delete(IMAGES_TABLE_NAME,IMAGES_COL_ID + " = ?",
				new String[] {id});
	}
	
	public void removeAllImagesFromList(int imageListId) {
		getWritableDatabase().delete(IMAGES_TABLE_NAME,IMAGES_COL_LIST_ID + " = ?",
				new String[] {Integer.toString(imageListId)});
	}
	
	public int getImagesCount(int imageListId) {
		SQLiteDatabase db = getReadableDatabase();
		// The module id is an int, so it is concatenated as a plain number. The long count is
		// narrowed to int.
		String sql = "select count(*) from " +IMAGES_TABLE_NAME+ " where " + IMAGES_COL_LIST_ID + " = " + imageListId;
		SQLiteStatement statement = db.compileStatement(sql);
		int result = (int)statement.simpleQueryForLong();
		statement.close();
		return result;
	}
	
	public Image findImageByPosition(int appModuleId, int position) {		
		SQLiteDatabase db = getReadableDatabase();
		// Position is matched exactly, not used as an index into the sorted list. If several rows
		// share a position, whichever row SQLite finds first is returned.
		String selection = IMAGES_COL_LIST_ID + " = ? AND " + IMAGES_COL_POSITION + " = ?";
		String[] selectionArgs = { Integer.toString(appModuleId), Integer.toString(position) };
		String[] columns = new String[] {IMAGES_COL_ID,IMAGES_COL_LIST_ID,IMAGES_COL_POSITION,IMAGES_COL_IMAGE_JSON};				
		String groupBy = null;
		String having = null;
		String orderBy = null;
		String limit = "1";
		Cursor cursor = db.query(IMAGES_TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit);		
		Image image = null;		
		if (cursor.moveToFirst()) {
			image = getImage(cursor);
		}
		cursor.close();
		return image;	
		
	}
	
	private ContentValues getImageContentValues(int appModuleId, Image image) {
		ContentValues imageContentValues = new ContentValues();
		imageContentValues.put(IMAGES_COL_ID, image.getId());
		imageContentValues.put(IMAGES_COL_LIST_ID, appModuleId);
		imageContentValues.put(IMAGES_COL_POSITION, image.getPosition());
		imageContentValues
				.put(IMAGES_COL_IMAGE_JSON, image.getImageJsonString());

		return imageContentValues;
	}

	private Image getImage(Cursor cursor) {
		String imageJson = cursor.getString(cursor
				.getColumnIndex(IMAGES_COL_IMAGE_JSON));
		// Only the JSON column is used; the id, list and position columns are fetched but not read
		// back into the Image.
		return Image.safeParse(imageJson);
	}
}
