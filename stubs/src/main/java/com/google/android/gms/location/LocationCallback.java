package com.google.android.gms.location;

/**
 * Stand-in for the fused location callback: overridden by the client to receive updates.
 */
public class LocationCallback {
    /**
     * There is no onLocationAvailability here, which the real callback also offers.
     */
    public void onLocationResult(LocationResult result) {
    }
}
