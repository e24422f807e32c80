package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' bounds: the south-west and north-east corners. */
public class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // No check here; Google Maps throws when the south-west latitude is above the north-east
        // one.
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
