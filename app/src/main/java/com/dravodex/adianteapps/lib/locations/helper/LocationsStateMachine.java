package com.dravodex.adianteapps.lib.locations.helper;

import android.location.Location;
import android.util.Log;

import com.dravodex.adianteapps.lib.locations.model.Category;
import com.dravodex.adianteapps.lib.locations.model.MapBoundaries;
import com.dravodex.adianteapps.lib.locations.storagemanager.LocationsStorageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that manages all the logic (as a state machine) related to locations retrieval and
 * categories' validation (categories that have markers in the map). It also reports the information
 * available regarding the locations and valid categories to the locations view for rendering to the
 * user.
 *
 */
public class LocationsStateMachine implements LocationsStorageManager.LocationsStorageManagerListener {
    private LocationsStorageManager locationsStorageManager = null;
    private int appModuleId;
    private LocationsStateMachineListener listener = null;
    private List<Category> validCategoryList = null;

    // The number of locations retrieved at once, when doing pagination
    public static final int LOCATIONS_PAGE_SIZE = 60;

    // Events accepted by the state machine
    public static final int EVENT_SET_REFERENCE_LOCATION = 1;
    public static final int EVENT_MORE_LOCATIONS_REQUESTED = 2;
    public static final int EVENT_LOCATIONS_GOT = 3;
    public static final int EVENT_SET_NEW_VALID_CATEGORY_LIST = 4;

    // Possible satuses of the locations state machine
    public static final int STATUS_NO_REFERENCE_LOCATION = 0;
    public static final int STATUS_UPDATING_LOCATIONS_NEW_REFERENCE = 1;
    public static final int STATUS_UPDATING_LOCATIONS_NEW_PAGE = 2;
    public static final int STATUS_IDLE = 3;

    // Current status of the state machine
    private int status = STATUS_NO_REFERENCE_LOCATION;

    // Reference location (typically, the map's current location)
    private Location currentReferenceLocation = null;

    // The AsyncToken that identifies the task that will retrieve the locations
    private int locationsStorageManagerAsyncToken = 0;

    // The user's current location (if available)
    private Location currentUserLocation = null;

    /**
     * Simple interface so this class can leverage its logic, while the actual actions / reporting is
     * done on the "client" (implementor of this interface).
     */
    public interface LocationsStateMachineListener {
        /**
         * Called when there is a group of locations available for rendering on the map
         *
         * @param locationList locations retrieved from local storage
         * @param wereLocationsTruncated The list of locations was truncated for pagination purposes
         */
        void onFirstLocationsGot(List<com.dravodex.adianteapps.lib.locations.model.Location> locationList, boolean wereLocationsTruncated);
        void onMoreLocationsGot(List<com.dravodex.adianteapps.lib.locations.model.Location> locationList, boolean wereLocationsTruncated);
        void onValidCategoryListUpdated(List<Category> newValidCategoryList);
    }

    /**
     * Creates an instance of the locations state machine
     *
     * @param listener The locations state machine listener
     */
    public LocationsStateMachine(int appModuleId, LocationsStateMachineListener listener) {
        // The listener is required because every state change reports through it without null
        // checks.
        if (null == listener)
            throw new RuntimeException("listener cannot be null");
        this.appModuleId = appModuleId;
        locationsStorageManager = LocationsStorageManager.getInstance();
        // Registering with the shared storage manager means this instance receives callbacks for
        // every query, hence the token and module checks in the callbacks.
        locationsStorageManager.registerListener(this);
        this.listener = listener;

        // Starts with no reference, so only a reference location or a category list has any effect
        // until the first query.
        resetStatus();
    }

    /**
     * Resets the status of the state machine. It should be called when the map is not rendered but
     * the instance is still alive. E.g., this the activity hosting the map has stopped.
     */
    public void resetStatus() {
        status = STATUS_NO_REFERENCE_LOCATION;
    }

    /**
     * Sets the location that is going to be the "reference" for finding nearby locations. Usually
     * this is the map's current center coordinate.
     *
     * @param newLocation The new location
     */
    public void setReferenceLocation(Location newLocation) {
        executeStateMachine(EVENT_SET_REFERENCE_LOCATION, new Object[] { newLocation });
    }

