/*
 * Menu laid out as an optional top image above a list of the menu's valid child modules. buildUi
 * inflates the layout, sets up the image from appModuleMenu, then adds a MenuListListView to the
 * main container. The image is shown at once when the sync lookup returns it, otherwise it is
 * loaded asynchronously under a token check. When a link URL is set, tapping the image asks the
 * listener to open it.
 */
package com.dravodex.adianteapps.lib.menu.view.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.dravodex.adianteapps.lib.core.storagemanager.ImageStorageManager;
import com.dravodex.adianteapps.lib.menu.model.AppModuleMenu;
import com.dravodex.adianteapps.lib.menu.view.MenuBaseView;

public class MenuListView extends MenuBaseView
{
    private RelativeLayout menuListMainContainer;
    private MenuListListView menuListListView;
    private ImageView topImageView;

    /**
     * Token of the pending async top-image load; the callback hands over the view only while it
     * still matches.
     */
    private int topImageToken = 0;

    public MenuListView(Context context, AppModuleMenu appModuleMenu, MenuBaseViewListener menuBaseViewListener)
    {
        super(context, appModuleMenu, menuBaseViewListener);

        // Runs after the base constructor, which must already have set appModuleMenu,
        // validChildModules and menuBaseViewListener used here.
        buildUi();
    }

    private void buildUi()
    {
        LinearLayout mainContainer = (LinearLayout) View.inflate(getContext(), R.layout.menu_list, null);
        mainContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mainContainer);

        topImageView = (ImageView) mainContainer.findViewById(R.id.menu_list_top_image);
        setTopImage();

        menuListMainContainer = (RelativeLayout) mainContainer.findViewById(R.id.menu_list_main_container);
        // MenuListListView throws if validChildModules or the listener is null.
        menuListListView = new MenuListListView(getContext(), validChildModules, appModuleMenu, menuBaseViewListener);
        menuListMainContainer.addView(menuListListView);
    }

    private void setTopImage()
    {
        String topImageUrl = appModuleMenu.getListImageUrl();
        // A missing or empty URL comes as null and skips the image.
        if(topImageUrl != null)
        {
            // Made visible only here; with a null URL the view keeps the visibility given by the
            // layout.
            topImageView.setVisibility(View.VISIBLE);

            // The click handler is attached before loading, so the image is tappable even while
            // its bitmap is loading or if loading fails.
            makeTopImageLinkable();

            // Try Sync...
            Bitmap bmp = ImageStorageManager.syncGetBitmap(topImageUrl);
            // A null bitmap from the sync lookup leads to the async path below.
            if(bmp != null)
            {
                // Direct success
                topImageView.setImageBitmap(bmp);
            }
            else
            {
                // We will get a callback later.
                topImageToken = ImageStorageManager.asyncGetBitmap(topImageUrl, ImageStorageManager.ImageStorageManagerPriority.DontDareRemoveMe, new ImageStorageManager.GetBitmapListener()
                {
                    @Override
                    public ImageView onOk(int _token, String _url)
                    {
                        // Compares with the token stored when the request was made; returning
                        // topImageView hands the loader the view, returning null hands it none.
                        if(_token == topImageToken)	// Still valid
                        {
                            return topImageView;
                        }
                        return null;
                    }

                    @Override
                    public void onError(int _token, String _url)
                    {
                        // Do nothing.
                    }
                });
            }
        }
    }

    private void makeTopImageLinkable()
    {
        // Does the user want a click event on the image?
        if(StringHelper.isNullOrEmpty(appModuleMenu.getListImageLinkUrl())) { return; }

        topImageView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The link is read again at tap time, so the listener gets whatever appModuleMenu
                // returns at that moment.
                menuBaseViewListener.onRequestOpenExternalOrInternalUrl(appModuleMenu.getListImageLinkUrl());
            }
        });
    }
}
