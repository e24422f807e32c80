package com.dravodex.adianteapps.lib.locations.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.activity.AppModuleStartBaseActivity;
import com.dravodex.adianteapps.lib.core.helper.GooglePlayServicesHelper;
import com.dravodex.adianteapps.lib.core.helper.LocationHelper;
import com.dravodex.adianteapps.lib.core.helper.PermissionHelper;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.view.CustomButton;
import com.dravodex.adianteapps.lib.locations.helper.LocationsStateMachine;
import com.dravodex.adianteapps.lib.locations.model.AppModuleLocations;
import com.dravodex.adianteapps.lib.locations.model.Category;
import com.dravodex.adianteapps.lib.locations.model.MapBoundaries;
import com.dravodex.adianteapps.lib.locations.network.GeocoderClient;
import com.dravodex.adianteapps.lib.locations.storagemanager.LocationsStorageManager;
import com.dravodex.adianteapps.lib.locations.view.LocationListView;
import com.dravodex.adianteapps.lib.locations.view.LocationsMapFragment;
import com.dravodex.adianteapps.lib.locations.view.LocationsToolbar;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.List;

/**
 * LocationsActivity.java
 *
 * Displays the view for app_module_type=Locations. Handles the most significant
 * part of LocationFragment view rendering and behavior.
 *
 */
