package com.dravodex.adianteapps.lib.locations.storagemanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.dravodex.adianteapps.lib.core.helper.CustomAsyncTask;
import com.dravodex.adianteapps.lib.core.network.BaseService;
import com.dravodex.adianteapps.lib.locations.model.Category;
import com.dravodex.adianteapps.lib.locations.model.Location;
import com.dravodex.adianteapps.lib.locations.model.LocationListExtended;
import com.dravodex.adianteapps.lib.locations.model.MapBoundaries;
import com.dravodex.adianteapps.lib.locations.network.LocationsDataVersionService;
import com.dravodex.adianteapps.lib.locations.network.LocationsDownloadService;
import com.dravodex.adianteapps.lib.locations.storagemanager.storage.LocationListExtendedStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is implemented as a Singleton since only one instance will be used across the whole application.
 * It must be accessed via `getInstance` static method to retrieve the current instance of the class
 *
 * This class manages the practical locations work:
 * - It schedules the download of the data
 *      - Task scheduling
 *      - Calling the network services
 * - It manages the storage of the data in the local SQLite database
 * - It provides the methods to retrieve the locations with queries:
 *      - It handles the different tasks (asynchronous)
 */
public class LocationsStorageManager {
    /**
     * The instance is created eagerly when the class loads, so the null check in getInstance never
     * fires in practice; the check is not synchronized, so it gives no guard against two threads
     * racing.
     */
    private static LocationsStorageManager _instance = new LocationsStorageManager();
    private ArrayList<LocationsStorageManagerListener> listeners;

    /**
     * Every caller shares this one instance, and with it one listener list; a listener registered
     * here hears about every app module, not just its own.
     */
    public static LocationsStorageManager getInstance() {
        if(_instance == null) {
            _instance = new LocationsStorageManager();
        }
        return _instance;
    }

    private LocationsStorageManager() {
        listeners = new ArrayList<LocationsStorageManagerListener>();
    }


//
// LocationsStorageManagerListener protocol
//

    public interface LocationsStorageManagerListener {
        /**
         * The update callbacks carry only the module id, so a listener must filter by appModuleId
         * itself when several modules share the manager.
         */
        public void onUpdateDataStarted(int appModuleId);
        public void onUpdateDataFinished(int appModuleId);
        public void onUpdateDataError(int appModuleId);

        /**
         * taskId is the value returned by asyncGetLocationsNearLatLng, which lets a caller match
         * this callback to its own request among every other listener's.
         */
        public void onGetLocationsNearLatLngTaskOk(int taskId, int appModuleId, List<Location> locationList, boolean thereAreMore);
        public void onGetLocationsNearLatLngTaskError(int taskId, int appModuleId);
    }

//
// Public methods
// --------------
//

// Storage and listeners management
// --------------------------------

    public boolean hasDataDownloaded(int appModuleId) {
        // Data counts as downloaded only when a stored list exists and its current data version is
        // not 0; a version of 0 means a list row exists but no data set has been stored yet.
        LocationListExtended listExtended = LocationListExtendedStorage.getListExtended(appModuleId);
        if(listExtended == null) {
            return false;
        }
        return listExtended.getCurrentDataVersion() != 0;
    }

    //
    // Synchronous data queries
    //

    public MapBoundaries getMapBoundaries(int appModuleId) {
        return LocationListExtendedStorage.getMapBoundaries(appModuleId);
    }

    /**
     * An empty category list is turned into null, so callers test for null only and never get an
     * empty list back.
     */
    public List<Category> getAllCategories(int appModuleId) {
        List<Category> result = LocationListExtendedStorage.getAllCategories(appModuleId);

        if(result == null) {
            return null;
        }

        if(result.size() == 0) {
            return null;
        }

        return result;
    }

    //
    // Asynchronous location query
    //

    public int asyncGetLocationsNearLatLng(int appModuleId, int offset, int limit, double nearLat, double nearLng, MapBoundaries mapBoundaries, List<Category> validCategoryList) {
        // The arguments are copied into an input object because the background task and its
        // callbacks both need them, for example the appModuleId passed to the listeners.
        GetLocationsNearLatLngTaskInput input = new GetLocationsNearLatLngTaskInput();
        input.appModuleId = appModuleId;
        input.offset = offset;
        input.limit = limit;
        input.nearLat = nearLat;
        input.nearLng = nearLng;
        input.mapBoundaries = mapBoundaries;
        input.validCategoryList = validCategoryList;

        // The returned id is the one later handed to the listener callbacks; results arrive
        // through the listeners, not through a return value.
        return new GetLocationsNearLatLngTask().executeAsync(input);
    }


