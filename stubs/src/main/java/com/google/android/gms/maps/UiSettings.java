package com.google.android.gms.maps;

/** Stand-in for Google Maps: the map's gesture and control switches, kept for the map. */
public class UiSettings {
    boolean allGesturesEnabled = true;
    /**
     * Only kept: no compass, zoom or location button is drawn, unlike Google Maps.
     */
    boolean compassEnabled = true;
    boolean myLocationButtonEnabled = true;
    boolean zoomControlsEnabled = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
