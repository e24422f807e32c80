/*
 * Shows an interactive map centered on one point, with a marker whose info window opens on load.
 * newInstance packs the point, zoom, title and description into the fragment arguments.
 * onCreateView reads them back and asks for the map, and onMapReady stores the GoogleMap and runs
 * configureMap. configureMap enables gestures and the compass, centers the camera, adds the marker
 * and connects info window taps to the listener. A camera position set before the map is ready is
 * held and applied at the end of configureMap, after the default centering, so it takes
 * precedence.
 */
package com.dravodex.adianteapps.lib.core.view.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravodex.adianteapps.lib.core.helper.PermissionHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class SinglePointMapFragment extends SupportMapFragment implements OnMapReadyCallback {

    private SinglePointMapFragmentListener singlePointMapFragmentListener = null;

    protected GoogleMap googleMap = null;

    /**
     * Filled from the arguments by loadArguments; these fields stay at their defaults if no
     * arguments were given.
     */
    private LatLng centerLatLng;
    private float zoom;
    private String title;
    private String description;

    /**
     * Pending camera request; only the most recent one is kept, and it is applied once.
     */
    private boolean needsDeferredSetCameraPosition = false;
    private CameraPosition deferredSetCameraPosition = null;

    //работа с аргументами
    public static SinglePointMapFragment newInstance(double lat, double lng, float zoom, String markerTitle, String markerDescription) {
        // These keys must match the ones read in loadArguments.
        Bundle bundle = new Bundle();
        bundle.putDouble("lat", lat);
        bundle.putDouble("lng", lng);
        bundle.putFloat("zoom", zoom);
        bundle.putString("title", markerTitle);
        bundle.putString("description", markerDescription);

        SinglePointMapFragment singlePointMapFragment = new SinglePointMapFragment();
        singlePointMapFragment.setArguments(bundle);
        return singlePointMapFragment;
    }

    public void setSinglePointMapFragmentListener(SinglePointMapFragmentListener singlePointMapFragmentListener) {
        this.singlePointMapFragmentListener = singlePointMapFragmentListener;
    }

    /**
     * Returns null until the map is ready.
     */
    public CameraPosition getCameraPosition() {
        if (googleMap != null)
            return googleMap.getCameraPosition();
        else
            return null;
    }

    /**
     * Before onMapReady the position is stored; after it, the camera moves at once.
     */
    public void setCameraPosition(CameraPosition cameraPosition) {
        if (googleMap == null)
            deferredSetCameraPosition(cameraPosition);
        else
            immediateSetCameraPosition(cameraPosition);
    }

    private void deferredSetCameraPosition(CameraPosition deferredSetCameraPosition) {
        this.deferredSetCameraPosition = deferredSetCameraPosition;
        needsDeferredSetCameraPosition = true;
    }

    private void immediateSetCameraPosition(CameraPosition cameraPosition) {
        if (googleMap == null)
            return;

        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The arguments are read before the map is requested, so configureMap, run from
        // onMapReady, finds the center, zoom and marker text already set.
        loadArguments();
        getMapAsync(this);
        return view;
    }

    private void loadArguments() {
        if (getArguments() == null) {
            return;
        }
        // Missing keys fall back to latitude 0, longitude 0 and zoom 10; title and description can
        // be null.
        centerLatLng = new LatLng(getArguments().getDouble("lat", 0), getArguments().getDouble("lng", 0));
        zoom = getArguments().getFloat("zoom", 10);
        title = getArguments().getString("title");
        description = getArguments().getString("description");
    }

    private void configureMap() {
        if (googleMap == null)
            return;

        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setAllGesturesEnabled(true);
        uiSettings.setCompassEnabled(true);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setZoomControlsEnabled(false);

        // The my-location layer is enabled only when the permission check passes, while the
        // my-location button stays hidden.
        if (PermissionHelper.isLocationGranted(getActivity())) {
            googleMap.setMyLocationEnabled(true);
        }

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerLatLng, zoom));

        // showInfoWindow opens the title and description bubble right away instead of waiting for
        // a tap on the marker.
        googleMap.addMarker(new MarkerOptions()
                .position(centerLatLng)
                .title(title)
                .snippet(description))
                .showInfoWindow();

        // The listener fires on taps on the info window, not on taps on the marker itself.
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                if (singlePointMapFragmentListener != null)
                    singlePointMapFragmentListener.onMapMarkerClicked();
            }
        });

        // Runs after the default centering, so a stored position replaces the one from the
        // arguments.
        if (needsDeferredSetCameraPosition) {
            needsDeferredSetCameraPosition = false;
            immediateSetCameraPosition(deferredSetCameraPosition);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        configureMap();
    }

    /**
     * Called when the marker's info window is tapped.
     */
    public interface SinglePointMapFragmentListener {
        void onMapMarkerClicked();
    }
}
