/*
 * Wraps a Google Maps SupportMapFragment and keeps a capped set of location markers in step with
 * the lists handed to it. Calls that arrive before onMapReady either return at once or are stored:
 * a camera position goes into fields and a region goes into the fragment arguments. configureMap
 * applies both once getMapAsync delivers the map. Two hash maps, marker to Location and location
 * id to marker, gain and lose entries together so either can be looked up. Touch lifts on the
 * wrapping container restart a timer whose task reports the settled map center on the UI thread,
 * and info-window clicks report the tapped Location.
 */
package com.dravodex.adianteapps.lib.locations.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.PermissionHelper;
import com.dravodex.adianteapps.lib.locations.model.Category;
import com.dravodex.adianteapps.lib.locations.model.Location;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment that holds the application map, controls location markers
 * and basically abstracts Google Maps.
 *
 */
public class LocationsMapFragment extends SupportMapFragment implements
        OnMapReadyCallback {

    /**
     * Hard limit to the number of markers to display at a time.
     */
    private static final int LocationsMapFragment_MAX_MARKER_COUNT = 300;
    /**
     * Quiet time after the last finger lift before the map center is reported; each new lift
     * restarts the count.
     */
    private static final long LocationsMapFragment_INTER_TOUCH_DELAY_MS = 250;

    /**
     * Instance of the Google Map loaded by the MapFragment.
     */
    protected GoogleMap googleMap = null;

    /**
     * Set by setCameraPosition while the map is not ready yet; configureMap clears it and applies
     * deferredSetCameraPosition as its last step, so this position overrides any region stored by
     * showRegion.
     */
    private boolean needsDeferredSetCameraPosition = false;
    private CameraPosition deferredSetCameraPosition = null;

    /**
     * Becomes true in configureMap; showRegion uses it to tell an early call, whose region it
     * stores in the arguments, from a call that arrives after setup.
     */
    private boolean initialized = false;

    /**
     * Notified of location clicks and map center changes.
     */
    private LocationsMapFragmentListener locationsMapFragmentListener = null;

    /**
     * Remembers the last clicked marker to later on hide its contents in favor of
     * showing the new one thats being clicked.
     */
    private Marker lastVisibleMarker = null;

    /**
     * Used to keep data about markers.
     */
    private HashMap<Marker, Location> markerLocationHash = new HashMap<Marker, Location>();
    /**
     * Reverse index of markerLocationHash keyed by Location id; its size is the count checked
     * against LocationsMapFragment_MAX_MARKER_COUNT.
     */
    private HashMap<String, Marker> locationIdMarkerHash = new HashMap<String, Marker>();

    /**
     * Replaced, not reused, by resetTimer, since a cancelled java.util.Timer cannot schedule
     * again; cancelled in onDestroy.
     */
    private Timer delayTimer = new Timer();

    /**
     * Attaches an empty Bundle so showRegion finds arguments to write a pending region into.
     */
    public static LocationsMapFragment newInstance() {
        Bundle locationsMapFragmentArguments = new Bundle();

        LocationsMapFragment locationsMapFragment = new LocationsMapFragment();
        locationsMapFragment.setArguments(locationsMapFragmentArguments);

        return locationsMapFragment;
    }


    /** PUBLIC INTERFACE **/

    /**
     * Determined by the GoogleMap API, used to position and manipulate map.
     *
     * @return the current camera position, or null if the map is not ready
     */
    public CameraPosition getCameraPosition() {
        if(googleMap != null) {
            return googleMap.getCameraPosition();
        }

        return null;
    }

    /**
     * Moves the camera now, or once the map is ready.
     *
     * @param cameraPosition
     */
    public void setCameraPosition(CameraPosition cameraPosition) {
        // Before onMapReady the position is only remembered; a second early call overwrites the
        // first, so only the latest one is applied.
        if(googleMap == null) {
            this.deferredSetCameraPosition(cameraPosition);
        }
        else {
            this.immediateSetCameraPosition(cameraPosition);
        }
    }

    private void deferredSetCameraPosition(CameraPosition cameraPosition) {
        this.deferredSetCameraPosition = cameraPosition;
        this.needsDeferredSetCameraPosition = true;
    }

    private void immediateSetCameraPosition(CameraPosition cameraPosition) {
        if(googleMap == null) {
            return;
        }

        // moveCamera jumps without animation, unlike moveTo.
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    public void setLocationsMapFragmentListener(LocationsMapFragmentListener locationsMapFragmentListener) {
        this.locationsMapFragmentListener = locationsMapFragmentListener;
    }

    /**
     * Removes all location markers from the map.
     */
    public void clearLocations() {
        if(googleMap == null) {
            return;
        }

        // Ids are copied out first because removeLocationMarker deletes from locationIdMarkerHash,
        // and removing entries while iterating its entry set would throw
        // ConcurrentModificationException.
        List<String> locationIdList = new ArrayList<String>();
        for(HashMap.Entry<String, Marker> entry : locationIdMarkerHash.entrySet()) {
            locationIdList.add(entry.getKey());
        }

        removeLocationMarkerList(locationIdList);
    }

    /**
     * Merges the provided locations into the markers shown on the map.
     *
     * @param locationList
     * @param hasMoreLocations
     */
    public void replaceLocations(List<Location> locationList, boolean hasMoreLocations) {
        if(googleMap == null) {
            return;
        }

        // Markers whose ids are not in locationList stay on the map; only the marker cap in
        // _mergeLocations evicts them.
        _mergeLocations(locationList);
    }

    /**
     * Merges the provided locations into the markers shown on the map.
     *
     * @param locationList
     * @param hasMoreLocations
     */
    public void addLocations(List<Location> locationList, boolean hasMoreLocations) {
        if(googleMap == null) {
            return;
        }

        _mergeLocations(locationList);
    }

    /**
     * Moves the map to the desired cooordinates.
     *
     * @param latitude
     * @param longitude
     */
    public void moveTo(double latitude, double longitude) {
        if(googleMap == null) {
            return;
        }

        // newLatLng keeps the current zoom and only pans to the point.
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(new com.google.android.gms.maps.model.LatLng(latitude, longitude)));
    }

    /**
     * Moves the map in the best way possible to try to encapsulate the
     * information of all the requested Coordinates.
     *
     * @param minLatitude
     * @param maxLatitude
     * @param minLongitude
     * @param maxLongitude
     */
    public void showRegion(double minLatitude, double maxLatitude, double minLongitude, double maxLongitude) {
        if(this.googleMap == null) {
            // An early call stores the bounds under min_lat, max_lat, min_lng and max_lng;
            // configureMap reads all four back and calls _showRegion once the map exists.
            if(this.initialized) {
                Log.e("AdianteApps", "LocationsMapFragment.showRegion: map is null but has already been initialized!");
            } else {
                Bundle arguments = getArguments();

                if(arguments == null) {
                    arguments = new Bundle();
                }

                arguments.putDouble("min_lat", minLatitude);
                arguments.putDouble("max_lat", maxLatitude);
                arguments.putDouble("min_lng", minLongitude);
                arguments.putDouble("max_lng", maxLongitude);

                // Writing the Bundle back covers the case where getArguments returned null, so the
                // keys are there when configureMap runs.
                setArguments(arguments);
            }

            return;
        }

        _showRegion(minLatitude, maxLatitude, minLongitude, maxLongitude);
    }

    /**
     * Removes from the map locations whose categories are not amongst the given
     * categories
     *
     * @param categoryList
     */
    public void filterOutInvalidCategories(List<Category> categoryList) {
        if(categoryList == null) {
            return;
        }

        // Indexing the allowed category ids lets each marker's category be checked with a single
        // lookup.
        HashMap<String, Category> validCategoryHash = new HashMap<String, Category>();
        for(Category category : categoryList) {
            validCategoryHash.put(category.getId(), category);
        }

        List<String> invalidLocationList = new ArrayList<String>();

        Location location;
        for(HashMap.Entry<Marker, Location> entry : markerLocationHash.entrySet()) {
            location = entry.getValue();

            // Locations without a category are never filtered out; an empty categoryList removes
            // every marker whose location has a category.
            if(location.getCategory() != null) {
                if(!validCategoryHash.containsKey(location.getCategory().getId())) {
                    invalidLocationList.add(location.getId());
                }
            }
        }

        // Removal happens after the loop, since it changes markerLocationHash, which the loop
        // iterates.
        removeLocationMarkerList(invalidLocationList);
    }

    /** PRIVATE INTERFACE **/

    /**
     * Moves the map in the best way possible to try to encapsulate the
     * information of all the requested Coordinates.
     *
     * @param minLatitude
     * @param maxLatitude
     * @param minLongitude
     * @param maxLongitude
     */
    private void _showRegion(double minLatitude, double maxLatitude, double minLongitude, double maxLongitude) {
        if(googleMap == null) {
            return;
        }

        double pad;

        // Each side grows by a tenth of the span: latitudes 10 to 20 give pad 1, so the bounds
        // become 9 to 21; equal min and max give zero padding.
        pad = (maxLatitude - minLatitude) / 10;
        minLatitude -= pad;
        maxLatitude += pad;

        pad = (maxLongitude - minLongitude) / 10;
        minLongitude -= pad;
        maxLongitude += pad;

        // Clamping keeps the padded box within ±89 latitude and ±179 longitude; for example, max
        // latitude 88 padded by 2 becomes 90 and is cut back to 89.
        if(minLatitude < -89.0) {
            minLatitude = -89.0;
        }

        if(maxLatitude > 89.0) {
            maxLatitude = 89.0;
        }

        if(minLongitude < -179.0) {
            minLongitude = -179.0;
        }

        if(maxLongitude > 179.0) {
            maxLongitude = 179.0;
        }

        LatLng southWest = new LatLng(minLatitude, minLongitude);
        LatLng northEast = new LatLng(maxLatitude, maxLongitude);
        LatLngBounds latLngBounds = new LatLngBounds(southWest, northEast);

        try {
            // Pixel padding is 0 because the margin was already added to the bounds above.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0));
        } catch(Throwable e) {
            // Map not laid out yet: fall back to a square based on the display size
            Point point = new Point();
            Configuration.getDisplaySize(point);

            // The display's shorter side is passed as both width and height of the map, e.g. 1080
            // for a 1080 by 1920 display.
            int minPixels = Math.min(point.x, point.y);

            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, minPixels, minPixels, 0));
        }
    }

    private void _mergeLocations(List<Location> locationList) {
        // Null or empty input changes nothing, so no marker is evicted.
        if(locationList == null || locationList.size() == 0) {
            return;
        }

        Marker marker;

        List<Location> locationsToAdd = new ArrayList<Location>();

        for(Location location : locationList) {
            // A known id keeps its marker and only rebinds it to the new Location object; the
            // marker's position, title and icon stay as they were, but info-window clicks then
            // report the new object.
            if(locationIdMarkerHash.containsKey(location.getId())) {
                marker = locationIdMarkerHash.get(location.getId());
                markerLocationHash.put(marker, location);
            } else {
                locationsToAdd.add(location);
            }
        }

        if(locationsToAdd.size() == 0) {
            return;
        }

        // Example: 280 markers shown and 50 new locations give 280 + 50 - 300 = 30 to evict,
        // leaving 250 and then 300 after the adds.
        int toRemoveCount = locationIdMarkerHash.size() + locationsToAdd.size() - LocationsMapFragment_MAX_MARKER_COUNT;
        int accumulator = 0;

        // remove locations if overflow
        if(toRemoveCount > 0) {
            List<String> oldLocationIds = new ArrayList<String>();

            // Which markers go follows HashMap iteration order, not age; the loop stops after
            // toRemoveCount ids or when the map runs out, e.g. 280 shown and 400 new gives 380, so
            // all 280 are taken.
            for(HashMap.Entry<String, Marker> entry : locationIdMarkerHash.entrySet()) {
                oldLocationIds.add(entry.getKey());

                accumulator++;
                if(accumulator >= toRemoveCount) {
                    break;
                }
            }

            removeLocationMarkerList(oldLocationIds);
        }

        //add new locations while there is room: eviction frees at most the markers already shown
        for(Location location : locationsToAdd) {
            // Continuing that example, the 400 new locations fill the map up to 300 and the last
            // 100 are skipped.
            if(locationIdMarkerHash.size() >= LocationsMapFragment_MAX_MARKER_COUNT) {
                break;
            }
            addLocationMarker(location);
        }
    }

    private void addLocationMarker(Location location) {
        MarkerOptions markerOptions = new MarkerOptions()
                .position(new com.google.android.gms.maps.model.LatLng(location.getLatitude(), location.getLongitude()))
                .title(location.getTitle())
                .snippet(location.getAddress())
                .icon(BitmapDescriptorFactory.fromBitmap(location.getMarkerBitmap()));

        // addMarker needs a ready map; this is reached only through _mergeLocations after the
        // googleMap null check in addLocations or replaceLocations.
        Marker marker = this.googleMap.addMarker(markerOptions);

        locationIdMarkerHash.put(location.getId(), marker);
        markerLocationHash.put(marker, location);
    }

    /**
     * locationId must map to a marker: a missing id yields a null marker, and the marker calls
     * below would then throw.
     */
    private void removeLocationMarker(String locationId) {
        Marker marker = locationIdMarkerHash.get(locationId);

        locationIdMarkerHash.remove(locationId);
        markerLocationHash.remove(marker);

        marker.setIcon(BitmapDescriptorFactory.defaultMarker());
        marker.remove();
    }

    private void removeLocationMarkerList(List<String> locationIdList) {
        if(locationIdList == null) {
            return;
        }

        for(String locationId : locationIdList) {
            removeLocationMarker(locationId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // getMapAsync delivers the map later through onMapReady; until then googleMap stays null
        // and the public methods return early or defer.
        View mapFragmentView = super.onCreateView(inflater, container, savedInstanceState);
        getMapAsync(this);

        // The map view is returned inside MapViewContainer so touch lifts reach resetTimer.
        return buildUi(mapFragmentView);
    }

    @Override
    public void onDestroy() {
        // Markers are removed while googleMap is still set, and dropping the listener makes a
        // pending timer post report nothing.
        this.clearLocations();
        this.locationsMapFragmentListener = null;
        // The timer's thread would otherwise outlive the fragment
        this.delayTimer.cancel();

        super.onDestroy();
    }

    private void configureMap() {
        if(googleMap == null) {
            return;
        }

        this.initialized = true;
        UiSettings uiSettings = googleMap.getUiSettings();

        uiSettings.setAllGesturesEnabled(true);
        uiSettings.setCompassEnabled(true);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setZoomControlsEnabled(false);

        // setMyLocationEnabled requires the location permission, so the my-location layer is
        // turned on only when it has been granted.
        if(PermissionHelper.isLocationGranted(getActivity())) {
            googleMap.setMyLocationEnabled(true);
        }

        Bundle arguments = this.getArguments();
        // All four keys must be present; a partial set is ignored.
        if(arguments != null &&
            (arguments.containsKey("min_lat") && arguments.containsKey("max_lat") &&
                arguments.containsKey("min_lng") && arguments.containsKey("max_lng"))) {

            this._showRegion(arguments.getDouble("min_lat"), arguments.getDouble("max_lat"), arguments.getDouble("min_lng"), arguments.getDouble("max_lng"));

            // The listener hears the new center at once instead of after a touch; it must be
            // registered before the map is ready to receive this.
            if(locationsMapFragmentListener != null && googleMap != null) {
                CameraPosition cameraPosition = googleMap.getCameraPosition();
                if(cameraPosition != null) {
                    locationsMapFragmentListener.onLocationsMapFragmentMapCenterChanged(cameraPosition.target.latitude, cameraPosition.target.longitude);
                }
            }
        }

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if(marker == null) {
                    return false;
                }

                // Returning true consumes the click, so the map does not also center on the marker
                // or open its own info window; tapping the open marker again leaves it open.
                if (marker == lastVisibleMarker) {
                    return true;
                }

                // Hiding the previous window keeps at most one info window open at a time.
                if (lastVisibleMarker != null) {
                    lastVisibleMarker.hideInfoWindow();
                }

                marker.showInfoWindow();
                lastVisibleMarker = marker;

                return true;
            }
        });

        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                if(locationsMapFragmentListener != null) {
                    // A marker no longer in markerLocationHash gives null, and the click is then
                    // ignored.
                    Location location = markerLocationHash.get(marker);

                    if(location != null) {
                        locationsMapFragmentListener.onLocationsMapFragmentLocationClicked(location);
                    }
                }
            }
        });

        // Runs last, so a camera position set before the map was ready overrides the region
        // applied above.
        if(needsDeferredSetCameraPosition) {
            needsDeferredSetCameraPosition = false;
            this.immediateSetCameraPosition(deferredSetCameraPosition);
        }
    }

    /**
     * Wraps the map view in a container that watches touch events.
     *
     * @return the wrapping container
     */
    private View buildUi(View mapFragmentView) {
        MapViewContainer mapViewContainer = new MapViewContainer(getActivity());
        mapViewContainer.addView(mapFragmentView);

        return mapViewContainer;
    }

    /**
     * Reports the map center to the listener once touches have settled.
     */
    private void resetTimer() {
        // Cancelling drops the pending report, so a burst of touches yields a single report 250 ms
        // after the last lift.
        this.delayTimer.cancel();
        this.delayTimer = new Timer();
        this.delayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread; posting to the view moves the
                // GoogleMap calls onto the UI thread, and a null view means the fragment's view is
                // gone.
                if(getView() != null) {
                    getView().post(new Runnable() {
                        @Override
                        public void run() {
                            if(locationsMapFragmentListener != null && googleMap != null) {
                                CameraPosition cameraPosition = googleMap.getCameraPosition();

                                if(cameraPosition != null) {
                                    locationsMapFragmentListener.onLocationsMapFragmentMapCenterChanged(cameraPosition.target.latitude, cameraPosition.target.longitude);
                                }
                            }
                        }
                    });
                }
            }
        }, LocationsMapFragment.LocationsMapFragment_INTER_TOUCH_DELAY_MS);
    }

    /** GOOGLE API INTERFACE **/

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // configureMap must run after this assignment, since every step in it reads googleMap.
        this.googleMap = googleMap;
        this.configureMap();
    }

    /** LISTENERS **/

    public interface LocationsMapFragmentListener {
        public void onLocationsMapFragmentLocationClicked(Location location);
        public void onLocationsMapFragmentMapCenterChanged(double latitude, double longitude);
    }

    /** INNER CLASSES **/

    public class MapViewContainer extends RelativeLayout {

        public MapViewContainer(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // ACTION_UP falls through to the default case, so the event still reaches the map
            // after the timer is restarted.
            switch(ev.getAction()) {
                case MotionEvent.ACTION_UP:
                    resetTimer();

                default:
                    return super.dispatchTouchEvent(ev);
            }
        }
    }
}
