/*
 * One row of the menu list: an inflated layout with an icon and a title, filled from an AppModule
 * by fillItem. The icon loads asynchronously through ImageStorageManager. A token and the last
 * shown URL make sure a reused row only receives the image it asked for last, and skip reloading
 * an icon that is already shown.
 */
package com.dravodex.adianteapps.lib.menu.view.list;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.dravodex.adianteapps.lib.core.model.AppModule;
import com.dravodex.adianteapps.lib.core.storagemanager.ImageStorageManager;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.view.list.BaseListItemView;
import com.dravodex.adianteapps.lib.menu.model.AppModuleMenu;

public class MenuListListItemView extends BaseListItemView
{
    private ImageView imageView = null;
    /**
     * URL of the icon now shown; null while nothing is shown or a load is still pending.
     */
    private String currentImageUrl = null;
    /**
     * Token of the pending async load; 0 means this row is waiting for nothing.
     */
    private int asyncGetBitmapToken = 0;
    private TextView titleView = null;
    private AppModuleMenu menuModuleParameters;

    public MenuListListItemView(Context context, String cellsPath, AppModuleMenu menuModuleParameters)
    {
        super(context, cellsPath);

        this.menuModuleParameters = menuModuleParameters;

        showCustomDisclosureIndicator();

        buildUi();
    }

    public void buildUi()
    {
        LinearLayout mainContainer = (LinearLayout) View.inflate(getContext(), R.layout.menu_list_list_item, null);
        mainContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The inflated layout goes into the base class's container, not directly into this view.
        baseListItemMainContainer.addView(mainContainer);

        imageView = (ImageView) mainContainer.findViewById(R.id.menu_list_list_item_image);
        titleView = (TextView) mainContainer.findViewById(R.id.menu_list_list_item_title);

        // Apply theme.
        applyTheme();
    }

    protected void applyTheme()
    {
        applyListItemTheme();

        // Title colours come from the ".cell.colorset.title" key under the base class's
        // tableThemePath, with black and white passed to the theme helper.
        DynamicTheme.configureTextView(titleView, tableThemePath, ".cell.colorset.title", Color.BLACK, Color.WHITE);
    }

    /**
     * Fill the Item with data.
     * @param appModuleItem
     */
    public void fillItem(AppModule appModuleItem)
    {
        // The title is set only when the menu module enables item titles.
        if(menuModuleParameters.getShowMenuItemTitles())
        {
            titleView.setText(appModuleItem.getTitle());
        }

        fillImage(appModuleItem.getIconUrl());
    }

    /**
     * Make the ImageView have the Bitmap from the URL
     * @param logoUrl
     */
    private void fillImage(String logoUrl)
    {
        // Clearing the token first invalidates any load still running for an earlier item, so a
        // row filled again for another module cannot receive the old icon, even when the method
        // returns early below.
        asyncGetBitmapToken = 0;

        // The same URL as the icon already shown needs no reload.
        if(currentImageUrl != null && currentImageUrl.equals(logoUrl)) { return; }	// Is already OK

        // Recycle and hide ImageView
        currentImageUrl = null;
        // The old bitmap is released and the row stays blank until a new bitmap arrives.
        ImageStorageManager.recycleImageView(imageView);
        imageView.setVisibility(View.INVISIBLE);

        if(StringHelper.isNullOrEmpty(logoUrl))
        {
            // Nothing to do!
            return;	// Image has been removed, is ok
        }

        // The loader calls onOk with the token it issued; returning the ImageView hands it the
        // view for the bitmap, returning null hands it none.
        asyncGetBitmapToken = ImageStorageManager.asyncGetBitmap(logoUrl, ImageStorageManager.ImageStorageManagerPriority.DontDareRemoveMe, new ImageStorageManager.GetBitmapListener()
        {
            @Override
            public ImageView onOk(int token, String logoUrl)
            {
                // Only the latest request for this row matches; if fillImage ran again meanwhile,
                // the token differs or is 0 and no view is returned.
                if (token == asyncGetBitmapToken) {
                    // Recorded only on success, so after a failed load currentImageUrl stays null
                    // and the next fillItem with the same URL tries again.
                    currentImageUrl = logoUrl;
                    return imageView;
                }
                return null;
            }

            @Override
            public void onError(int token, String logoUrl) {    /* Do nothing */ }
        });
    }
}
