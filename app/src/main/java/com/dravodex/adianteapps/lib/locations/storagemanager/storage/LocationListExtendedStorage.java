/*
 * Keeps one LocationListExtendedDbHelper behind static methods that save, read and remove the
 * extended list record, its categories and its locations for an app module id. The helper is
 * created eagerly when the class is first used, from Configuration.getContext(). Nearby-location
 * queries return one page plus a flag saying whether more rows exist, and each returned location
 * gets its Category attached from a static cache keyed by category id. That cache is filled lazily
 * from the database on a miss and is dropped whenever putAllCategories replaces the categories.
 */
package com.dravodex.adianteapps.lib.locations.storagemanager.storage;

import android.util.Log;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.locations.model.Category;
import com.dravodex.adianteapps.lib.locations.model.Location;
import com.dravodex.adianteapps.lib.locations.model.LocationListExtended;
import com.dravodex.adianteapps.lib.locations.model.MapBoundaries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocationListExtendedStorage {

    /**
     * Built during static initialization, so if the constructor throws, the class fails to
     * initialize and every later static call fails as well.
     */
    private static LocationListExtendedStorage _instance = new LocationListExtendedStorage();
    private LocationListExtendedDbHelper locationListExtendedDbHelper = null;
    /**
     * Only attachCategoryToLocation adds entries; putAllCategories swaps in an empty map so
     * locations are not given categories that were just removed.
     */
    private static HashMap<String, Category> categoryHash = new HashMap<String, Category>();

    private LocationListExtendedStorage() {
        try {
            locationListExtendedDbHelper = new LocationListExtendedDbHelper(Configuration.getContext());
        } catch (Throwable e) {
            Log.e("AdianteApps", "Error initializing LocationListExtendedDbHelper", e);
            // Any Throwable, including Errors, is logged and rethrown unchecked, so no instance
            // ever exists with a null helper.
            throw new RuntimeException(e);
        }
    }

    public static LocationListExtended getListExtended(int appModuleId) {
        return _instance.locationListExtendedDbHelper.findList(appModuleId);
    }

    public static void putListExtended(LocationListExtended listExtended) {
        // Upsert keyed only on the app module id: an existing stored list is overwritten and a
        // missing one is inserted.
        LocationListExtended dbListExtended = getListExtended(listExtended.getAppModuleId());
        if (dbListExtended == null) {
            _instance.locationListExtendedDbHelper.insertList(listExtended);
        } else {
            _instance.locationListExtendedDbHelper.updateList(listExtended);
        }
    }

    public static List<Category> getAllCategories(int appModuleId) {
        return _instance.locationListExtendedDbHelper.getAllCategories(appModuleId);
    }

    public static void putAllCategories(int appModuleId, List<Category> categoriesList) {
        // The cache is cleared and the module's stored categories are removed before the null
        // check, so a null list leaves the module with no categories at all.
        categoryHash = new HashMap<String, Category>();
        _instance.locationListExtendedDbHelper.removeAllCategoriesFromList(appModuleId);
        if(categoriesList == null) {
            return;
        }
        for(int i = 0; i<categoriesList.size(); i++) {
            Category category = categoriesList.get(i);
            _instance.locationListExtendedDbHelper.insertCategory(appModuleId, category);
        }
    }

    public static MapBoundaries getMapBoundaries(int appModuleId) {
        return _instance.locationListExtendedDbHelper.getMapBoundaries(appModuleId);
    }

    /**
     * Holds one page of locations and whether at least one more row exists past it.
     */
    public static class GetLocationsNearLatLngResult {
        public List<Location> locationList;
        public boolean thereAreMore;
    }

    public static GetLocationsNearLatLngResult getLocationsNearLatLng(int appModuleId, int offset, int maxResults, double latitude, double longitude, MapBoundaries mapBoundaries, List<Category> enabledCategories) {

        // one extra row is requested to know whether more results exist
        List<Location> locationList = _instance.locationListExtendedDbHelper.getLocationsNearLatLng(appModuleId, offset, maxResults+1, latitude, longitude, mapBoundaries, enabledCategories);

        // A null result from the helper is treated as an empty page, with thereAreMore false.
        if(locationList == null) {
            locationList =  new ArrayList<Location>();
        }

        boolean thereAreMore = locationList.size() > maxResults;

        if(thereAreMore) {
            // Example: maxResults 20 asks the helper for 21 rows; if 21 come back, thereAreMore is
            // true and only the first 20 are kept; 20 or fewer give false. subList returns a view
            // of the helper's list, not a copy.
            locationList = locationList.subList(0, maxResults);
        }

        for(int i = 0; i<locationList.size(); i++) {
            Location location = locationList.get(i);
            attachCategoryToLocation(appModuleId, location);
        }

        GetLocationsNearLatLngResult result = new GetLocationsNearLatLngResult();

        result.locationList = locationList;
        result.thereAreMore = thereAreMore;

        return result;
    }

    public static void removeAllLocations(int appModuleId) {
        _instance.locationListExtendedDbHelper.removeAllLocationsFromList(appModuleId);
    }

    /**
     * The existence check uses the location id only, not the module, so a stored location with the
     * same id is updated under appModuleId.
     */
    public static void putLocation(int appModuleId, Location location) {
        Location dbLocation = _instance.locationListExtendedDbHelper.findLocation(location.getId());
        if (dbLocation == null) {
            _instance.locationListExtendedDbHelper.insertLocation(appModuleId, location);
        } else {
            _instance.locationListExtendedDbHelper.updateLocation(appModuleId, location);
        }
    }

    /**
     * Entries are applied in order, so a removal followed later by a put of the same id leaves
     * that location stored, and the reverse order leaves it removed.
     */
    public static void putLocations(int appModuleId, List<Location> iLocationList) {
        if(iLocationList == null) {
            return;
        }
        for(int i = 0; i<iLocationList.size(); i++) {

            Location location = iLocationList.get(i);

            if(location.isIncrementalTypeRemove()) {
                _instance.locationListExtendedDbHelper.removeLocation(location.getId());
            } else {
                putLocation(appModuleId, location);
            }
        }
    }

    /**
     * Locations that are null or have no category id are left unchanged, so their category stays
     * null.
     */
    private static void attachCategoryToLocation(int appModuleId, Location location) {

        if(location == null) {
            return;
        }

        if(location.getCategoryId() == null) {
            return;
        }

        Category tempCategory = categoryHash.get(location.getCategoryId());

        if(tempCategory == null) {

            // On a cache miss the module's full category list is loaded into the cache without
            // clearing it first, then the lookup is tried again.
            List<Category> allCategoryList = getAllCategories(appModuleId);
            if(allCategoryList != null) {
                for(int i = 0; i<allCategoryList.size(); i++) {
                    Category category = allCategoryList.get(i);
                    categoryHash.put(category.getId(), category);
                }
            }
            tempCategory = categoryHash.get(location.getCategoryId());

            if(tempCategory == null) {
                // The fallback category is not cached, so every location whose category id is
                // still unknown triggers another full reload.
                tempCategory = new Category("", "-", "FFFFFF");
            }
        }

        location.setCategory(tempCategory);
    }
}
