/*
 * Builds a toolbar with four themed image buttons and a center block of three text views inflated
 * from a layout, and forwards each button click to a listener that must not be null. The left slot
 * holds one of the follow and manual buttons, and the right slot holds one of the list and map
 * buttons. Each set*Mode method swaps which button of its pair is shown, so the visible button is
 * the one for the other mode. The constructor starts in manual and map mode, and setAddress and
 * setLatLng write straight into the center text views.
 */
package com.dravodex.adianteapps.lib.locations.view;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.view.CustomButton;
import com.dravodex.adianteapps.lib.core.view.GenericToolbar;

/**
 * Toolbar for the locations screen.
 *
 */
public class LocationsToolbar extends GenericToolbar {
    /**
     * COMPOSITE
     */
    private CustomButton followModeButton;
    private CustomButton manualModeButton;

    private CustomButton mapModeButton;
    private CustomButton listModeButton;

    /**
     * Looked up in buildUi from the locations_toolbar_center layout; this class sets text only on
     * addressView and coordinatesView.
     */
    private TextView showingLocationsNearView;
    private TextView addressView;
    private TextView coordinatesView;

    /**
     * To keep track of actions on the Toolbar buttons.
     */
    private LocationsToolbarListener locationsToolbarListener = null;

    /**
     * A null listener is rejected up front because every button click calls it without checking.
     */
    public LocationsToolbar(Context context, LocationsToolbarListener locationsToolbarListener) {
        super(context);

        if(locationsToolbarListener == null) {
            throw new RuntimeException("_locationsToolbarListener CANNOT be null");
        }

        /**
         * Save Listener
         */
        this.locationsToolbarListener = locationsToolbarListener;

        /**
         * Build UI
         */
        buildUi();

        /**
         * Post-Creation Configuration
         */
        this.setManualMode();
        // Together with the call above, the toolbar starts by showing the follow button on the
        // left and the list button on the right.
        this.setMapMode();
    }

    private void buildUi() {
        /**
         * MY LOCATION BUTTON
         */
        followModeButton = new CustomButton(this.getContext());

        // All four buttons share the same theme keys and colours and differ only in the image name
        // passed last.
        DynamicTheme.configureImageNavBarButton(followModeButton,
                "toolbar.button1",
                0,
                Color.WHITE,
                "toolbar.background",
                Color.BLACK,
                "user_location_inactive");

        followModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Qualified with the outer class because inside the anonymous listener, this is
                // the OnClickListener.
                LocationsToolbar.this.locationsToolbarListener.onFollowModeButtonClicked();
            }
        });

        /**
         * MANUAL PIN BUTTON
         */
        manualModeButton = new CustomButton(this.getContext());

        DynamicTheme.configureImageNavBarButton(manualModeButton,
                "toolbar.button1",
                0,
                Color.WHITE,
                "toolbar.background",
                Color.BLACK,
                "user_location_active");

        manualModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocationsToolbar.this.locationsToolbarListener.onManualModeButtonClicked();
            }
        });

        /**
         * LIST MODE BUTTON
         */
        listModeButton = new CustomButton(this.getContext());

        DynamicTheme.configureImageNavBarButton(listModeButton,
                "toolbar.button1",
                0,
                Color.WHITE,
                "toolbar.background",
                Color.BLACK,
                "list_mode");

        listModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocationsToolbar.this.locationsToolbarListener.onListModeButtonClicked();
            }
        });

        /**
         * MAP MODE BUTTON
         */
        mapModeButton = new CustomButton(this.getContext());

        DynamicTheme.configureImageNavBarButton(mapModeButton,
                "toolbar.button1",
                0,
                Color.WHITE,
                "toolbar.background",
                Color.BLACK,
                "map_mode");

        mapModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocationsToolbar.this.locationsToolbarListener.onMapModeButtonClicked();
            }
        });

        /**
         * BETWEEN-BUTTONS CONTAINER
         */
        RelativeLayout containerLayout = (RelativeLayout) View.inflate(this.getContext(), R.layout.locations_toolbar_center, null);

        // Set Layout Params on ToolbarCenterLayout
        ViewGroup.LayoutParams centerLayoutParams =
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

        containerLayout.setLayoutParams(centerLayoutParams);
        // containerBetweenButtons is not declared in this class, so it is inherited from
        // GenericToolbar; the inflated block fills it through MATCH_PARENT params.
        containerBetweenButtons.addView(containerLayout);

        /**
         * MESSAGES INSIDE BETWEEN-BUTTONS CONTAINER
         */
        showingLocationsNearView = (TextView) containerLayout.findViewById(R.id.locations_toolbar_center_showing_locations_near_message);

        // The cast relies on these ids being TextViews in the inflated layout.
        addressView = (TextView) containerLayout.findViewById(R.id.locations_toolbar_center_address);

        coordinatesView = (TextView) containerLayout.findViewById(R.id.locations_toolbar_center_coordinates);

        /**
         * Configure Theme
         */
        this.applyTheme();
    }

    private void applyTheme() {
        // All three text views take the same toolbar text theme, with white passed for both colour
        // arguments.
        DynamicTheme.configureTextView(this.showingLocationsNearView, "toolbar", ".text", Color.WHITE, Color.WHITE);
        DynamicTheme.configureTextView(this.addressView, "toolbar", ".text", Color.WHITE, Color.WHITE);
        DynamicTheme.configureTextView(this.coordinatesView, "toolbar", ".text", Color.WHITE, Color.WHITE);
    }

    /** PUBLIC INTERFACE **/

    /**
     * Shows the follow mode button.
     */
    public void setManualMode() {
        // The button shown belongs to the other mode; a click only reaches the listener, and the
        // mode changes only when the listener calls one of these methods.
        this.removeLeftView(manualModeButton);
        this.addLeftView(followModeButton);
    }

    /**
     * Shows the manual mode button.
     */
    public void setFollowMode() {
        this.removeLeftView(followModeButton);
        this.addLeftView(manualModeButton);
    }

    /**
     * Map mode: shows the list mode button.
     */
    public void setMapMode() {
        // Same swap on the right slot: map mode shows the list button, and list mode shows the map
        // button.
        this.removeRightView(mapModeButton);
        this.addRightView(listModeButton);
    }

    /**
     * List mode: shows the map mode button.
     */
    public void setListMode() {
        this.removeRightView(listModeButton);
        this.addRightView(mapModeButton);
    }

    public void setAddress(String address) {
        this.addressView.setText(address);
    }

    public void setLatLng(Location location) {
        // Takes android.location.Location, not the locations model class; the doubles use Java's
        // default formatting, e.g. 40.5 and -3.25 give "40.5, -3.25".
        this.coordinatesView.setText(location.getLatitude() + ", " + location.getLongitude());
    }

    /** LISTENERS **/

    public interface LocationsToolbarListener {
        /**
         * Called once per click of the matching button; the toolbar does not change its own mode,
         * so the listener must call the set*Mode methods itself.
         */
        void onFollowModeButtonClicked();
        void onManualModeButtonClicked();
        void onListModeButtonClicked();
        void onMapModeButtonClicked();
    }
}
