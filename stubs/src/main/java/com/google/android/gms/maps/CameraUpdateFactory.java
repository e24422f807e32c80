/*
 * Only position, point, point-with-zoom and bounds moves exist here; Google Maps' factory also has
 * zoom and scroll moves such as zoomIn and scrollBy.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Maps' camera moves. A bounds move picks the highest zoom (256-pixel tiles,
 * Web Mercator, as Google's maps) at which the bounds fit the given size less the padding.
 */
public class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return new CameraPosition(latLng, map.getCameraPosition().zoom);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return newCameraPosition(new CameraPosition(latLng, zoom));
    }

    /** As Google's: the map must have been laid out, or moving the camera throws. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                if (map.width() == 0 || map.height() == 0) {
                    throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. Most likely, layout has not yet occured for the map view.");
                }
                return fit(bounds, map.width(), map.height(), padding);
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return fit(bounds, width, height, padding);
            }
        };
    }

    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        double south = mercatorY(bounds.southwest.latitude);
        double north = mercatorY(bounds.northeast.latitude);
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        // Fractions of the world's width the bounds take, across and down
        double across = Math.max(lngSpan / 360, 1e-9);
        double down = Math.max((north - south) / (2 * Math.PI), 1e-9);
        double zoom = Math.min(log2((width - 2 * padding) / 256.0 / across), log2((height - 2 * padding) / 256.0 / down));
        LatLng center = new LatLng(Math.toDegrees(Math.atan(Math.sinh((north + south) / 2))),
                bounds.southwest.longitude + lngSpan / 2);
        return new CameraPosition(center, (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, zoom)));
    }

    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