    /**
     * When more locations are requested, typically by scrolling the map, this method is called so
     * the state machine can go after more locations.
     *
     * @param offset The number of locations already loaded
     * @param mapBoundaries Estimated rectagle of what is "visible" in the map
     */
    public void moreLocationsRequested(int offset, MapBoundaries mapBoundaries) {
        executeStateMachine(EVENT_MORE_LOCATIONS_REQUESTED, new Object[] { offset, mapBoundaries });
    }

    /**
     * Sets a new list of valid categories. This operation should be executed when the option of
     * hiding categories without any marker on the current map is enabled, *and* new locations are
     * being rendered.
     *
     * @param newValidCategoryList The new list of valid categories.
     */
    public void setValidCategoryList(List<Category> newValidCategoryList) {
        executeStateMachine(EVENT_SET_NEW_VALID_CATEGORY_LIST, new Object[] { newValidCategoryList });
    }

    /**
     * Gets the last known valid category list. If null, all categories are considered valid.
     *
     * @return The last known valid category list, or null.
     */
    public List<Category> getValidCategoryList() {
        return validCategoryList;
    }

    /**
     * Sets the current user location, if available. When the user location is available, each
     * location on the list will be populated with the actual distance to the user.
     *
     * @param newLocation The new user location
     */
    public void setUserLocation(Location newLocation) {
        // Only the first non-null user location re-runs the reference query, so distances get
        // filled in for locations already shown; later updates just store the value and apply to
        // the next result.
        boolean isFirstTimeSet = currentUserLocation == null;
        currentUserLocation = newLocation;
        if (isFirstTimeSet)
            setReferenceLocation(currentReferenceLocation);
    }

    /**
     * Gets the user's current location (only if available, though).
     * @return The current user location, or null.
     */
    public Location getUserLocation() {
        return currentUserLocation;
    }

