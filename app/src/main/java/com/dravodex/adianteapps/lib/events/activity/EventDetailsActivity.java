/*
 * Shows one event passed in the launch intent: title, date, an optional location and a description
 * in a LocationEventDetailsView, plus a share button in the action bar. start() puts the Event
 * into the extras under "event", and onPreCreateActivity reads it back before onCreateActivity
 * builds the UI, so the view is filled straight away. Each resume asks LocationHelper for a
 * delayed last location and passes it to the view. The view's map and take-me-there buttons call
 * back here to open FullMapActivity or a route in an external app.
 */
package com.dravodex.adianteapps.lib.events.activity;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.activity.AppModuleBaseActivity;
import com.dravodex.adianteapps.lib.core.activity.FullMapActivity;
import com.dravodex.adianteapps.lib.core.helper.ActivityLauncherHelper;
import com.dravodex.adianteapps.lib.core.helper.DateUtil;
import com.dravodex.adianteapps.lib.core.helper.LocationHelper;
import com.dravodex.adianteapps.lib.core.helper.PermissionHelper;
import com.dravodex.adianteapps.lib.core.helper.ShareHelper;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.dravodex.adianteapps.lib.core.model.AppModule;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.view.CustomButton;
import com.dravodex.adianteapps.lib.core.view.LocationEventDetailsView;
import com.dravodex.adianteapps.lib.events.model.Event;

public class EventDetailsActivity extends AppModuleBaseActivity implements LocationEventDetailsView.LocationEventDetailsViewListener {

    private LocationEventDetailsView locationEventDetailsView;
    private Event event;

    public static void start(Activity activity, int appCode, int appModuleId, Event event, Bundle activityParams) {
        // A caller's own bundle gets the event added in place; a null bundle, or the shared
        // Bundle.EMPTY constant, is replaced with a new bundle so that the shared constant is
        // never written to.
        if(activityParams == null || Bundle.EMPTY.equals(activityParams)) {
            activityParams = new Bundle();
        }

        // The event travels in the intent as Serializable, so Event and everything it holds must
        // stay serializable.
        activityParams.putSerializable("event", event);

        start(activity, EventDetailsActivity.class, appCode, appModuleId, activityParams);
    }

    @Override
    protected void onPreCreateActivity(Bundle savedInstanceState) {
        super.onPreCreateActivity(savedInstanceState);

        // force user to turn on location permission, to display location
        PermissionHelper.requestLocationPermission(this);

        LocationHelper.getInstance(); // force LocationHelper instance creation

        // This must run before buildUi, which reads the event's fields; a launch without "event"
        // throws here and the activity never builds its UI.
        this.loadInputParams();
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        this.buildUi();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, so the view gets a fresh user location each time the screen
        // comes back to the front, for example after returning from the map.
        LocationHelper.getInstance().getLastLocationWithDelay(this, new LocationHelper.LastLocationListener() {
            @Override
            public void onReceiveLastLocation(Location location) {
                EventDetailsActivity.this.updateUserLocation(location);
            }
        });
    }

    private void loadInputParams() {
        Bundle params = this.getIntent().getExtras();

        if(params != null && params.containsKey("event")) {
            this.event = (Event) params.getSerializable("event");
        } else {
            throw new RuntimeException("event is MANDATORY");
        }
    }

    private void buildUi() {
        CustomButton shareButton = new CustomButton(this);
        DynamicTheme.configureImageNavBarButton(shareButton, "navigation_bar.button1", 0, Color.WHITE, "navigation_bar.background", Color.BLACK, "share");
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });
        // The share button joins the action bar of the base activity, so actionBar must already
        // exist when onCreateActivity runs.
        actionBar.addRightView(shareButton);

        this.locationEventDetailsView = new LocationEventDetailsView(this, this);
        this.locationEventDetailsView.setTitle(this.event.getTitle());
        this.locationEventDetailsView.setDatetime(this.event.getEventDatetime());
        // Coordinates and address are passed only when the event has a location; otherwise the
        // view's location part is never set.
        if(this.event.hasLocation()) {
            this.locationEventDetailsView.setLocation(this.event.getLatitude(), this.event.getLongitude(), this.event.getAddress());
        }
        this.locationEventDetailsView.setDescription(this.event.getDescription());

        appModuleBaseActivityMainContainer.addView(this.locationEventDetailsView);
    }

    @Override
    public void onChildAppModuleClicked(AppModule appModule) {
        // no children app modules
    }

    private void updateUserLocation(Location location) {
        // The location callback can arrive before buildUi has created the view, so a location that
        // comes that early is dropped.
        if(this.locationEventDetailsView != null) {
            this.locationEventDetailsView.updateUserLocation(location);
        }
    }

    private void share() {
        // Example: an event titled "Concert" at "Main Square" with description "Open air" yields
        // "Concert (<full date>) - Main Square (<maps link>). Open air"; the location part is
        // skipped without a location, and the description part is skipped when the description is
        // empty.
        String shareString = String.format("%s (%s)", this.event.getTitle(), DateUtil.fullDateTime(this.event.getEventDatetime()));
        if(this.event.hasLocation()) {
            String locationMapsLink = ShareHelper.buildGoogleMapsLink(this.event.getAddress(), this.event.getLatitude(), this.event.getLongitude());
            shareString += String.format(" - %s (%s)", this.event.getAddress(), locationMapsLink);
        }

        if(! StringHelper.isNullOrEmpty(this.event.getDescription())) {
            shareString = shareString + ". " + this.event.getDescription();
        }

        ActivityLauncherHelper.shareText(this, shareString);
    }

    /**************************************/
    /* LocationEventDetailsViewListener */
    /************************************/

    @Override
    public void onMapButtonClicked() {
        // The map opens at the event's own coordinates with its title and address, so the button
        // only makes sense for events that have a location.
        FullMapActivity.start(this, this.appCode, this.appModuleId, this.event.getLatitude(), this.event.getLongitude(), this.event.getTitle(), this.event.getAddress(), null);
    }

    @Override
    public void onTakeMeThereButtonClicked() {
        // Unlike onResume, this asks for the last location without a delay. When no fix is known
        // yet, a toast explains it instead of opening a route with no start point.
        LocationHelper.getInstance().getLastLocation(this, new LocationHelper.LastLocationListener() {
            @Override
            public void onReceiveLastLocation(Location location) {
                if (location == null) {
                    Toast.makeText(EventDetailsActivity.this, R.string.no_user_location_yet, Toast.LENGTH_SHORT).show();
                } else {
                    ActivityLauncherHelper.showRouteOnExternalApp(EventDetailsActivity.this,
                            location.getLatitude(), location.getLongitude(),
                            EventDetailsActivity.this.event.getLatitude(), EventDetailsActivity.this.event.getLongitude());
                }
            }
        });
    }

}