    //
    // Data download scheduling
    // ------------------------
    //

    public boolean isDataDownloading(int appModuleId) {
        LocationListExtended listExtended = LocationListExtendedStorage.getListExtended(appModuleId);
        if(listExtended == null) {
            return false;
        }

        return listExtended.isDataDownloading();
    }


    /**
     * Three cases: no stored list goes straight to a full download; an idle list with version 0
     * also goes straight to a download; an idle list with data first asks the version service. Any
     * non-idle list is left alone, so repeated calls while a download runs start nothing new.
     */
    public void startDownloadData(final int appModuleId, String dataVersionWsdlUrl, String downloadLocationsWsdlUrl) {
        LocationListExtended listExtended = LocationListExtendedStorage.getListExtended(appModuleId);
        if(listExtended == null) {
            // Since it never hasn't started doing any work before, proceed to start the download
            starDownloadDataService(appModuleId, downloadLocationsWsdlUrl);
            return;
        }

        if(listExtended.isIdle()) {
            if(listExtended.getCurrentDataVersion() == 0) {
                // If it was never downloaded before, start downloading it directly.
                starDownloadDataService(appModuleId, downloadLocationsWsdlUrl);
            } else {
                // Check the published data version before downloading again
                startModuleDataVersionService(appModuleId, dataVersionWsdlUrl, downloadLocationsWsdlUrl);
            }
            return;
        }

        // If there is some work done, then there isn't anything to be started: there is something
        // that has been previously started and it must continue in background, so do not do anything here.
    }

    // private method

    private void startModuleDataVersionService(final int appModuleId, String dataVersionWsdlUrl, String downloadLocationsWsdlUrl) {
        // Copied into a final local so the anonymous ResultReceiver below can capture it.
        final String fDownloadLocationsWsdlUrl = downloadLocationsWsdlUrl;

        // new Handler() binds to the calling thread's Looper, so this method must run on a thread
        // that has one, such as the main thread, and onReceiveResult then runs on that same
        // thread.
        ResultReceiver receiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Any other result code is ignored
                if(resultCode == BaseService.STATUS_OK) {
                    getModuleDataVersionOk(appModuleId, fDownloadLocationsWsdlUrl);
                }
            }
        };
        LocationsDataVersionService.start(appModuleId, dataVersionWsdlUrl, receiver);
    }

    private void getModuleDataVersionOk(final int appModuleId, String downloadLocationsWsdlUrl) {
        LocationListExtended listExtended = LocationListExtendedStorage.getListExtended(appModuleId);
        // The list is read again here because the version service may have changed it; a download
        // starts only if the list exists, says it must update and is still idle, so a download
        // started meanwhile is not doubled.
        if((listExtended == null) || !listExtended.mustUpdate() || !listExtended.isIdle()) {
            // Nothing to do: the list is missing, does not need an update or is busy
            return;
        }

        // The list must be updated: proceed to download the new version
        starDownloadDataService(appModuleId, downloadLocationsWsdlUrl);
    }

    // private method
    private void starDownloadDataService(final int appModuleId, String downloadLocationsWsdlUrl) {

        // Report that the download process started
        reportListenersUpdateDataStarted(appModuleId);

        ResultReceiver receiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Only code 1 counts as success; every other result code, including unknown ones,
                // is reported as an error.
                switch(resultCode) {
                    case BaseService.STATUS_OK: {
                        downloadDataOk(appModuleId);
                        break;
                    }
                    default: {
                        downloadDataError(appModuleId);
                    }
                }
            }
        };
        LocationsDownloadService.start(appModuleId, downloadLocationsWsdlUrl, receiver);
    }

    private void downloadDataOk(final int appModuleId) {
        reportListenersUpdateDataFinished(appModuleId);
    }

    private void downloadDataError(final int appModuleId) {
        reportListenersUpdateDataError(appModuleId);
    }