    /**
     * Implementation of the state machine actions
     *
     * @param event Event to process
     * @param args Any arguments required by the event
     */
    private void executeStateMachine(int event, Object[] args) {
        // Events not listed for the current status are silently dropped, e.g.
        // EVENT_MORE_LOCATIONS_REQUESTED is only acted on in STATUS_IDLE, so a page request made
        // while a query is pending is lost rather than queued.
        if (status == STATUS_NO_REFERENCE_LOCATION) {
            if (event == EVENT_SET_REFERENCE_LOCATION) {
                Location newLocation = (Location)args[0];
                // The status is set before the storage query starts, so a result delivered during
                // the call already finds the machine waiting for a first page.
                status = STATUS_UPDATING_LOCATIONS_NEW_REFERENCE;
                updateReferenceLocation(newLocation);
            } else if (event == EVENT_SET_NEW_VALID_CATEGORY_LIST) {
                List<Category> newValidCategoryList = (List<Category>)args[0];
                // Without a reference location no query can run, so the list is only stored and
                // reported; it is used by the first query after a reference arrives.
                status = STATUS_NO_REFERENCE_LOCATION;
                updateValidCategoryList(newValidCategoryList);
            }
        } else if (status == STATUS_UPDATING_LOCATIONS_NEW_REFERENCE) {
            // A new reference while a query is pending starts a new query and replaces the async
            // token, so the older result is discarded by the token check in the callbacks.
            if (event == EVENT_SET_REFERENCE_LOCATION) {
                Location newLocation = (Location)args[0];
                status = STATUS_UPDATING_LOCATIONS_NEW_REFERENCE;
                updateReferenceLocation(newLocation);
            } else if (event == EVENT_LOCATIONS_GOT) {
                List<com.dravodex.adianteapps.lib.locations.model.Location> newLocationList = (List<com.dravodex.adianteapps.lib.locations.model.Location>)args[0];
                boolean wereLocationsTruncated = (Boolean)args[1];
                status = STATUS_IDLE;
                reportOnFirstLocationsGot(newLocationList, wereLocationsTruncated);
            } else if (event == EVENT_SET_NEW_VALID_CATEGORY_LIST) {
                List<Category> newValidCategoryList = (List<Category>)args[0];
                status = STATUS_UPDATING_LOCATIONS_NEW_REFERENCE;
                updateValidCategoryList(newValidCategoryList);

                // With the new valid category list, locations should be re-calculated
                updateReferenceLocation(currentReferenceLocation);
            }
        } else if (status == STATUS_IDLE) {
            if (event == EVENT_SET_REFERENCE_LOCATION) {
                Location newLocation = (Location)args[0];
                status = STATUS_UPDATING_LOCATIONS_NEW_REFERENCE;
                updateReferenceLocation(newLocation);
            } else if (event == EVENT_MORE_LOCATIONS_REQUESTED) {
                Integer offset = (Integer)args[0];
                MapBoundaries mapBoundaries = (MapBoundaries)args[1];
                status = STATUS_UPDATING_LOCATIONS_NEW_PAGE;
                requestMoreLocations(offset, mapBoundaries);
            } else if (event == EVENT_SET_NEW_VALID_CATEGORY_LIST) {
                List<Category> newValidCategoryList = (List<Category>)args[0];
                status = STATUS_UPDATING_LOCATIONS_NEW_REFERENCE;
                updateValidCategoryList(newValidCategoryList);

                // With the new valid category list, locations should be re-calculated
                updateReferenceLocation(currentReferenceLocation);
            }
        } else if (status == STATUS_UPDATING_LOCATIONS_NEW_PAGE) {
            // A reference change abandons the pending page and restarts from a first page, so the
            // listener will get onFirstLocationsGot rather than onMoreLocationsGot.
            if (event == EVENT_SET_REFERENCE_LOCATION) {
                Location newLocation = (Location)args[0];
                status = STATUS_UPDATING_LOCATIONS_NEW_REFERENCE;
                updateReferenceLocation(newLocation);
            } else if (event == EVENT_LOCATIONS_GOT) {
                List<com.dravodex.adianteapps.lib.locations.model.Location> newLocationList = (List<com.dravodex.adianteapps.lib.locations.model.Location>)args[0];
                boolean wereLocationsTruncated = (Boolean)args[1];
                status = STATUS_IDLE;
                reportOnMoreLocationsGot(newLocationList, wereLocationsTruncated);
            } else if (event == EVENT_SET_NEW_VALID_CATEGORY_LIST) {
                List<Category> newValidCategoryList = (List<Category>)args[0];
                status = STATUS_UPDATING_LOCATIONS_NEW_REFERENCE;
                updateValidCategoryList(newValidCategoryList);

                // With the new valid category list, locations should be re-calculated
                updateReferenceLocation(currentReferenceLocation);
            }
        }
    }

    /**
     * Processes a (request to) new reference location.
     *
     * @param newLocation The new reference location.
     */
    private void updateReferenceLocation(Location newLocation) {
        // Null leaves both the stored reference and the status untouched; a caller that has just
        // switched status to an updating state stays there until a later event arrives.
        if (null == newLocation)
            return;
        currentReferenceLocation = newLocation;
        // Offset 0 and null boundaries mark a first-page query around the reference point, as
        // opposed to a boundary-limited page request.
        startUpdatingLocations(0, null);
    }

    /**
     * Turns the reference location into locations list
     */
    private void startUpdatingLocations(int offset, MapBoundaries mapBoundaries) {
        // Every query overwrites the token, so only the most recently started query can ever reach
        // the state machine; results of earlier ones are ignored.
        locationsStorageManagerAsyncToken = locationsStorageManager.asyncGetLocationsNearLatLng(
                appModuleId,
                offset,
                LOCATIONS_PAGE_SIZE,
                currentReferenceLocation.getLatitude(),
                currentReferenceLocation.getLongitude(),
                mapBoundaries,
                validCategoryList);
    }

    /**
     * Updates the valid category list.
     *
     * @param newValidCategoryList The new valid category list to use in locations retrieval logics.
     */
    private void updateValidCategoryList(List<Category> newValidCategoryList) {
        // The listener is told before the field changes, so during onValidCategoryListUpdated
        // getValidCategoryList still returns the previous list.
        reportValidCategoryListUpdated(newValidCategoryList);
        validCategoryList = newValidCategoryList;
    }

