/*
 * Displays one geographic point full screen in a map fragment and offers a route to it from the
 * user's last known location. The static start method packs the coordinates, title and description
 * into a bundle. onPreCreateActivity reads them back and records whether Maps v2 is available, and
 * onCreateActivity builds the fragment from those fields. The camera position survives recreation
 * through the saved instance state. The fragment's marker-click callback asks LocationHelper for
 * the last location and hands both points to an external routing app.
 */
package com.dravodex.adianteapps.lib.core.activity;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.ActivityLauncherHelper;
import com.dravodex.adianteapps.lib.core.helper.GooglePlayServicesHelper;
import com.dravodex.adianteapps.lib.core.helper.LocationHelper;
import com.dravodex.adianteapps.lib.core.helper.PermissionHelper;
import com.dravodex.adianteapps.lib.core.view.map.SinglePointMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Shows a full screen map
 */
public class FullMapActivity extends AppModuleBaseActivity implements SinglePointMapFragment.SinglePointMapFragmentListener {

	/**
	 * Set in onPreCreateActivity. When it is false, buildUi only shows a toast and
	 * singlePointMapFragment stays null, so saving, restoring and the marker callback have no
	 * fragment to work with.
	 */
	private boolean mapsV2Available = false;
	private SinglePointMapFragment singlePointMapFragment;

	private LatLng latLng;
	private String locationTitle;
	private String locationDescription;

	/**
	 * Starts the activity
	 */
	public static void start(Activity context, int appCode, int appModuleId, double lat, double lng, String locationTitle, String locationDescription, Bundle bundle) {
		// Bundle.EMPTY cannot be written to, so it is replaced just like null. Any other bundle is
		// written into directly, so the caller's own bundle gains the four location keys.
		if (bundle == null || Bundle.EMPTY.equals(bundle)) {
			bundle = new Bundle();
		}
		bundle.putDouble("lat", lat);
		bundle.putDouble("lng", lng);
		bundle.putString("location_title", locationTitle);
		bundle.putString("location_description", locationDescription);
		start(context, FullMapActivity.class, appCode, appModuleId, bundle);
	}

	@Override
	protected void onPreCreateActivity(Bundle savedInstanceState) {
		super.onPreCreateActivity(savedInstanceState);
		// Android permissions
		PermissionHelper.requestLocationPermission(this);
		// Initialize location helper
		LocationHelper.getInstance();
		// Other
		loadInputParams();
		mapsV2Available = GooglePlayServicesHelper.isMapsV2Available();
	}

	@Override
	protected void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);
		// buildUi reads latLng, both texts and mapsV2Available, so onPreCreateActivity must
		// already have filled them.
		buildUi();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only when a fragment exists and reports a position. Otherwise no camera_position
		// key is written, and onRestoreInstanceState leaves the camera alone.
		if (singlePointMapFragment != null) {
			CameraPosition cameraPosition = singlePointMapFragment.getCameraPosition();
			if (cameraPosition != null) {
				outState.putParcelable("camera_position", cameraPosition);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null && singlePointMapFragment != null) {
			if (savedInstanceState.containsKey("camera_position")) {
				CameraPosition cameraPosition = (CameraPosition) savedInstanceState.getParcelable("camera_position");
				singlePointMapFragment.setCameraPosition(cameraPosition);
			}
		}
	}

	// **************************************************************************************************
	// INPUT PARAMETERS
	// **************************************************************************************************
	private void loadInputParams() {
		Bundle extras = getIntent().getExtras();
		// All four keys must be present or the activity fails with a RuntimeException. A key that
		// is present but holds a null string still passes, leaving the title or description null.
		if (extras == null || !extras.containsKey("lat") || !extras.containsKey("lng") || !extras.containsKey("location_title") || !extras.containsKey("location_description")) {
			throw new RuntimeException("lat, lng, location_title, location_description are MANDATORY");
		}
		latLng = new LatLng(extras.getDouble("lat"), extras.getDouble("lng"));
		locationTitle = extras.getString("location_title");
		locationDescription = extras.getString("location_description");
	}

	// **************************************************************************************************
	// BUILD UI
	// **************************************************************************************************
	private void buildUi() {
		if (!mapsV2Available) {
			Toast.makeText(this, R.string.maps_v2_not_available, Toast.LENGTH_LONG).show();
			return;
		}
		singlePointMapFragment = SinglePointMapFragment.newInstance(latLng.latitude, latLng.longitude, 15.0f, locationTitle, locationDescription);
		singlePointMapFragment.setSinglePointMapFragmentListener(this);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// replace removes any fragment already in the base activity's main container before adding
		// this one.
		transaction.replace(appModuleBaseActivityMainContainer.getId(), singlePointMapFragment);
		transaction.commit();
	}

	// **************************************************************************************************
	// SinglePointMapFragmentListener INTERFACE
	// **************************************************************************************************
	@Override
	public void onMapMarkerClicked() {
		// The location arrives through a callback rather than as a return value. A null location
		// means none is known yet; this shows a short toast instead of opening a route.
		LocationHelper.getInstance().getLastLocation(this, new LocationHelper.LastLocationListener() {
			@Override
			public void onReceiveLastLocation(Location location) {
				if (location == null) {
					Toast.makeText(FullMapActivity.this, R.string.no_user_location_yet, Toast.LENGTH_SHORT).show();
					return;
				}
				// The user's position is the route's origin and the displayed point is its
				// destination.
				ActivityLauncherHelper.showRouteOnExternalApp(FullMapActivity.this, location.getLatitude(), location.getLongitude(), latLng.latitude, latLng.longitude);
			}
		});
	}

}
