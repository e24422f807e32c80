/*
 * Shows one location passed in the intent (title, optional category, coordinates, address,
 * description) and offers share, full-map and route actions. Pre-creation requests location
 * permission, obtains the LocationHelper instance and loads the location. onCreateActivity builds
 * the share button and the details view. Each onResume asks asynchronously for the user's last
 * position and passes it to the view. Route directions need a known user position at click time;
 * otherwise a toast is shown.
 */
package com.dravodex.adianteapps.lib.locations.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.activity.AppModuleBaseActivity;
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
import com.dravodex.adianteapps.lib.locations.model.Location;

/**
 * Details of a location
 */
public class LocationDetailsActivity extends AppModuleBaseActivity implements LocationEventDetailsView.LocationEventDetailsViewListener {


    /**
     * Stores the Location as a Serializable under "location" and delegates to the inherited start
     * overload for this class. A non-empty caller bundle is reused.
     */
    public static void start(Activity context, int appCode, int appModuleId, Location location, Bundle bundle) {

        if (bundle == null || Bundle.EMPTY.equals(bundle)) {
            bundle = new Bundle();
        }
        bundle.putSerializable("location", location);
        start(context, LocationDetailsActivity.class, appCode, appModuleId, bundle);
    }


    /**
     * activity-members
     */
    private Location location;
    /**
     * Null until buildUi runs, which is why updateUserLocation checks it.
     */
    private LocationEventDetailsView locationEventDetailsView;


    @Override
    protected void onPreCreateActivity(Bundle savedInstanceState) {
        super.onPreCreateActivity(savedInstanceState);

        // The permission request does not wait for an answer, and the getInstance result is
        // discarded; the call only obtains the shared instance ahead of later use.
        PermissionHelper.requestLocationPermission(this);
        LocationHelper.getInstance();

        loadInputParams();
    }


    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        buildUi();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // update asynchronously
        LocationHelper.getInstance().getLastLocationWithDelay(this, new LocationHelper.LastLocationListener() {
            @Override
            public void onReceiveLastLocation(android.location.Location lastLocation) {
                updateUserLocation(lastLocation);
            }
        });

    }


    private void loadInputParams() {

        Bundle bundle = getIntent().getExtras();
        // Throws when the extras or the "location" key are missing.
        if (bundle == null || !bundle.containsKey("location")) {
            throw new RuntimeException("location is MANDATORY");
        }

        location = (Location) bundle.getSerializable("location");
    }


    private void buildUi() {

        CustomButton shareButton = new CustomButton(this);
        DynamicTheme.configureImageNavBarButton(shareButton, "navigation_bar.button1", 0, Color.WHITE, "navigation_bar.background", Color.BLACK, "share");
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        actionBar.addRightView(shareButton);


        locationEventDetailsView = new LocationEventDetailsView(this, this);
        locationEventDetailsView.setTitle(location.getTitle());
        // Category is optional; without one the category row is never set.
        if (location.getCategory() != null) {
            locationEventDetailsView.setCategory(location.getCategory().getTitle(), location.getCategory().getMarkerBitmap());
        }
        locationEventDetailsView.setLocation(location.getLatitude(), location.getLongitude(), location.getAddress());
        locationEventDetailsView.setDescription(location.getDescription());

        appModuleBaseActivityMainContainer.addView(locationEventDetailsView);
    }


    private void updateUserLocation(android.location.Location location) {

        if (locationEventDetailsView != null) {
            locationEventDetailsView.updateUserLocation(location);
        }
    }


    private void share() {

        // [Text]
        String googleMapAddressLink = ShareHelper.buildGoogleMapsLink(location.getAddress(), location.getLatitude(), location.getLongitude());
        String strCategory = "";
        if (location.getCategory() != null) {
            strCategory = String.format(" (%s)", location.getCategory().getTitle());
        }
        String text = String.format("%s%s - %s (%s)", location.getTitle(), strCategory, location.getAddress(), googleMapAddressLink);
        // The description is appended only when it is neither null nor empty.
        if (!StringHelper.isNullOrEmpty(location.getDescription())) {
            text = text + ". " + location.getDescription();
        }

        ActivityLauncherHelper.shareText(this, text);
    }


    // [LOCATION DETAILS]

    @Override
    public void onMapButtonClicked() {
        // Hands this location's coordinates, title and address to FullMapActivity under the same
        // app code and module id.
        FullMapActivity.start(this, appCode, appModuleId, location.getLatitude(), location.getLongitude(), location.getTitle(), location.getAddress(), null);
    }


    @Override
    public void onTakeMeThereButtonClicked() {

        // Reads the last known user position at click time; null means no fix yet and shows a
        // toast instead of launching a route.
        LocationHelper.getInstance().getLastLocation(this, new LocationHelper.LastLocationListener() {
            @Override
            public void onReceiveLastLocation(android.location.Location lastLocation) {

                if (lastLocation == null) {
                    Toast.makeText(LocationDetailsActivity.this, R.string.no_user_location_yet, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The route runs from the user's position to this location's coordinates.
                ActivityLauncherHelper.showRouteOnExternalApp(LocationDetailsActivity.this, lastLocation.getLatitude(), lastLocation.getLongitude(),
                        location.getLatitude(), location.getLongitude());
            }
        });
    }


    @Override
    public void onChildAppModuleClicked(AppModule appModule) {
        // not necessary
    }



}
