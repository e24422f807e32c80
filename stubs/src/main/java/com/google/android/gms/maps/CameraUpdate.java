package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** Stand-in for Google Maps: a camera move, worked out against the map it is applied to. */
public abstract class CameraUpdate {
    CameraUpdate() {
    }

    abstract CameraPosition apply(GoogleMap map);
}
