/*
 * Stores location lists, their categories and their locations in a local SQLite database and
 * answers the queries made over them. Each list row is keyed by app module id, while category and
 * location rows carry that id in a list_id column and are keyed by their own text id across the
 * whole table. Model objects become ContentValues on the way in and are rebuilt from cursor rows
 * on the way out. A location is rebuilt from its stored JSON alone; its latitude, longitude and
 * category columns serve SQL filtering and the map boundary query. The nearby-locations query
 * filters in SQL, then computes distances, sorts and pages in memory.
 */
package com.dravodex.adianteapps.lib.locations.storagemanager.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravodex.adianteapps.lib.locations.model.Category;
import com.dravodex.adianteapps.lib.locations.model.Location;
import com.dravodex.adianteapps.lib.locations.model.LocationListExtended;
import com.dravodex.adianteapps.lib.locations.model.MapBoundaries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Tables are created through onCreate the first time a readable or writable database is requested,
 * not when the helper is built.
 */
public class LocationListExtendedDbHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, and
     * onUpgrade drops every table together with its rows.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "LocationListExtended";

    /**
     * The lists table holds one row per app module; the two Date fields are stored as epoch
     * milliseconds in INTEGER columns, while the timestamp column keeps the model's string
     * unchanged.
     */
    private static final String LISTS_TABLE_NAME = "lists";
    private static final String LIST_COL_APP_MODULE_ID = "app_module_id";
    private static final String LIST_COL_CURRENT_DATA_VERSION = "current_data_version";
    private static final String LIST_COL_LAST_UPDATED_AT_TIMESTAMP = "last_updated_at_timestamp";
    private static final String LIST_COL_DOWNLOAD_TYPE = "download_type";
    private static final String LIST_COL_LAST_UPDATED_AT = "last_updated_at";
    private static final String LIST_COL_NEXT_DATA_VERSION = "next_data_version";
    private static final String LIST_COL_STATUS = "status";
    private static final String LIST_COL_STATUS_UPDATED_AT = "status_updated_at";

    /**
     * The category id is the primary key of the whole table, so the same id cannot be stored for
     * two lists at once; list_id only groups rows.
     */
    private static final String CATEGORIES_TABLE_NAME = "categories";
    private static final String CATEGORY_COL_ID = "id";
    private static final String CATEGORY_COL_LIST_ID = "list_id";
    private static final String CATEGORY_COL_TITLE = "title";
    private static final String CATEGORY_COL_COLOR = "color";

    /**
     * Latitude, longitude and category_id are stored alongside the JSON so SQL can filter on them;
     * rebuilt locations come from the JSON column only.
     */
    private static final String LOCATIONS_TABLE_NAME = "locations";
    private static final String LOCATION_COL_ID = "id";
    private static final String LOCATION_COL_LIST_ID = "list_id";
    private static final String LOCATION_COL_LATITUDE = "latitude";
    private static final String LOCATION_COL_LONGITUDE = "longitude";
    private static final String LOCATION_COL_CATEGORY_ID = "category_id";
    private static final String LOCATION_COL_LOCATION_JSON = "location_json";

    /**
     * Only records the database name and version; the file is opened or created later, on the
     * first getReadableDatabase or getWritableDatabase call.
     */
    public LocationListExtendedDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Columns carry no NOT NULL or foreign key constraints, so tying categories and locations to a
     * list depends on callers passing the matching list id.
     */
    public void onCreate(SQLiteDatabase db) {
        String createListsTableSql =    "CREATE TABLE " +
                                            LISTS_TABLE_NAME + " (" +
                                            LIST_COL_APP_MODULE_ID + " INTEGER PRIMARY KEY, " +
                                            LIST_COL_CURRENT_DATA_VERSION + " INTEGER, " +
                                            LIST_COL_LAST_UPDATED_AT_TIMESTAMP + " TEXT, " +
                                            LIST_COL_DOWNLOAD_TYPE + " TEXT, " +
                                            LIST_COL_LAST_UPDATED_AT + " INTEGER, " +
                                            LIST_COL_NEXT_DATA_VERSION + " INTEGER, " +
                                            LIST_COL_STATUS + " TEXT, " +
                                            LIST_COL_STATUS_UPDATED_AT + " INTEGER " +
                                        ")";
        db.execSQL(createListsTableSql);

        String createCategoriesTableSql =   "CREATE TABLE " +
                                                CATEGORIES_TABLE_NAME + " (" +
                                                CATEGORY_COL_ID + " TEXT PRIMARY KEY, " +
                                                CATEGORY_COL_LIST_ID + " INTEGER, " +
                                                CATEGORY_COL_TITLE + " TEXT, " +
                                                CATEGORY_COL_COLOR + " TEXT " +
                                            ")";
        db.execSQL(createCategoriesTableSql);

        String createLocationsTableSql =    "CREATE TABLE " +
                                                LOCATIONS_TABLE_NAME + " (" +
                                                LOCATION_COL_ID + " TEXT PRIMARY KEY, " +
                                                LOCATION_COL_LIST_ID + " INTEGER, " +
                                                LOCATION_COL_LATITUDE + " REAL, " +
                                                LOCATION_COL_LONGITUDE + " REAL, " +
                                                LOCATION_COL_CATEGORY_ID + " TEXT, " +
                                                LOCATION_COL_LOCATION_JSON + " TEXT " +
                                            ")";
        db.execSQL(createLocationsTableSql);
    }

    /**
     * Every upgrade discards all stored lists, categories and locations and recreates empty tables
     * with the current schema.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + LISTS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + CATEGORIES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + LOCATIONS_TABLE_NAME);

        onCreate(db);
    }

    //
    // LIST PERSISTENCE
    //

    public void insertList(LocationListExtended list) {
        // The row id returned by insert is ignored; inserting a list whose app module id already
        // exists fails at the primary key and leaves the stored row as it was.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = getListContentValues(list);

        db.insert(
            LISTS_TABLE_NAME,
            null,
            values
        );
    }

    /**
     * Rewrites every column of the row whose app module id matches; if no such row exists nothing
     * is written, so a list must be inserted before it can be updated.
     */
    public void updateList(LocationListExtended list) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = getListContentValues(list);

        db.update(
                LISTS_TABLE_NAME,
                values,
                LIST_COL_APP_MODULE_ID + " = ?",
                new String[] { Integer.toString(list.getAppModuleId()) }
        );
    }

    /**
     * Returns null when no row matches; since app_module_id is the primary key at most one row can
     * exist, which the limit of 1 reflects.
     */
    public LocationListExtended findList(int appModuleId) {
        SQLiteDatabase db = this.getReadableDatabase();

        String[] projection = {
            LIST_COL_APP_MODULE_ID,
            LIST_COL_CURRENT_DATA_VERSION,
            LIST_COL_LAST_UPDATED_AT_TIMESTAMP,
            LIST_COL_DOWNLOAD_TYPE,
            LIST_COL_LAST_UPDATED_AT,
            LIST_COL_NEXT_DATA_VERSION,
            LIST_COL_STATUS,
            LIST_COL_STATUS_UPDATED_AT
        };

        // Filter results WHERE "app_module_id" = ?
        String selection = LIST_COL_APP_MODULE_ID + " = ?";
        String[] selectionArgs = {
            Integer.toString(appModuleId)
        };

        // How you want the results sorted in the resulting Cursor
        String sortOrder = null;

        String groupBy = null;

        String having = null;

        String limit = "1";

        Cursor cursor = db.query(
                LISTS_TABLE_NAME,   // The table to query
                projection,        // The array of columns to return (pass null to get all)
                selection,         // The columns for the WHERE clause
                selectionArgs,     // The values for the WHERE clause
                groupBy,           // don't group the rows
                having,            // don't filter by row groups
                sortOrder,         // The sort order
                limit              // The number of results to fetch
        );

        LocationListExtended result = null;
        if(cursor.moveToFirst()) {
            result = getLocationListExtended(cursor);
        }
        cursor.close();
        return result;
    }

    /**
     * Both dates go through getTime(), so they must be non-null; a null date throws
     * NullPointerException here before anything reaches the database.
     */
    private ContentValues getListContentValues(LocationListExtended list) {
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
     * Reads columns by name, so the cursor's projection must include all eight list columns, as
     * findList's does; the argument order must match the LocationListExtended constructor.
     */
    private LocationListExtended getLocationListExtended(Cursor cursor) {
        return new LocationListExtended(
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

    //
    // CATEGORIES PERSISTENCE
    //

    public void insertCategory(int listId, Category category) {
        // As with lists, a category id already present makes the insert fail, and that outcome is
        // not reported to the caller.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = getCategoryContentValues(listId, category);

        db.insert(
                CATEGORIES_TABLE_NAME,
                null,
                values
        );
    }

    /**
     * Matches on the category id alone and also writes list_id, so a row stored under another list
     * is moved to listId.
     */
    public void updateCategory(int listId, Category category) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = getCategoryContentValues(listId, category);

        db.update(
                CATEGORIES_TABLE_NAME,
                values,
                CATEGORY_COL_ID + " = ?",
                new String[] { category.getId() }
        );
    }

    /**
     * Deletes by list_id only; locations of that list stay in place and their category_id columns
     * still hold the removed ids.
     */
    public void removeAllCategoriesFromList(int listId) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(
                CATEGORIES_TABLE_NAME,
                CATEGORY_COL_LIST_ID + " = ?",
                new String[] { Integer.toString(listId) }
        );
    }


    /**
     * Returns an empty list, never null, when the list has no categories; rows come back ordered
     * by title ascending.
     */
    public List<Category> getAllCategories(int listId) {
        SQLiteDatabase db = this.getReadableDatabase();

        String[] projection = {
            CATEGORY_COL_ID,
            CATEGORY_COL_LIST_ID,
            CATEGORY_COL_TITLE,
            CATEGORY_COL_COLOR
        };

        // Filter results WHERE "list_id" = ?
        String selection = CATEGORY_COL_LIST_ID + " = ?";
        String[] selectionArgs = {
                Integer.toString(listId)
        };

        // How you want the results sorted in the resulting Cursor
        String sortOrder = CATEGORY_COL_TITLE + " ASC";

        String groupBy = null;

        String having = null;

        String limit = null;

        Cursor cursor = db.query(
                CATEGORIES_TABLE_NAME,   // The table to query
                projection,        // The array of columns to return (pass null to get all)
                selection,         // The columns for the WHERE clause
                selectionArgs,     // The values for the WHERE clause
                groupBy,           // don't group the rows
                having,            // don't filter by row groups
                sortOrder,         // The sort order
                limit              // The number of results to fetch
        );

        List<Category> result = new ArrayList<Category>();
        while(cursor.moveToNext()) {
            Category category = getCategory(cursor);
            result.add(category);
        }

        cursor.close();
        return result;
    }

    // Private methods

    private ContentValues getCategoryContentValues(int listId, Category category) {
        ContentValues values = new ContentValues();
        values.put(CATEGORY_COL_ID, category.getId());
        values.put(CATEGORY_COL_LIST_ID, listId);
        values.put(CATEGORY_COL_TITLE, category.getTitle());
        values.put(CATEGORY_COL_COLOR, category.getColor());
        return values;
    }

    /**
     * The list_id column is read by the query but not passed to Category.
     */
    private Category getCategory(Cursor cursor) {
        return new Category (
                cursor.getString(cursor.getColumnIndex(CATEGORY_COL_ID)),
                cursor.getString(cursor.getColumnIndex(CATEGORY_COL_TITLE)),
                cursor.getString(cursor.getColumnIndex(CATEGORY_COL_COLOR))
        );
    }

    //
    // Locations
    //

    public void insertLocation(int listId, Location location) {
        // A location id already present makes the insert fail, and that outcome is not reported to
        // the caller.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = getLocationContentValues(listId, location);

        db.insert(
                LOCATIONS_TABLE_NAME,
                null,
                values
        );
    }

    /**
     * Like updateCategory, matches on the location id alone and rewrites list_id as well.
     */
    public void updateLocation(int listId, Location location) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = getLocationContentValues(listId, location);

        db.update(
                LOCATIONS_TABLE_NAME,
                values,
                LOCATION_COL_ID + " = ?",
                new String[] { location.getId() }
        );
    }

    /**
     * Starts from the whole-world box, so callers always get a non-null result even when the list
     * has no locations.
     */
    public MapBoundaries getMapBoundaries(int listId) {
        MapBoundaries result = new MapBoundaries(-90, 90, -180, 180);

        SQLiteDatabase db = getReadableDatabase();

        // An aggregate query without GROUP BY yields exactly one row even when no location
        // matches; the MIN and MAX values are then NULL, which getDouble reads as 0.
        String rawQuery =   "SELECT MIN(" + LOCATION_COL_LATITUDE + "), " +
                                    "MAX(" + LOCATION_COL_LATITUDE + "), " +
                                    "MIN(" + LOCATION_COL_LONGITUDE + "), " +
                                    "MAX(" + LOCATION_COL_LONGITUDE + ") " +
                            "FROM " + LOCATIONS_TABLE_NAME + " " +
                            "WHERE " + LOCATION_COL_LIST_ID + " = ?";

        String[] selectionArgs = {
                Integer.toString(listId)
        };

        Cursor cursor = db.rawQuery(rawQuery, selectionArgs);

        if(cursor.moveToNext()) {
            double minLatitude = cursor.getDouble(0);
            double maxLatitude = cursor.getDouble(1);
            double minLongitude = cursor.getDouble(2);
            double maxLongitude = cursor.getDouble(3);

            // Keeps the world box only when all four values are 0, the case of an empty list and
            // also of a list whose only point lies at (0, 0). Example: a single location at
            // latitude 10, longitude 20 gives a box from 10 to 10 and 20 to 20, with no padding.
            if(    (minLatitude != maxLatitude || minLatitude != 0)
                    || (minLongitude != maxLongitude || minLongitude != 0)
                    ) {
                result = new MapBoundaries(
                        minLatitude,
                        maxLatitude,
                        minLongitude,
                        maxLongitude
                );
            }
        }

        cursor.close();

        return result;
    }


    /**
     * Loads every matching row of the list and pages afterwards, because the order depends on the
     * distance to the given point, which the SQL does not compute; offset and limit never reach
     * the database.
     */
    public List<Location> getLocationsNearLatLng (
            int listId,
            int offset,
            int limit,
            double nearLatitude,
            double nearLongitude,
            MapBoundaries mapBoundaries,
            List<Category> validCategoryList)
    {
        SQLiteDatabase db = this.getReadableDatabase();

        String[] projection = {
                LOCATION_COL_ID,
                LOCATION_COL_LIST_ID,
                LOCATION_COL_LATITUDE,
                LOCATION_COL_LONGITUDE,
                LOCATION_COL_CATEGORY_ID,
                LOCATION_COL_LOCATION_JSON
        };

        // Filter results
        // --------------

            // Filter results WHERE "list_id" = ?
            String selection = LOCATION_COL_LIST_ID + " = ?";
            // Placeholder values are collected in the same order as the ? marks appended below,
            // with the list id always first.
            List<String> selectionArgList = new ArrayList<String>();
            selectionArgList.add(Integer.toString(listId));

            // Categories
            if(validCategoryList != null) {
                // A null category list adds no category filter at all. Example: categories A and B
                // give "list_id = ? AND (category_id = ? OR category_id = ? OR category_id IS
                // NULL)" with arguments [listId, A, B]; an empty list leaves only the IS NULL
                // test, so only locations without a category match.
                StringBuilder categoryIdAppendBuilder = new StringBuilder();
                String AND = " AND ";
                if(validCategoryList.size() > 0) {
                    for(int i = 0; i < validCategoryList.size(); i++) {
                        if(i > 0) {
                            categoryIdAppendBuilder.append(" OR ");
                        }
                        String categoryId = validCategoryList.get(i).getId();
                        if(categoryId == null) {
                            // A null id matches no row
                            categoryIdAppendBuilder.append(LOCATION_COL_CATEGORY_ID).append(" = NULL");
                        } else {
                            categoryIdAppendBuilder.append(LOCATION_COL_CATEGORY_ID).append(" = ?");
                            selectionArgList.add(categoryId);
                        }
                    }
                    // The trailing OR joins the IS NULL test appended next; it is added only when
                    // at least one id was written, so an empty list leaves no dangling OR.
                    categoryIdAppendBuilder.append(" OR");
                }

                // The categoryId could be undefined. It is considered valid, so it has to be appended to the categories list
                categoryIdAppendBuilder.append(" ").append(LOCATION_COL_CATEGORY_ID).append(" IS NULL");

                // The OR group is wrapped in brackets because AND binds tighter than OR; without
                // them every row with a null category in any list would match.
                selection += AND + "(" + categoryIdAppendBuilder.toString() + ")";
            }

            // The argument array is fixed here; the boundary clause below inlines its numbers into
            // the SQL text and adds no placeholders, so the count still matches the ? marks.
            String[] selectionArgs = selectionArgList.toArray(new String[0]);

            // Map boundaries
            if(mapBoundaries != null) {
                String AND = " AND ";

                StringBuilder mapBoundariesAppendBuilder = new StringBuilder();

                // Bounds are exclusive, so a location lying exactly on an edge of the box is left
                // out; the doubles are written in Java's default string form.
                mapBoundariesAppendBuilder.append(LOCATION_COL_LATITUDE).append(" > ").append(mapBoundaries.getMinLat())
                                .append(AND).append(LOCATION_COL_LATITUDE).append(" < ").append(mapBoundaries.getMaxLat())
                                .append(AND).append(LOCATION_COL_LONGITUDE).append(" > ").append(mapBoundaries.getMinLng())
                                .append(AND).append(LOCATION_COL_LONGITUDE).append(" < ").append(mapBoundaries.getMaxLng());

                selection += AND + "(" + mapBoundariesAppendBuilder.toString() + ")";
            }


        // SORT results
        // ------------

            String sortOrder = null;

        // Do not group
        String groupBy = null;

        // Do not use the `having` directive
        String having = null;

        // Do not limit
        String limitStr = null;

        Cursor cursor = db.query(
                LOCATIONS_TABLE_NAME,   // The table to query
                projection,        // The array of columns to return (pass null to get all)
                selection,         // The columns for the WHERE clause
                selectionArgs,     // The values for the WHERE clause
                groupBy,           // don't group the rows
                having,            // don't filter by row groups
                sortOrder,         // The sort order
                limitStr              // The number of results to fetch
        );

        List<Location> result = new ArrayList<Location>();
        // Each location gets its distance to the reference point here, before sorting, because the
        // comparator in sortAndPaginate reads that value.
        while(cursor.moveToNext()) {
            Location location = getLocation(cursor);
            location.calculateDistanceToReference(nearLatitude, nearLongitude);
            result.add(location);
        }
        cursor.close();

        if(result.size() == 0) {
            // There are no locations to process so return an empty list
            return result;
        }

        // Now, sort the result by distance and paginate it
        return sortAndPaginate(result, offset, limit);
    }


    /**
     * Looks a location up by its text id in any list; returns null when no row matches.
     */
    public Location findLocation(String id) {
        SQLiteDatabase db = this.getReadableDatabase();

        String[] projection = {
                LOCATION_COL_ID,
                LOCATION_COL_LIST_ID,
                LOCATION_COL_LATITUDE,
                LOCATION_COL_LONGITUDE,
                LOCATION_COL_CATEGORY_ID,
                LOCATION_COL_LOCATION_JSON
        };

        // Filter results WHERE "id" = ?
        String selection = LOCATION_COL_ID + " = ?";
        String[] selectionArgs = {
                id
        };

        // How you want the results sorted in the resulting Cursor
        String sortOrder = null;

        String groupBy = null;

        String having = null;

        String limit = "1";

        Cursor cursor = db.query(
                LOCATIONS_TABLE_NAME,   // The table to query
                projection,        // The array of columns to return (pass null to get all)
                selection,         // The columns for the WHERE clause
                selectionArgs,     // The values for the WHERE clause
                groupBy,           // don't group the rows
                having,            // don't filter by row groups
                sortOrder,         // The sort order
                limit              // The number of results to fetch
        );

        Location result = null;
        if(cursor.moveToFirst()) {
            result = getLocation(cursor);
        }
        cursor.close();
        return result;
    }


    /**
     * Deletes by id regardless of which list the row belongs to.
     */
    public void removeLocation(String id) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(
                LOCATIONS_TABLE_NAME,
                LOCATION_COL_ID + " = ?",
                new String[] { id }
        );
    }

    /**
     * Leaves the list row and its categories in place; only locations are removed.
     */
    public void removeAllLocationsFromList(int listId) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(
                LOCATIONS_TABLE_NAME,
                LOCATION_COL_LIST_ID + " = ?",
                new String[] { Integer.toString(listId) }
        );
    }

    // Private methods
    private ContentValues getLocationContentValues(int listId, Location location) {
        // The JSON string is the only part getLocation parses back, so it must describe the whole
        // location; the other columns feed filtering and the boundary query.
        ContentValues values = new ContentValues();
        values.put(LOCATION_COL_ID, location.getId());
        values.put(LOCATION_COL_LIST_ID, listId);
        values.put(LOCATION_COL_LATITUDE, location.getLatitude());
        values.put(LOCATION_COL_LONGITUDE, location.getLongitude());
        values.put(LOCATION_COL_CATEGORY_ID, location.getCategoryId());
        values.put(LOCATION_COL_LOCATION_JSON, location.getLocationJsonString());
        return values;
    }

    // Private methods

    private Location getLocation(Cursor cursor) {
        // The list_id, coordinate and category columns of the row are not used to rebuild the
        // location.
        String json = cursor.getString(cursor.getColumnIndex(LOCATION_COL_LOCATION_JSON));
        return Location.safeParse(json);
    }

    /**
     * Sorts the caller's list in place, nearest first, and returns a subList view of it rather
     * than a copy.
     */
    private List<Location> sortAndPaginate(List<Location> list, int offset, int limit) {
        // SORT as required
        Collections.sort(list, new Comparator<Location>() {
            @Override
            public int compare(Location key1, Location key2) {
                // Uses the sign of the float difference instead of casting it to int, so gaps
                // smaller than one meter still order correctly rather than truncating to 0.
                float delta = key1.getNumericDistanceToReferenceMeters() - key2.getNumericDistanceToReferenceMeters();
                return delta > 0 ?  1 : (delta < 0 ? -1 : 0);
            }
        });

        // Example: 25 locations with offset 20 and limit 10 give start 20 and end 30, clamped to
        // 25, returning items 20 to 24. A negative offset starts at 0 while the end stays offset +
        // limit, so offset -5 and limit 10 return 5 items.
        int startIndex = offset;
        int endIndexNonInclusive = offset + limit;
        int listCount = list.size();

        if(startIndex < 0) {
            startIndex = 0;
        }

        if(startIndex >= listCount) {
            return new ArrayList<Location>();
        }

        if(endIndexNonInclusive > listCount) {
            endIndexNonInclusive = listCount;
        }

        // Reached when limit is negative or offset + limit overflows int: offset 3 with limit -2
        // gives end 1, and offset 3 with limit Integer.MAX_VALUE wraps to a negative end, so both
        // return an empty list.
        if(startIndex > endIndexNonInclusive) {
            return new ArrayList<Location>();
        }

        return list.subList(startIndex, endIndexNonInclusive);
    }
}
