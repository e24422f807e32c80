package com.dravodex.adianteapps.lib.core.helper;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Helper class for requesting runtime permissions. You should instantiate this class, call
 * the {@link #requestPendingPermissions(Activity)} method and then check whether all permissions
 * were granted in the {@link #onRequestPermissionsResultAreAllPermissionsGranted(int, String[], int[])}.
 */
@SuppressWarnings("WeakerAccess")
public class PermissionHelper {

    /**
     * Helper method for requesting the permissions related to location that are not granted yet.
     */
    public static void requestLocationPermission(Activity activity) {
        // Both fine and coarse location are requested. The helper is discarded, so its request
        // code cannot be matched in onRequestPermissionsResult.
        new PermissionHelper(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}).requestPendingPermissions(activity);
    }

    /**
     * Helper method for checking whether the user has already granted permissions related to location.
     */
    public static boolean isLocationGranted(Activity activity) {
        // Both fine and coarse permissions must be granted. Coarse alone returns false.
        return new PermissionHelper(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}).areAllPermissionsGranted(activity);
    }

    private String[] requiredPermissions;

    public PermissionHelper(String[] requiredPermissions) {
        this.requiredPermissions = requiredPermissions;
        // The code is random in 0..999 and fixed per instance. Results can only be matched with
        // the same instance that made the request.
        requestCode = new Random().nextInt(1000);
    }

    // Request code is a random number sent to onRequestPermissionsResult in order to know if that
    // method should process the received permissions.
    private int requestCode = 0;

    /**
     * Checks whether all required permissions have been granted. This method should be called before
     * #requestPendingPermissions.
     *
     * @param activity Activity for context
     * @return true if all permissions have been granted. False otherwise.
     */
    public boolean areAllPermissionsGranted(Activity activity) {
        for (String permission : requiredPermissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(activity,permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether any required permission has not been granted yet and then request approval to
     * the user. Note that this method might do nothing (visually) if all permissions have been granted.
     *
     * @param activity Activity for context
     */
    public void requestPendingPermissions(Activity activity) {
        List<String> pendingPermissions = new ArrayList<>();
        for (String permission : requiredPermissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                pendingPermissions.add(permission);
            }
        }

        if (pendingPermissions.size() == 0) {
            // No pending permissions to request.
            return;
        }

        // Only permissions not yet granted are requested, so grantResults will cover this subset
        // rather than the full list.
        ActivityCompat.requestPermissions(activity, pendingPermissions.toArray(new String[0]), requestCode);
    }

    /**
     * This method is intended to be used from your Activity onRequestPermissionsResult. If you have
     * not previously requested for permissions using {@link #requestPendingPermissions(Activity)}
     * method, then this will not provide any useful information.
     *
     * @return true if all permissions were granted, or false otherwise.
     */
    public boolean onRequestPermissionsResultAreAllPermissionsGranted(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A result made with another instance's code is reported as false, the same as a denial.
        if (requestCode != this.requestCode) {
            // This result is not intended for us.
            return false;
        }

        // An interrupted request answers with empty arrays: nothing was granted.
        if (grantResults.length == 0) {
            return false;
        }

        // Check if any permission was not granted.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        // If we got here, it means all permissions were granted.
        return true;
    }

}
