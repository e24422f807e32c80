package com.dravodex.adianteapps.lib.core.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.location.Location;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Responsible for managing the device location.
 */
public class LocationHelper {

    private static LocationHelper ourInstance;
    /**
     * A lazily created singleton. It is synchronized so that concurrent first calls cannot create
     * two instances.
     */
    public static synchronized LocationHelper getInstance() {
        if (ourInstance == null) {
            ourInstance = new LocationHelper();
        }
        return ourInstance;
    }
    private LocationHelper() {}

    public interface LastLocationListener {
        void onReceiveLastLocation(@Nullable Location lastLocation);
    }

    /**
     * Returns the last location of the device or null if it could not be found. You can use the
     * FusedLocationProviderClient directly for periodic location changes.
     */
    public void getLastLocation(Activity activity, LastLocationListener lastLocationListener) {
        getLastLocation(activity, 0, lastLocationListener);
    }


    /**
     * Same as {@link #getLastLocation(Activity, LastLocationListener)} but waits 10 seconds before
     * getting the location.
     */
    public void getLastLocationWithDelay(Activity activity, LastLocationListener lastLocationListener) {
        // The delay is 10000 ms.
        getLastLocation(activity, 10000, lastLocationListener);
    }

    @SuppressLint("MissingPermission")
    public void getLastLocation(final Activity activity, long delay, final LastLocationListener lastLocationListener) {
        // Gets the location after the given delay in milliseconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Permission is checked when the delay ends rather than when the call is made, so
                // a revocation during the delay still yields null.
                if (!PermissionHelper.isLocationGranted(activity)) {
                    lastLocationListener.onReceiveLastLocation(null);
                    return;
                }

                LocationServices.getFusedLocationProviderClient(activity).getLastLocation()
                        .addOnSuccessListener(new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                // The fused provider can report success with a null location when
                                // none is cached, so listeners must handle null here too.
                                lastLocationListener.onReceiveLastLocation(location);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                lastLocationListener.onReceiveLastLocation(null);
                            }
                        });
            }
        }, delay);
    }

    /**
     * Starts listening for location changes and return them to locationCallback. You should call
     * {@link #stopLocationUpdates(Activity, LocationCallback)} when this service is not being used anymore.
     */
    @SuppressLint("MissingPermission")
    public void startLocationUpdates(Activity activity, LocationCallback locationCallback) {
        // Without location permission this returns silently and no updates are ever delivered.
        if (!PermissionHelper.isLocationGranted(activity)) return;

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(1000); // 1 second
        // A null Looper makes the callback run on the calling thread's Looper.
        LocationServices.getFusedLocationProviderClient(activity).requestLocationUpdates(
                locationRequest, locationCallback, null);
    }

    /**
     * Stops listening to the location services.
     * @param locationCallback Same callback as the used in {@link #startLocationUpdates(Activity, LocationCallback)}
     */
    public void stopLocationUpdates(Activity activity, LocationCallback locationCallback) {
        // This does nothing without location permission, even if updates were started earlier.
        if (!PermissionHelper.isLocationGranted(activity)) return;
        LocationServices.getFusedLocationProviderClient(activity).removeLocationUpdates(locationCallback);
    }

}
