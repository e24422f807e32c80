package com.dravodex.adianteapps.lib.locations.activity;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.activity.AppModuleStartBaseActivity;
import com.dravodex.adianteapps.lib.core.activity.ErrorCoreActivity;
import com.dravodex.adianteapps.lib.core.activity.FullMapActivity;
import com.dravodex.adianteapps.lib.core.helper.ActivityLauncherHelper;
import com.dravodex.adianteapps.lib.core.helper.LocationHelper;
import com.dravodex.adianteapps.lib.core.helper.PermissionHelper;
import com.dravodex.adianteapps.lib.core.helper.ShareHelper;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.dravodex.adianteapps.lib.core.model.AppModule;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.view.CustomButton;
import com.dravodex.adianteapps.lib.core.view.LocationEventDetailsView;
import com.dravodex.adianteapps.lib.locations.model.AppModuleSimpleLocation;

/**
 * SimpleLocationActivity
 *
 * Shows details of a single location
 */
public class SimpleLocationActivity extends AppModuleStartBaseActivity implements LocationEventDetailsView.LocationEventDetailsViewListener {

    private AppModuleSimpleLocation appModuleSimpleLocation;
    private LocationEventDetailsView locationEventDetailsView;

    @Override
    protected void onPreCreateActivity(Bundle savedInstanceState) {
        super.onPreCreateActivity(savedInstanceState);

        // Request location permission (if user has not previously denied it)
        PermissionHelper.requestLocationPermission(this);

        // For retrieving user's last location
        LocationHelper.getInstance();

        // Get reference to app module specific code
        appModuleSimpleLocation = new AppModuleSimpleLocation(appModule);
    }

    @Override
    protected void onCreateActivity(Bundle savedInsanceState) {
        super.onCreateActivity(savedInsanceState);
        buildUi();
    }

    /**
     * onResume
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Called again on every resume, so the distance shown reflects the user's most recent
        // position.
        LocationHelper.getInstance().getLastLocationWithDelay(this, new LocationHelper.LastLocationListener() {
            @Override
            public void onReceiveLastLocation(Location location) {
                updateUserLocation(location);
            }
        });
    }

    /**
     * buildUi
     */
    private void buildUi() {
        // Create share button
        CustomButton shareButton = new CustomButton(this);
        DynamicTheme.configureImageNavBarButton(shareButton, "navigation_bar.button1", 0, Color.WHITE, "navigation_bar.background", Color.BLACK, "share");
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        // The share button is added once, in buildUi, and never removed.
        actionBar.addRightView(shareButton);

        // Create location details view
        locationEventDetailsView = new LocationEventDetailsView(this, this);
        locationEventDetailsView.setTitle(appModuleSimpleLocation.getTitle());
        locationEventDetailsView.setTitleImageUrl(appModuleSimpleLocation.getImageUrl());
        locationEventDetailsView.setLocation(appModuleSimpleLocation.getLatitude(), appModuleSimpleLocation.getLongitude(), appModuleSimpleLocation.getAddress());
        locationEventDetailsView.setChildModules(appModuleSimpleLocation.getChildrenModules());
        locationEventDetailsView.setDescription(appModuleSimpleLocation.getDescription());

        // Add it to the main container of the activity
        appModuleBaseActivityMainContainer.addView(locationEventDetailsView);
    }

    /**
     * updateUserLocation
     *
     * Updates the user's location on the located event details view
     */
    private void updateUserLocation(Location location) {
        if( locationEventDetailsView != null ) {
            // Null is passed on unchanged when no location is available.
            locationEventDetailsView.updateUserLocation(location);
        }
    }

    /**
     * share
     *
     * Opens Android OS "share" dialog to let the user share the address
     * and a map link of the location
     */
    private void share() {
        String link = ShareHelper.buildGoogleMapsLink(appModuleSimpleLocation.getAddress(), appModuleSimpleLocation.getLatitude(), appModuleSimpleLocation.getLongitude());
        // Gives "<address> (<link>)", followed by ". <description>" when there is a description.
        // For example: "Main St 1 (link). Open daily".
        String shareText = String.format("%s (%s)", appModuleSimpleLocation.getAddress(), link);
        if( !StringHelper.isNullOrEmpty(appModuleSimpleLocation.getDescription()) ) {
            shareText += ". " + appModuleSimpleLocation.getDescription();
        }
        ActivityLauncherHelper.shareText(this, shareText);
    }

    /**
     * onMapButtonClicked
     *
     * Automatically called when user clicks on the map area. Launches
     * a full screen map for the given location.
     */
    @Override
    public void onMapButtonClicked() {
        FullMapActivity.start(this, appCode, appModuleId, appModuleSimpleLocation.getLatitude(), appModuleSimpleLocation.getLongitude(), appModule.getTitle(), appModuleSimpleLocation.getAddress(), null);
    }

    /**
     * onTakeMeThereButtonClicked
     *
     * Automatically called when user clicks on the "take me there" button. Shows
     * the route from the user's last location to the location in an external app.
     */
    @Override
    public void onTakeMeThereButtonClicked() {
        // Asks for the user's position at the moment the button is tapped instead of storing the
        // one shown by onResume.
        LocationHelper.getInstance().getLastLocation(this, new LocationHelper.LastLocationListener() {
            @Override
            public void onReceiveLastLocation(Location location) {
                // With no fix yet, the user is told and no route is launched.
                if( location == null ) {
                    // No user location yet
                    Toast.makeText(SimpleLocationActivity.this, R.string.no_user_location_yet, Toast.LENGTH_SHORT).show();
                    return;
                }
                ActivityLauncherHelper.showRouteOnExternalApp(SimpleLocationActivity.this, location.getLatitude(), location.getLongitude(), appModuleSimpleLocation.getLatitude(), appModuleSimpleLocation.getLongitude());
            }
        });
    }

    /**
     * onChildAppModuleClicked
     *
     * Automatically called when a child app module has been clicked. Launches
     * the selected app module.
     *
     * @param childAppModule
     */
    @Override
    public void onChildAppModuleClicked(AppModule childAppModule) {
        // Any Throwable from launching the child module is caught, logged with its id, and shown
        // on the error screen so this screen is not brought down.
        try {
            // Launch module
            ActivityLauncherHelper.launchModule(this, appCode, childAppModule.getId(), false);
        } catch (Throwable tr) {
            Log.e("AdianteApps", "Could not launch module (app_module_id:"+childAppModule.getId()+")", tr);
            ErrorCoreActivity.start(this, tr);
        }
    }
}
