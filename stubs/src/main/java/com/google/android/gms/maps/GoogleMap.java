package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Maps' map (Google's renderer is not here): a plain area with no tiles, on
 * which each marker is a pin placed by the camera (Web Mercator, 256-pixel tiles, as Google's):
 * its icon, or a round one, and the one open info window a plain box above its pin. A tap on a
 * pin goes to the marker click listener (by default it opens the info window and centres the
 * marker), a tap on the info window to the info window listener; a drag pans the camera. It
 * keeps the camera, the UI settings and the my-location flag.
 */
public class GoogleMap {
    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    final FrameLayout view;
    private final int pinSize;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private boolean myLocationEnabled;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private final Map<Marker, View> pins = new LinkedHashMap<>();
    private Marker infoWindowMarker;
    private LinearLayout infoWindow;
    private float dragX;
    private float dragY;

    GoogleMap(Context context) {
        // A finger that moves pans the camera, also when it went down on a pin
        view = new FrameLayout(context) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                return drag(event);
            }

            // A tap on the bare map leaves the open info window open here, whereas Google Maps
            // closes it.
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                drag(event);
                return true;
            }
        };
        view.setBackgroundColor(Color.rgb(0xCF, 0xE6, 0xC8));
        view.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> place());
        pinSize = (int) (24 * context.getResources().getDisplayMetrics().density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.apply(this);
        place();
    }

    /** Nothing to animate: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options, this::onMarkerChanged);
        ShapeDrawable round = new ShapeDrawable(new OvalShape());
        round.getPaint().setColor(Color.rgb(0xD3, 0x2F, 0x2F));
        View pin = new View(view.getContext());
        pin.setBackground(marker.getIconBitmap() != null ? new BitmapDrawable(view.getResources(), marker.getIconBitmap()) : round);
        pin.setOnClickListener(v -> {
            if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                marker.showInfoWindow();
                animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            }
        });
        pins.put(marker, pin);
        view.addView(pin, new FrameLayout.LayoutParams(pinSize, pinSize));
        place();
        return marker;
    }

    /**
     * Only keeps the flag: no location dot is drawn and no location permission is checked, unlike
     * Google Maps, which needs one before it turns this on.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    /** Pans by the finger's move since its last event; true while it moves. */
    private boolean drag(MotionEvent event) {
        // Only a one-finger pan: pinch zoom, rotation and tilt, which Google Maps also takes as
        // gestures, do nothing here.
        boolean moved = event.getActionMasked() == MotionEvent.ACTION_MOVE && uiSettings.allGesturesEnabled;
        if (moved) {
            double scale = 256 * Math.pow(2, cameraPosition.zoom);
            double y = CameraUpdateFactory.mercatorY(cameraPosition.target.latitude) + (event.getY() - dragY) / scale * 2 * Math.PI;
            double latitude = event.getY() == dragY ? cameraPosition.target.latitude : Math.toDegrees(Math.atan(Math.sinh(y)));
            moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, cameraPosition.target.longitude - (event.getX() - dragX) / scale * 360)));
        }
        dragX = event.getX();
        dragY = event.getY();
        return moved;
    }

    int width() {
        return view.getWidth();
    }

    int height() {
        return view.getHeight();
    }

    /** A marker was removed, or its info window opened or closed: one info window at a time. */
    private void onMarkerChanged(Marker marker) {
        if (!marker.isVisible()) {
            view.removeView(pins.remove(marker));
        }
        if (marker.isInfoWindowShown() && marker != infoWindowMarker) {
            Marker open = infoWindowMarker;
            infoWindowMarker = marker;
            if (open != null) {
                open.hideInfoWindow();
            }
        } else if (!marker.isInfoWindowShown() && marker == infoWindowMarker) {
            infoWindowMarker = null;
        }
        if (infoWindow != null) {
            view.removeView(infoWindow);
            infoWindow = null;
        }
        if (infoWindowMarker != null) {
            final Marker shown = infoWindowMarker;
            infoWindow = new LinearLayout(view.getContext());
            infoWindow.setOrientation(LinearLayout.VERTICAL);
            infoWindow.setBackgroundColor(Color.WHITE);
            infoWindow.setPadding(16, 8, 16, 8);
            for (String text : new String[]{shown.getTitle(), shown.getSnippet()}) {
                if (text != null && !text.isEmpty()) {
                    TextView line = new TextView(view.getContext());
                    line.setTextColor(Color.BLACK);
                    line.setText(text);
                    infoWindow.addView(line);
                }
            }
            infoWindow.setOnClickListener(v -> {
                if (onInfoWindowClickListener != null) {
                    onInfoWindowClickListener.onInfoWindowClick(shown);
                }
            });
            view.addView(infoWindow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }
        place();
    }

    /** Puts each pin's point at its place for the camera, and the info window over its pin. */
    private void place() {
        double scale = 256 * Math.pow(2, cameraPosition.zoom);
        for (Map.Entry<Marker, View> pin : pins.entrySet()) {
            LatLng point = pin.getKey().getPosition();
            float x = (float) (view.getWidth() / 2.0 + (point.longitude - cameraPosition.target.longitude) / 360 * scale);
            float y = (float) (view.getHeight() / 2.0 + (CameraUpdateFactory.mercatorY(cameraPosition.target.latitude)
                    - CameraUpdateFactory.mercatorY(point.latitude)) / (2 * Math.PI) * scale);
            // The pin is centred on its point; Google Maps anchors a marker's icon at its bottom
            // middle by default.
            pin.getValue().setTranslationX(x - pinSize / 2f);
            pin.getValue().setTranslationY(y - pinSize / 2f);
            if (pin.getKey() == infoWindowMarker && infoWindow != null) {
                infoWindow.setTranslationX(x - infoWindow.getWidth() / 2f);
                infoWindow.setTranslationY(y - pinSize / 2f - infoWindow.getHeight());
            }
        }
    }
}
