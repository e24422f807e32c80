/*
 * Shows one CategoryFilter as a list row: its category's marker image, its title, and a checkmark
 * that reflects whether the filter is visible. The constructor hides the disclosure indicator and
 * inflates the row layout into the base item's container. fillItem can be called again on the same
 * view to rebind it to another filter.
 */
package com.dravodex.adianteapps.lib.locations.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.view.list.BaseListItemView;
import com.dravodex.adianteapps.lib.locations.model.CategoryFilter;

public class LocationCategoryListItemView extends BaseListItemView {

    private ImageView imageView;
    private TextView titleView;
    private ImageView checkImageView;

    public LocationCategoryListItemView(Context context, String themeTable) {
        super(context, themeTable);
        hideCustomDisclosureIndicator();
        buildUi();
    }

    /**
     * Assigns the three child view fields, so it has to run before fillItem or setCheckImage; the
     * constructor calls it right away.
     */
    public void buildUi() {

        LinearLayout layout = (LinearLayout)View.inflate(getContext(), R.layout.location_category_list_item, null);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);
        baseListItemMainContainer.addView(layout);

        imageView = (ImageView) layout.findViewById(R.id.location_category_list_item_image);
        titleView = (TextView) layout.findViewById(R.id.location_category_list_item_title);
        checkImageView = (ImageView) layout.findViewById(R.id.location_category_list_item_check);

        applyTheme();
    }

    protected void applyTheme() {

        applyListItemTheme();

        // The title colors come from the ".cell.colorset.title" set under this row's theme table,
        // with Color.BLACK and Color.WHITE as the defaults.
        DynamicTheme.configureTextView(titleView, tableThemePath, ".cell.colorset.title", Color.BLACK, Color.WHITE);
    }

    public void fillItem(CategoryFilter categoryFilter) {
        imageView.setImageBitmap(categoryFilter.getCategory().getMarkerBitmap());
        titleView.setText(categoryFilter.getCategory().getTitle());

        setCheckImage(categoryFilter);
    }

    /**
     * Public so the checkmark can be refreshed on its own after a filter's visibility changes,
     * without setting the image and title again.
     */
    public void setCheckImage(CategoryFilter categoryFilter) {

        String stateSelectedName = "cell_checkmark_on";

        // A visible filter shows "cell_checkmark_on" and a hidden one shows "cell_checkmark_off".
        if(!categoryFilter.isVisible()) {
            stateSelectedName = "cell_checkmark_off";
        }

        // The drawable is looked up by the chosen resource name through the table's
        // ".cell.state_background" theme entry, with Color.WHITE as the color fallback.
        Drawable checkImage = DynamicTheme.stateDrawableResource(
                tableThemePath + ".cell.state_background",
                0,
                0,
                "screen_background.background",
                Color.WHITE,
                stateSelectedName);
        checkImageView.setImageDrawable(checkImage);
    }
}
