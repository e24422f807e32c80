/*
 * Shows one Location as a list row: its marker image when the location has a category, its title,
 * a readable distance to the user, and its address joined into one line. The constructor shows the
 * disclosure indicator, inflates the row layout into the base container and themes the three text
 * views. fillItem binds or rebinds the row to a location.
 */
package com.dravodex.adianteapps.lib.locations.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.view.list.BaseListItemView;
import com.dravodex.adianteapps.lib.locations.model.Location;

public class LocationListItemView extends BaseListItemView {

    private ImageView imageView;
    private TextView titleView;
    private TextView distanceFromUserView;
    private TextView addressView;

    public LocationListItemView(Context context, String themeTable) {
        super(context, themeTable);
        showCustomDisclosureIndicator();
        buildUi();
    }

    /**
     * Assigns the four child view fields used by fillItem and setImage, so it must run first; the
     * constructor calls it.
     */
    public void buildUi() {

        LinearLayout layout = (LinearLayout)View.inflate(getContext(), R.layout.location_list_item, null);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);
        baseListItemMainContainer.addView(layout);

        imageView = (ImageView) layout.findViewById(R.id.location_list_item_image);
        titleView = (TextView) layout.findViewById(R.id.location_list_item_title);
        distanceFromUserView = (TextView) layout.findViewById(R.id.location_list_item_distance_from_user);
        addressView = (TextView) layout.findViewById(R.id.location_list_item_address);

        applyTheme();
    }

    protected void applyTheme() {

        applyListItemTheme();

        DynamicTheme.configureTextView(titleView, tableThemePath, ".cell.colorset.title", Color.BLACK, Color.WHITE);
        // Each text view reads its own color set under the theme table: title, bright_text for the
        // distance and subtitle for the address, each with fixed defaults.
        DynamicTheme.configureTextView(distanceFromUserView, tableThemePath, ".cell.colorset.bright_text", Color.GRAY, Color.WHITE);
        DynamicTheme.configureTextView(addressView, tableThemePath, ".cell.colorset.subtitle", Color.GRAY, Color.WHITE);
    }

    public void fillItem(Location location) {

        setImage(location);
        titleView.setText(location.getTitle());
        distanceFromUserView.setText(location.getReadableDistanceToUser());

        // The address is passed to StringHelper.mergeLinesWithSeparator with ", " as the
        // separator, giving the single line shown under the title.
        String address = StringHelper.mergeLinesWithSeparator(location.getAddress(), ", ");

        addressView.setText(address);
    }

    public void setImage(Location location) {
        // The category is null when LocationListExtendedStorage skipped the location, such as when
        // it has no category id; its placeholder category is non-null, so those rows still show an
        // image.
        if(location.getCategory() == null) {
            // INVISIBLE rather than GONE keeps the image's space in the layout, so rows without a
            // marker keep the same text position as rows with one.
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(location.getMarkerBitmap());
        }
    }
}