    /**
     * When more locations are requested, typically by scrolling the map, this method is called so
     * the state machine can go after more locations.
     *
     * @param offset The number of locations already loaded
     * @param mapBoundaries Estimated rectagle of what is "visible" in the map
     */
    private void requestMoreLocations(int offset, MapBoundaries mapBoundaries) {
        startUpdatingLocations(offset, mapBoundaries);
    }

    /**
     * Reports the first group of locations retrieved (when there's a new reference location).
     *
     * @param newLocationList The new locations retrieved
     * @param wereLocationsTruncated Whether the list of locations was truncated, for pagination
     *                               purposes.
     */
    private void reportOnFirstLocationsGot(List<com.dravodex.adianteapps.lib.locations.model.Location> newLocationList, boolean wereLocationsTruncated) {
        listener.onFirstLocationsGot(newLocationList, wereLocationsTruncated);
    }

    /**
     * Reports a new group of locations retrieved (when there are more locations of the same
     * reference location).
     *
     * @param newLocationList The new locations retrieved
     * @param wereLocationsTruncated Whether the list of locations was truncated, for pagination
     *                               purposes.
     */
    private void reportOnMoreLocationsGot(List<com.dravodex.adianteapps.lib.locations.model.Location> newLocationList, boolean wereLocationsTruncated) {
        listener.onMoreLocationsGot(newLocationList, wereLocationsTruncated);
    }

    /**
     * Reports a change in the list of valid categories.
     *
     * @param newValidCategoryList The new list of valid categories.
     */
    private void reportValidCategoryListUpdated(List<Category> newValidCategoryList) {
        listener.onValidCategoryListUpdated(newValidCategoryList);
    }

    /**
     * Fills the "distance to user" information on the groups of locations.
     *
     * @param locationList The list of locations to "populate"
     */
    private void populateDistances(List<com.dravodex.adianteapps.lib.locations.model.Location> locationList) {
        // Null or empty lists are passed on unchanged; the listener still receives them.
        if (null == locationList || 0 == locationList.size())
            return;

        if (null == currentUserLocation)
            return;

        // Distances are written into the Location objects in place, before the list reaches the
        // listener.
        for (int i = 0; i < locationList.size(); i++)
            locationList.get(i).calculateDistanceToUser(currentUserLocation);
    }

    // Callback methods for the LocationsStorageManagerListener interface
    @Override
    public void onGetLocationsNearLatLngTaskOk(int asyncToken, int moduleId, List<com.dravodex.adianteapps.lib.locations.model.Location> locationList, boolean wereLocationsTruncated) {
        // Results for a token other than the latest query are stale and dropped; the manager is
        // shared and may deliver results started by other users.
        if (asyncToken != locationsStorageManagerAsyncToken)
            return;

        // The storage manager is a shared instance, so results for other app modules must be
        // filtered out.
        if (moduleId != appModuleId)
            return;

        populateDistances(locationList);

        executeStateMachine(EVENT_LOCATIONS_GOT, new Object[] {
                locationList,
                wereLocationsTruncated
        });
    }

    @Override
    public void onGetLocationsNearLatLngTaskError(int asyncToken, int moduleId) {
        if (asyncToken != locationsStorageManagerAsyncToken)
            return;

        if (moduleId != appModuleId)
            return;

        // A failure is turned into an empty, non-truncated result so the machine still leaves its
        // updating state and returns to STATUS_IDLE.
        Log.e("AdianteApps", "Error retrieving locations from local storage");
        // Simulate an empty list
        executeStateMachine(EVENT_LOCATIONS_GOT, new Object[] {
                new ArrayList<com.dravodex.adianteapps.lib.locations.model.Location>(), false
        });
    }

    @Override
    public void onUpdateDataStarted(int moduleId) {
        // No-op
    }

    @Override
    public void onUpdateDataFinished(int moduleId) {
        // No-op
    }

    @Override
    public void onUpdateDataError(int moduleId) {
        // No-op
    }
}
