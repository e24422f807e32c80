/*
 * Shows a fixed map that works as a button: a clickable overlay stacked over the map view passes
 * taps to an optional listener. onCreateView wraps the map view and asks for the map
 * asynchronously. Until onMapReady stores the GoogleMap, setMapButtonCenter only records the
 * requested center and zoom. configureMapButton then turns off gestures and map controls and
 * replays the recorded center. The googleMap field is the shared state that decides between
 * storing a center and applying it.
 */
package com.dravodex.adianteapps.lib.core.view.map;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dravodex.adianteapps.lib.core.drawable.DrawableUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

// O MapButton é um fragmento de mapa fixo e não interativo que utilizado como um botão
// Sempre possuí uma view aninhada (filha) que recebe o evento onClick, e notifica o mapButtonFragmentListener.
// Existe semelhanca entre o MapButtonFragment e o SinglePointMapFragment.
// Deve-se atentar para a semelhanca, quando mudar o onMapReady, setMapButtonCenter, ...
public class MapButtonFragment extends SupportMapFragment implements OnMapReadyCallback {

    /**
     * Optional; while it is null, a tap on the overlay does nothing.
     */
    private MapButtonFragmentListener mapButtonFragmentListener = null;

    /**
     * Null until onMapReady runs, so every method that touches the map checks it first.
     */
    protected GoogleMap googleMap = null;

    /**
     * Set when a center is requested before the map is ready and cleared when configureMapButton
     * applies it; a later request overwrites the stored values, so only the latest one is applied,
     * and only once.
     */
    private boolean needsDeferredSetMapButtonCenter = false;
    private LatLng deferredSetMapButtonCenterLatLng = null;
    private float deferredSetMapButtonCenterZoom;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The callback arrives later, so the map can still be null while the wrapper is built and
        // first shown.
        getMapAsync(this);
        return buildUi(view);
    }

    private void configureMapButton() {
        if (googleMap == null)
            return;

        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setAllGesturesEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setZoomControlsEnabled(false);

        // The pending center is applied after the UI settings; for example, setMapButtonCenter(p,
        // 15) called before the map is ready moves the camera to p at zoom 15 here.
        if (needsDeferredSetMapButtonCenter) {
            needsDeferredSetMapButtonCenter = false;
            immediateSetMapButtonCenter(deferredSetMapButtonCenterLatLng, deferredSetMapButtonCenterZoom);
        }
    }

    private View buildUi(View mapView) {
        // RelativeLayout stacks children in the order they are added, so the overlay added after
        // the map view sits on top and gets the touches.
        RelativeLayout wrapperLayout = new RelativeLayout(getActivity());
        wrapperLayout.setBackgroundColor(Color.GRAY);

        wrapperLayout.addView(mapView);

        View clickOverlay = new View(getActivity());
        // Being clickable makes the overlay consume taps, so they land on the overlay rather than
        // on the map view underneath.
        clickOverlay.setClickable(true);
        // The background is a state-list drawable built from two colors, transparent and a
        // translucent black with alpha 0x77.
        DrawableUtils.setViewBackgroundDrawable(clickOverlay, DrawableUtils.colorStateListDrawable(
                Color.TRANSPARENT,
                Color.parseColor("#77000000")));
        clickOverlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mapButtonFragmentListener != null)
                    mapButtonFragmentListener.onMapButtonClicked();
            }
        });

        wrapperLayout.addView(clickOverlay);

        return wrapperLayout;
    }

    /**
     * Stores the request when the map is not ready yet; otherwise it moves the camera and adds a
     * marker at once.
     */
    public void setMapButtonCenter(LatLng latLng, float zoom) {
        if (googleMap == null)
            deferredSetMapButtonCenter(latLng, zoom);
        else
            immediateSetMapButtonCenter(latLng, zoom);
    }

    private void deferredSetMapButtonCenter(LatLng latLng, float zoom) {
        deferredSetMapButtonCenterLatLng = latLng;
        deferredSetMapButtonCenterZoom = zoom;
        needsDeferredSetMapButtonCenter = true;
    }

    private void immediateSetMapButtonCenter(LatLng latLng, float zoom) {
        if (googleMap == null)
            return;

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
        // Each call adds another marker, and earlier markers stay on the map.
        googleMap.addMarker(new MarkerOptions().position(latLng));
    }

    public void setMapButtonFragmentListener(MapButtonFragmentListener mapButtonFragmentListener) {
        this.mapButtonFragmentListener = mapButtonFragmentListener;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        configureMapButton();
    }

    /**
     * Callback for taps on the overlay.
     */
    public interface MapButtonFragmentListener {
        void onMapButtonClicked();
    }
}