// Listener management methods
// ---------------------------

    public void registerListener(LocationsStorageManagerListener listener) {
        // No duplicate check: registering the same listener twice makes it receive every event
        // twice. Listeners must be unregistered when done, because this singleton holds them
        // strongly and would keep them alive.
        listeners.add(listener);
    }

    public void unregisterListener(LocationsStorageManagerListener listener) {
        listeners.remove(listener);
    }

    private void reportListenersUpdateDataStarted(int appModuleId) {
        // Iterates the live list, so registering or unregistering a listener from inside a
        // callback raises ConcurrentModificationException.
        for (LocationsStorageManagerListener listener : listeners) {
            listener.onUpdateDataStarted(appModuleId);
        }
    }

    private void reportListenersUpdateDataFinished(int appModuleId) {
        for (LocationsStorageManagerListener listener : listeners) {
            listener.onUpdateDataFinished(appModuleId);
        }
    }

    private void reportListenersUpdateDataError(int appModuleId) {
        for (LocationsStorageManagerListener listener : listeners) {
            listener.onUpdateDataError(appModuleId);
        }
    }

    private void reportListenersGetLocationsNearLatLngTaskOk(int taskId, int appModuleId, List<Location> locationList, boolean thereAreMore) {
        // Every listener receives the same list instance, so one listener changing it changes what
        // the others see.
        for (LocationsStorageManagerListener listener : listeners) {
            listener.onGetLocationsNearLatLngTaskOk(taskId, appModuleId, locationList, thereAreMore);
        }
    }

    private void reportListenersGetLocationsNearLatLngTaskError(int taskId, int appModuleId) {
        for (LocationsStorageManagerListener listener : listeners) {
            listener.onGetLocationsNearLatLngTaskError(taskId, appModuleId);
        }
    }

// Internal Classes for tasks
// --------------------------

    private class GetLocationsNearLatLngTaskInput {
        public int appModuleId;
        public int offset;
        public int limit;
        public double nearLat;
        public double nearLng;
        public MapBoundaries mapBoundaries;
        public List<Category> validCategoryList;
    }

    private class GetLocationsNearLatLngTaskOutput {
        public List<Location> locationList;
        public boolean thereAreMore;
    }

    private class GetLocationsNearLatLngTask extends CustomAsyncTask<GetLocationsNearLatLngTaskInput, GetLocationsNearLatLngTaskOutput> {

        @Override
        protected GetLocationsNearLatLngTaskOutput executeInBackground(GetLocationsNearLatLngTaskInput input) throws Throwable {

            // Defaults to an empty list with no more pages, so a module that has no data yet or a
            // null storage result still produces an OK callback rather than an error.
            GetLocationsNearLatLngTaskOutput result = new GetLocationsNearLatLngTaskOutput();
            result.locationList = new ArrayList<Location>();
            result.thereAreMore = false;

            LocationListExtended listExtended = LocationListExtendedStorage.getListExtended(input.appModuleId);
            if(listExtended == null) {
                // Module Data has not been downloaded yet
                return result;
            }

            LocationListExtendedStorage.GetLocationsNearLatLngResult getLocationsNearLatLngResult =
                LocationListExtendedStorage.getLocationsNearLatLng(
                    input.appModuleId,
                    input.offset,
                    input.limit,
                    input.nearLat,
                    input.nearLng,
                    input.mapBoundaries,
                    input.validCategoryList
                );


            if(getLocationsNearLatLngResult == null) {
                // No result available: return the empty list
                return result;
            }

            result.locationList = getLocationsNearLatLngResult.locationList;
            result.thereAreMore = getLocationsNearLatLngResult.thereAreMore;

            return result;
        }

        /**
         * Any Throwable thrown in executeInBackground ends up here as an error callback tagged
         * with the same taskId.
         */
        @Override
        protected void onError(int taskId, GetLocationsNearLatLngTaskInput input, Throwable error) {
            // Report the failure to the listeners
            reportListenersGetLocationsNearLatLngTaskError(taskId, input.appModuleId);
        }

        @Override
        protected void onOk(int taskId, GetLocationsNearLatLngTaskInput input, GetLocationsNearLatLngTaskOutput output) {
            reportListenersGetLocationsNearLatLngTaskOk(taskId, input.appModuleId, output.locationList, output.thereAreMore);
        }
    }
}