public class LocationsActivity extends AppModuleStartBaseActivity implements LocationsStorageManager.LocationsStorageManagerListener,
        LocationsStateMachine.LocationsStateMachineListener, LocationsToolbar.LocationsToolbarListener, LocationListView.LocationListViewListener,
        LocationsMapFragment.LocationsMapFragmentListener, GeocoderClient.GeocoderClientListener {

    /**
     * Request code matched in onActivityResult to recognise results coming back from the category
     * filter screen; any other request code is passed over.
     */
    private static final int FILTER_ACTIVITY_REQUEST_CODE = 888;

    private AppModuleLocations appModuleLocations;
    private LocationsStorageManager locationsStorageManager = null;
    private LocationsMapFragment locationsMapFragment;
    private LocationsStateMachine locationsStateMachine = null;
    private LocationsToolbar locationsToolbar;
    private LocationCallback locationCallback = null;
    private LocationListView locationListView;
    private LocationsActivityMapListMode mapListMode = LocationsActivityMapListMode.MapMode;
    private LocationsActivityManualFollowUserMode manualFollowUserMode = LocationsActivityManualFollowUserMode.ManualMode;
    private CustomButton categoryFilterButton;
    private GeocoderClient geocoderClient;
    /**
     * Token of the most recent reverse geocoding request. Each new reference location overwrites
     * it, so replies for older coordinates fail the token check and are dropped.
     */
    private int geocoderToken = 0;
    /**
     * Stays true until onCreateActivity checks Play Services; every map/list mode switch consults
     * it and falls back to list mode when it is false.
     */
    private boolean mapsV2Available = true;
    private static enum LocationsActivityManualFollowUserMode { ManualMode, FollowUserMode };
    private static enum LocationsActivityMapListMode { MapMode, ListMode };

    @Override
    protected void onPreCreateActivity(Bundle savedInstanceState) {
        super.onPreCreateActivity(savedInstanceState);

        // Request location permission (if user has not previously denied it)
        PermissionHelper.requestLocationPermission(this);

        // Create data objects
        createLocationCallback();
        // The callback is created before onResume can run, so startLocationUpdates and
        // stopLocationUpdates always receive the same non-null instance.
        appModuleLocations = new AppModuleLocations(appModule);
    }

    @Override
    protected void onCreateActivity(Bundle savedInsanceState) {
        super.onCreateActivity(savedInsanceState);

        // Check whether Google Maps V2 is available
        mapsV2Available = GooglePlayServicesHelper.isMapsV2Available();

        // Build view UI
        buildUi();
    }

    @Override
    protected void onPostCreateActivity(Bundle savedInsanceState) {
        super.onPostCreateActivity(savedInsanceState);

        // Locations storage manager listener
        locationsStorageManager = LocationsStorageManager.getInstance();
        locationsStorageManager.registerListener(this);

        // Create a geocoder to show address of reference location
        geocoderClient = new GeocoderClient(this);

        // Start the update data process;
        if( locationsStorageManager.isDataDownloading(appModuleId) ) {
            // If a download is already running (for example one started by an earlier instance of
            // this screen), the spinner is shown here, because that download's start event was
            // sent before this listener registered.
            onUpdateDataStarted(appModuleId);
        }
        // Called even when a download is already in progress; what happens on a duplicate request
        // is left to the storage manager.
        locationsStorageManager.startDownloadData(appModuleId, appModuleLocations.getVersionServiceUrl(), appModuleLocations.getDataServiceUrl());

        // Create state machine
        locationsStateMachine = new LocationsStateMachine(appModuleId, this);

        // Reset status
        resetStatus();
    }

    @Override
    protected void onDestroy() {
        // Null when the activity is destroyed before onPostCreateActivity has run.
        if( locationsStorageManager != null ) {
            locationsStorageManager.unregisterListener(this);
            // The state machine registered itself too, and would keep this screen alive
            locationsStorageManager.unregisterListener(locationsStateMachine);
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save camera position
        if( locationsMapFragment != null ) {
            CameraPosition cameraPosition = locationsMapFragment.getCameraPosition();
            if( cameraPosition != null ) {
                // Only written when the map reports a position, so the restore step must check
                // that the key exists.
                outState.putParcelable("camera_position", cameraPosition);
            }
        }

        // Save map list mode
        outState.putSerializable("map_list_mode", this.mapListMode);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore camera position
        if( locationsMapFragment != null ) {
            // This key is absent when the map had no camera position at save time.
            if (savedInstanceState.containsKey("camera_position")) {
                CameraPosition cameraPosition = (CameraPosition)savedInstanceState.getParcelable("camera_position");
                if( cameraPosition != null ) {
                    locationsMapFragment.setCameraPosition(cameraPosition);

                    // Also update reference location (which will trigger an update in locations
                    // list
                    Location location = new Location("");
                    location.setLatitude(cameraPosition.target.latitude);
                    location.setLongitude(cameraPosition.target.longitude);
                    // Without this, the list and toolbar would keep showing the map boundaries'
                    // centre that resetStatus set, not the restored view.
                    updateReferenceLocation(location);
                }
            }
        }

        // Restore map list state
        if( savedInstanceState.containsKey("map_list_mode") ) {
            // Restores the mode to the saved value first, then calls setMapMode or setListMode so
            // the views and toolbar match it.
            mapListMode = (LocationsActivityMapListMode)savedInstanceState.getSerializable("map_list_mode");
            if( mapListMode == LocationsActivityMapListMode.MapMode ) {
                setMapMode();
            } else {
                setListMode();
            }
        }
    }

    /**
     * onResume
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with stopLocationUpdates in onPause, so updates only arrive while the screen is
        // in the foreground.
        LocationHelper.getInstance().startLocationUpdates(this, locationCallback);
    }

    /**
     * onPause
     */
    @Override
    protected void onPause() {
        super.onPause();
        LocationHelper.getInstance().stopLocationUpdates(this, locationCallback);
    }

    @Override
    public void onBackPressed() {
        // Without Maps V2 the list is the only view, so Back leaves the screen instead of
        // switching to the map.
        if( !mapsV2Available ) {
            // No Maps V2 support? -- simply navigate back to previous screen
            super.onBackPressed();
            return;
        }
        if( mapListMode == LocationsActivityMapListMode.ListMode ) {
            // List mode is showing, so displays map mode first, which is the expected behaviour
            setMapMode();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * createLocationCallback
     */
    private void createLocationCallback() {
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(final LocationResult locationResult) {
                // Ignore null locationResults
                if( locationResult == null ) {
                    return;
                }

                // Update user location (and the UI) when valid location has been retrieved
                updateUserLocation(locationResult.getLastLocation());
            }
        };
    }

    /**
     * buildUi
     *
     * Builds the UI
     */
    private void buildUi() {

        // Create category button
        categoryFilterButton = new CustomButton(this);
        DynamicTheme.configureImageNavBarButton(categoryFilterButton, "navigation_bar.button1", 0, Color.WHITE, "navigation_bar.background", Color.BLACK, "filter");
        categoryFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchCategoryFilterActivity();
            }
        });

        // Inflate main activity view
        LinearLayout mainLayout = (LinearLayout)View.inflate(this, R.layout.toolbar_activity, null);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        appModuleBaseActivityMainContainer.addView(mainLayout);

        // Find contained relative layouts to attach other views as needed
        RelativeLayout mainContainer = (RelativeLayout)mainLayout.findViewById(R.id.toolbar_activity_main_container);
        RelativeLayout toolbarContainer = (RelativeLayout)mainLayout.findViewById(R.id.toolbar_activity_toolbar_container);

        // Add location list view
        locationListView = new LocationListView(this, this);
        // Starts hidden; setMapMode and setListMode toggle it against the map fragment's view.
        locationListView.setVisibility(View.GONE);
        mainContainer.addView(locationListView);

        // Add map fragment
        locationsMapFragment = LocationsMapFragment.newInstance();
        locationsMapFragment.setLocationsMapFragmentListener(this);

        // Attach fragment to layout
        if( mapsV2Available ) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(mainContainer.getId(), locationsMapFragment);
            transaction.commit();
        }

        // Add locations toolbar
        locationsToolbar = new LocationsToolbar(this, this);
        toolbarContainer.addView(locationsToolbar);
    }

    /**
     * resetStatus
     *
     * Resets the entire status of the activity:
     * 1. Clears the event list
     * 2. Clears the map
     *
     * TODO: Show spinning wheel when retrieving valid category list and reverse geolocation
     * address
     */
    private void resetStatus() {
        // Remove locations from list and retrieve locations based on
        // current lat/lon/category filters
        locationsStateMachine.resetStatus();

        // Refresh categories (from storage manager)
        // TRICKY: If there's no category it means we've not downloaded GeoLocations yet!
        List<Category> allCategories = locationsStorageManager.getAllCategories(appModuleId);
        locationsStateMachine.setValidCategoryList(allCategories);
        // The button is removed before it may be added again, because resetStatus runs again after
        // every finished download and would otherwise add a second copy.
        actionBar.removeRightView(categoryFilterButton);
        if( allCategories != null ) {
            actionBar.addRightView(categoryFilterButton);
        }

        // Clear the map prior to asynchronous query
        MapBoundaries mapBoundaries = locationsStorageManager.getMapBoundaries(appModuleLocations.getId());
        locationsMapFragment.clearLocations();
        // Shows the whole data region before the asynchronous location query returns.
        locationsMapFragment.showRegion(mapBoundaries.getMinLat(), mapBoundaries.getMaxLat(), mapBoundaries.getMinLng(), mapBoundaries.getMaxLng());

        // Always use center of map boundaries when "resetting" the activity
        Location location = new Location("");
        location.setLatitude(mapBoundaries.getCenterLat());
        location.setLongitude(mapBoundaries.getCenterLng());
        updateReferenceLocation(location);

        // Set the correct mode for the map/list section, which should be always be map view
        // mode, but only when we actually support Maps V2
        setManualMode(); // Reset followUserMode (defaults to ManualMode)
        if( mapsV2Available ) {
            setMapMode();
        } else {
            setListMode();

            // Let the user know why is that the app is not showing a map
            GooglePlayServicesHelper.showNoMapsV2LongToastMessage(this);
        }
    }

    /**
     * setManualMode
     *
     * Configures the entire interface to manual pan mode
     */
    private void setManualMode() {
        manualFollowUserMode = LocationsActivityManualFollowUserMode.ManualMode;
        if( locationsToolbar != null ) {
            locationsToolbar.setManualMode();
        }
    }

    /**
     * setFollowUserMode
     *
     * Configures the entire interface to follow user mode
     */
    private void setFollowUserMode() {
        manualFollowUserMode = LocationsActivityManualFollowUserMode.FollowUserMode;
        if( locationsToolbar != null ) {
            locationsToolbar.setFollowMode();
        }

        // Update locations based on user's last position
        if( locationsStateMachine != null ) {
            // Applies the last known user position at once instead of waiting for the next
            // location fix.
            updateUserLocation(locationsStateMachine.getUserLocation());
        }
    }

    /**
     * setMapMode
     *
     * Configures the entire interface to map mode
     */
    private void setMapMode() {
        if( !mapsV2Available ) {
            setListMode();
            return;
        }
        // Returns without changes while the fragment has no view yet, for example when resetStatus
        // runs before the fragment transaction has taken effect.
        if( locationsMapFragment == null || locationsMapFragment.getView() == null || locationListView == null || locationsToolbar == null ) {
            return;
        }
        // Both branches make the same views visible; only the else branch also records the mode
        // change.
        if( mapListMode == LocationsActivityMapListMode.MapMode ) {
            locationsMapFragment.getView().setVisibility(View.VISIBLE);
            locationListView.setVisibility(View.GONE);
        } else {
            mapListMode = LocationsActivityMapListMode.MapMode;
            locationsMapFragment.getView().setVisibility(View.VISIBLE);
            locationListView.setVisibility(View.GONE);
        }
        locationsToolbar.setMapMode();
    }

    /**
     * setListMode
     *
     * Configures the entire interface to list mode
     */
    private void setListMode() {
        // Without Maps V2 the fragment is never attached, so its view is not touched here.
        if( !mapsV2Available ) {
            mapListMode = LocationsActivityMapListMode.ListMode;
            locationListView.setVisibility(View.VISIBLE);
            locationsToolbar.setListMode();
            return;
        }
        if( locationsMapFragment == null || locationsMapFragment.getView() == null || locationListView == null || locationsToolbar == null ) {
            return;
        }
        if( mapListMode == LocationsActivityMapListMode.ListMode ) {
            locationsMapFragment.getView().setVisibility(View.GONE);
            locationListView.setVisibility(View.VISIBLE);
        } else {
            mapListMode = LocationsActivityMapListMode.ListMode;
            locationsMapFragment.getView().setVisibility(View.GONE);
            locationListView.setVisibility(View.VISIBLE);
        }
        locationsToolbar.setListMode();
    }

    /**
     * updateReferenceLocation
     *
     * Updates the reference location used to look for nearby locations.
     *
     * @param location
     */
    private void updateReferenceLocation(Location location) {
        if( location == null ) {
            // Safe-do nothing
            return;
        }

        // Update reference location in the state machine
        if( locationsStateMachine != null ) {
            locationsStateMachine.setReferenceLocation(location);
        }

        // Update locations tollbar (location text)
        if( locationsToolbar != null ) {
            locationsToolbar.setLatLng(location);
        }

        // Update name of location
        geocoderToken = geocoderClient.asyncGetAddress(location.getLatitude(), location.getLongitude());
    }

    /**
     * updateUserLocation
     *
     * Updates the user's location
     */
    private void updateUserLocation(Location location) {
        if( location == null ) {
            // Safe, do nothing
            return;
        }

        // Tell the state machine that user's location has changed
        if( locationsStateMachine != null ) {
            locationsStateMachine.setUserLocation(location);
        }

        // Also, if follow user mode update reference location
        if( manualFollowUserMode == LocationsActivityManualFollowUserMode.FollowUserMode ) {
            // Follow mode makes every user fix the reference location, which also requeries nearby
            // locations and the address.
            updateReferenceLocation(location);
            // Also move map to location if map is being shown
            if( locationsMapFragment != null ) {
                locationsMapFragment.moveTo(location.getLatitude(), location.getLongitude());
            }
        }
    }

    /**
     * updateReferenceAddress
     */
    private void updateReferenceAddress(String address) {
        // Reached only for replies whose token matches the latest request, so the toolbar always
        // shows the address of the current reference location.
        locationsToolbar.setAddress(address);
    }

    /**
     * openLocationDetails
     *
     * Opens a location details view for a given location
     *
     * @param location
     */
    private void openLocationDetails(com.dravodex.adianteapps.lib.locations.model.Location location) {
        LocationDetailsActivity.start(this, appCode, appModuleId, location, null);
    }

    /**
     * launchCategoryFilterActivity
     *
     * Launches a new activity to configure valid category list
     */
    private void launchCategoryFilterActivity() {
        if( locationsStorageManager == null || locationsStateMachine == null ) {
            return;
        }
        LocationCategoryFilterActivity.start(this, FILTER_ACTIVITY_REQUEST_CODE,
                appCode, appModuleId,
                locationsStorageManager.getAllCategories(appModuleId), locationsStateMachine.getValidCategoryList(),
                null);
    }

    /**
     * onActivityResult
     *
     * Processes results of opened activities and then updates the valid
     * category list when needed
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if( requestCode == FILTER_ACTIVITY_REQUEST_CODE ) {
            // LocationCategoryFilterActivity has finished
            if( resultCode != Activity.RESULT_OK ) {
                // Unexpected result code
                Log.e("AdianteApps", "LocationsActivity: LocationCategoryFilterActivity finished with resultCode: "+resultCode);
                return;
            }

            // Set valid category list (which in turn will update the UI)
            final List<Category> categories = LocationCategoryFilterActivity.extractValidCategoriesFromResult(data);
            // A null list leaves the current filter unchanged.
            if( categories == null ) {
                return;
            }
            locationsStateMachine.setValidCategoryList(categories);
        }
    }

    /**
     * onUpdateDataStarted
     *
     * Shows an spinning wheel when the update of app module locations
     * has started
     *
     * @param appModuleId
     */
    @Override
    public void onUpdateDataStarted(int appModuleId) {
        // Only respond if it's the appModuleId we're interested in
        if( appModuleId != this.appModuleId ) {
            return;
        }
        actionBar.showSpinningWheel(null);
    }

    /**
     * onUpdateDataFinished
     *
     * Hides an spinning wheel when the update has finished
     *
     * @param appModuleId
     */
    @Override
    public void onUpdateDataFinished(int appModuleId) {
        // Only respond if it's the appModuleId we're interested in
        if( appModuleId != this.appModuleId ) {
            return;
        }
        actionBar.hideSpinningWheel();

        // Refresh list, since an update can affect the list
        resetStatus();
    }

    /**
     * onUpdateDataError
     *
     * Hides the progress indicator and notifies user if locations have not been
     * downloaded previously.
     *
     * @param appModuleId
     */
    @Override
    public void onUpdateDataError(int appModuleId) {
        // Only respond if it's the appModuleId we're interested in
        if( appModuleId != this.appModuleId ) {
            return;
        }

        // Hide progress indicator
        actionBar.hideSpinningWheel();

        // Notify user error has occurred if no previous locations
        // have been download yet
        if( locationsStorageManager == null || locationsStorageManager.hasDataDownloaded(appModuleId) ) {
            // Previous locations exist
            return;
        }
        Toast.makeText(this, R.string.generic_network_error, Toast.LENGTH_SHORT).show();
    }

    /////////////////////////////////
    // INTERFACE Override Methods  //
    /////////////////////////////////

    /**
     * onGetAddressOk
     *
     * Updates locations toolbar when a valid address has been retrieved for a given
     * coordinate.
     *
     * @param token
     * @param address
     */
    @Override
    public void onGetAddressOk(int token, String address) {
        // Ignore tokens that do not match
        if( geocoderToken != token ) {
            return;
        }
        updateReferenceAddress(address);
    }

    /**
     * onGetAddressError
     *
     * Called when an error occurred trying to get an address form lat/lon
     * coordinates.
     *
     * @param token
     */
    @Override
    public void onGetAddressError(int token) {
        // Ignore tokens that do not match
        if( geocoderToken != token ) {
            return;
        }
        Log.e("AdianteApps", "LocationsActivity: Error retrieving reverse geocoding address");
    }

    /**
     * onFirstLocationsGot
     *
     * Update listview and map
     */
    @Override
    public void onFirstLocationsGot(List<com.dravodex.adianteapps.lib.locations.model.Location> locations, boolean hasMoreLocations) {
        if( locationsMapFragment != null ) {
            // The map and the list are updated separately, so each one is skipped when it is null.
            locationsMapFragment.replaceLocations(locations, hasMoreLocations);
        }
        if( locationListView != null ) {
            locationListView.replaceLocations(locations, hasMoreLocations);
        }
    }

    /**
     * onMoreLocationsGot
     *
     * Append locations to listview and map
     */
    @Override
    public void onMoreLocationsGot(List<com.dravodex.adianteapps.lib.locations.model.Location> locations, boolean hasMoreLocations) {
        if( locationsMapFragment != null ) {
            locationsMapFragment.addLocations(locations, hasMoreLocations);
        }
        if( locationListView != null ) {
            locationListView.addMoreLocations(locations, hasMoreLocations);
        }
    }

    @Override
    public void onValidCategoryListUpdated(List<Category> validCategoryList) {
        // Only the map is told about the new filter here.
        locationsMapFragment.filterOutInvalidCategories(validCategoryList);
    }

    @Override
    public void onGetLocationsNearLatLngTaskError(int taskId, int appModuleId) {
    }

    @Override
    public void onGetLocationsNearLatLngTaskOk(int taskId,
            int appModuleId, List<com.dravodex.adianteapps.lib.locations.model.Location> locations, boolean hasMoreLocations) {
    }

    /**
     * onLocationsMapFragmentMapCenterChanged
     *
     * When an user pans the map we need to update the reference location
     *
     * @param latitude
     * @param longitude
     */
    @Override
    public void onLocationsMapFragmentMapCenterChanged(double latitude, double longitude) {
        // User has manually moved the map, so disable follow mode
        setManualMode();

        // And update reference location
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        updateReferenceLocation(location);
    }

    @Override
    public void onLocationsMapFragmentLocationClicked(com.dravodex.adianteapps.lib.locations.model.Location location) {
        // Open location details screen for that location
        openLocationDetails(location);
    }

    @Override
    public void onLocationClicked(com.dravodex.adianteapps.lib.locations.model.Location location) {
        // Open location details screen for that location
        openLocationDetails(location);
    }

    @Override
    public void onMoreLocationsRequested(int offset) {
        // User has requested more locations, so disable follow mode
        setManualMode();

        // Paging also ends follow mode, so a user fix cannot change the reference location and
        // replace the pages already loaded.
        locationsStateMachine.moreLocationsRequested(offset, null);
    }

    @Override
    public void onManualModeButtonClicked() {
        setManualMode();
    }

    @Override
    public void onFollowModeButtonClicked() {
        setFollowUserMode();
    }

    @Override
    public void onMapModeButtonClicked() {
        setMapMode();
    }

    @Override
    public void onListModeButtonClicked() {
        setListMode();
    }
}
