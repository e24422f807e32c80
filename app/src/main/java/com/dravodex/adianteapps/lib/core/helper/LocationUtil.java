package com.dravodex.adianteapps.lib.core.helper;

import android.location.Location;

import com.dravodex.adianteapps.lib.R;

import java.util.Locale;

/**
 * Contains useful operations for handling locations.
 */
public class LocationUtil {

    /**
     * Gets a string indicating assumed distance between points.
     *
     * @param origin    Origin point
     * @param latitude  Destination latitude
     * @param longitude Destination longitude
     * @return String indicating distance between origin and destination
     */
    public static String getReadableDistance(Location origin, double latitude, double longitude) {
        // Returns "-" when no origin is known.
        if (origin == null) return "-";

        Location locationDestination = new Location("");
        locationDestination.setLatitude(latitude);
        locationDestination.setLongitude(longitude);

        float distance = origin.distanceTo(locationDestination);
        return getReadableDistance(distance);
    }

    /**
     * Gets a string indicating assumed distance between points. For the metric system,
     * ie.: Between 0m - 1000m display in meters
     * Between 1km - 100km displays in km with only one decimal place
     * <p>
     * Between 101km - 999km displays in km without decimal places
     * Above 1000km displays as an "extremely large distance".
     * Countries using the imperial system get feet or miles instead.
     *
     * @param distance Distance measured in meters
     * @return String indicating distance between origin and destination and handling number of
     * decimal places to be displayed.
     */
    public static String getReadableDistance(float distance) {
        if (!Configuration.countryUsesImperialSystem()){
            if (distance < 1000) {
                // Values are truncated, not rounded, so 999.9 m shows as "999m".
                return Integer.toString((int) distance) + "m";
            }
            if (distance < 100000) {
                // Locale.US forces a dot as the decimal separator. For example, 1234.5 m gives
                // "1.2km".
                return String.format(Locale.US, "%.01f", distance / 1000f) + "km";
            }
            if (distance < 1000000){
                return Integer.toString((int) (distance / 1000)) + "km";
            }
            return Configuration.getString(R.string.distance_far);
        } else {
            // 0.1 mi is about 161 m. Anything shorter is shown in feet, so 100 m becomes "328ft".
            float miles = distance / 1609.344f;
            if (miles < 0.1f) {
                return Integer.toString((int) (distance / 0.3048f)) + "ft";
            }
            if (miles < 100) {
                return String.format(Locale.US, "%.01f", miles) + "mi";
            }
            if (miles < 1000) {
                return Integer.toString((int) miles) + "mi";
            }
            return Configuration.getString(R.string.distance_far);
        }
    }
}
