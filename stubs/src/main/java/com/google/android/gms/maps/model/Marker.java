package com.google.android.gms.maps.model;

import java.util.function.Consumer;

/**
 * Stand-in for Google Maps' marker: it keeps its options and whether its info window is open, and
 * tells its map (the GoogleMap stand-in) when that changes or it is removed. As Google's, a marker
 * with neither title nor snippet opens no info window, and a removed one none any more.
 */
public class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private final Consumer<Marker> map;
    private boolean infoWindowShown;
    private boolean removed;

    public Marker(MarkerOptions options, Consumer<Marker> map) {
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.map = map;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** False once removed. */
    public boolean isVisible() {
        return !removed;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void showInfoWindow() {
        if (!removed && (title != null || snippet != null)) {
            infoWindowShown = true;
            map.accept(this);
        }
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        map.accept(this);
    }

    public void setIcon(BitmapDescriptor icon) {
        // The pin keeps the icon it was added with; Google Maps redraws the marker with the new
        // one.
        this.icon = icon;
    }

    /** The icon's image, or null for the default pin (for the map stand-in, which draws it). */
    public android.graphics.Bitmap getIconBitmap() {
        return icon == null ? null : icon.bitmap;
    }

    public void remove() {
        removed = true;
        hideInfoWindow();
    }
}
