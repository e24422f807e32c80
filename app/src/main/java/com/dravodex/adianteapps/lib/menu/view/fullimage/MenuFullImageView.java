/*
 * Shows a full-size background image with a container of MenuFullImageItemView tiles, one for each
 * valid child module, in list order. buildUi inflates the layout, finds the background image and
 * tile container, builds the tiles, and then loads the background. Each tile's click forwards its
 * module id to the menu listener. The background is taken from storage synchronously when it is
 * already there; otherwise it is fetched asynchronously, and a token check makes sure only this
 * view's latest request is applied.
 */
package com.dravodex.adianteapps.lib.menu.view.fullimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.model.AppModule;
import com.dravodex.adianteapps.lib.core.storagemanager.ImageStorageManager;
import com.dravodex.adianteapps.lib.menu.model.AppModuleMenu;
import com.dravodex.adianteapps.lib.menu.view.MenuBaseView;

public class MenuFullImageView extends MenuBaseView {
	/**
	 * This theme path is passed to every tile.
	 */
	public static final String MenuFullImageView_THEME_MENU = "menu";
	
	private ImageView backgroundImageView;
	private LinearLayout menuItemsContainer;
	
	/**
	 * Holds the token of the pending background request. It stays 0 until an asynchronous fetch is
	 * started.
	 */
	private int backgroundImageToken = 0;

	public MenuFullImageView(Context context, AppModuleMenu menu, MenuBaseViewListener _menuBaseViewListener) {
		super(context, menu, _menuBaseViewListener);
		
		buildUi();
	}
	
	private void buildUi() {
		// Inflate XML layout without attaching to root.
    	RelativeLayout rootRelativeLayout = (RelativeLayout)View.inflate(getContext(), R.layout.menu_full_image, null);
    	
    	// Setup root size.
    	rootRelativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
    	// Add to container.
        addView(rootRelativeLayout);
        
        // Save a reference to the relevant views.
        backgroundImageView = (ImageView)rootRelativeLayout.findViewById(R.id.menu_full_image_background_image);
        menuItemsContainer = (LinearLayout)rootRelativeLayout.findViewById(R.id.menu_full_image_menu_items_container);
        
        buildMenuItems();
        setBackgroundImage();
        applyTheme();
	}
	
	private void buildMenuItems() {
		for (final AppModule appModule : validChildModules) {
			MenuFullImageItemView menuFullImageItemView = new MenuFullImageItemView(getContext(), MenuFullImageView_THEME_MENU, appModuleMenu);
			menuFullImageItemView.fillItem(appModule);
		    // The loop variable is final, so each listener captures its own module and reports
		    // that module's id.
		    menuFullImageItemView.setOnClickListener(new OnClickListener() {
	             @Override
	             public void onClick(View v) {
	                 menuBaseViewListener.onMenuItemClicked(appModule.getId());
	             }
	         });
		    
		    // Tiles are added in the order of validChildModules.
		    menuItemsContainer.addView(menuFullImageItemView);
		}
	}
	
    private void setBackgroundImage() {
    	String fullImageImageUrl = appModuleMenu.getFullImageImageUrl();
    	
    	// With a null URL, the background image view is left as the layout defines it.
    	if (fullImageImageUrl != null) {
    		// Get the image bitmap.
    		Bitmap tmpBitmap = ImageStorageManager.syncGetBitmap(fullImageImageUrl);
    		if (tmpBitmap != null) {
    			backgroundImageView.setImageBitmap(tmpBitmap);
    		}
    		else {
    			backgroundImageToken = ImageStorageManager.asyncGetBitmap(fullImageImageUrl, ImageStorageManager.ImageStorageManagerPriority.DontDareRemoveMe, new ImageStorageManager.GetBitmapListener() {
    	            @Override
    	            public ImageView onOk(int token, String imageUrl) {
    	                // Only the reply to the stored request gets the background view. Any other
    	                // token gets null.
    	                if (token == backgroundImageToken) {
    	                    return backgroundImageView;
    	                }
    	                
    	                return null;
    	            }
    	            
    	            @Override
    	            public void onError(int token, String imageUrl) {
    	            }
    	        });
    		}
    	}
    }

	/**
	 * Nothing is themed at this level. Each tile applies its own theme in its constructor.
	 */
	protected void applyTheme() {
	}
}
