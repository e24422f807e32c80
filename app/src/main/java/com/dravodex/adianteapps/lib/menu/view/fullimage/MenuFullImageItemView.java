/*
 * Builds a clickable tile, 127 dip wide, that shows a module's icon with an optional title over a
 * themed state background. The constructor stores the menu parameters, normalizes the theme path
 * and builds the UI: it inflates the layout, adds it, keeps the image and title views, and applies
 * the theme. fillItem sets the title's visibility and text, then calls fillImage. fillImage clears
 * the image and requests the bitmap asynchronously. asyncGetBitmapToken ties the pending request
 * to this view, so a reply to an earlier request is not given the ImageView.
 */
package com.dravodex.adianteapps.lib.menu.view.fullimage;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.drawable.DrawableUtils;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.dravodex.adianteapps.lib.core.model.AppModule;
import com.dravodex.adianteapps.lib.core.storagemanager.ImageStorageManager;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.menu.model.AppModuleMenu;

public class MenuFullImageItemView extends RelativeLayout {
    private ImageView imageView;
    private TextView titleView;
    /**
     * Holds the token of the latest bitmap request. 0 means there is no request pending for this
     * view.
     */
    private int asyncGetBitmapToken = 0;
    private AppModuleMenu menuModuleParameters;
    private String menuThemePath;
    
    public MenuFullImageItemView(Context context, String menuThemePath, AppModuleMenu menuModuleParameters) {
    	super(context);
    	
    	this.menuModuleParameters = menuModuleParameters;
    	
    	setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	setClickable(true);
    	
    	this.menuThemePath = menuThemePath;
    	// A null path becomes "" so that theme keys built from it start with just the suffix, such
    	// as ".full_image_item_title", rather than with "null".
    	if (StringHelper.isNullOrEmpty(menuThemePath)) {
    		this.menuThemePath = "";
    	}
    	
    	buildUi();
    }
    
    private void buildUi() {
        // Inflate XML layout without attaching to root.
    	RelativeLayout rootRelativeLayout = (RelativeLayout)View.inflate(getContext(), R.layout.menu_full_image_item, null);
    	
    	// Setup root size.
    	rootRelativeLayout.setLayoutParams(new ViewGroup.LayoutParams(Configuration.fromDipToPixels(127), ViewGroup.LayoutParams.WRAP_CONTENT));
        
        // Add to container.
        addView(rootRelativeLayout);
        
        // Save a reference to the relevant views.
        imageView = (ImageView)rootRelativeLayout.findViewById(R.id.menu_full_image_item_image);
        titleView = (TextView)rootRelativeLayout.findViewById(R.id.menu_full_image_item_title);
        
        applyTheme();
    }
    
    protected void applyTheme() {
    	// The tile itself gets the state background, so the whole clickable area shows the themed
    	// states.
    	DrawableUtils.setViewBackgroundDrawable(this, DynamicTheme.stateBackground(menuThemePath, ".full_image_item_state_background", Color.WHITE, Color.BLACK, 0.0));
    	DynamicTheme.configureTextView(titleView, menuThemePath, ".full_image_item_title", Color.BLACK, Color.WHITE);
    }

	public void fillItem(AppModule module) {
    	// Fill the title.
    	if (menuModuleParameters.getShowMenuItemTitles()) {
    		titleView.setVisibility(View.VISIBLE);
    		titleView.setText(module.getTitle());
    	}
    	else {
    		// GONE rather than INVISIBLE means the hidden title takes no space in the tile.
    		titleView.setVisibility(View.GONE);
    	}
    	
    	fillImage(module.getIconUrl());
	}
    
    private void fillImage(String imageUrl) {
    	// The token is reset before anything else, so a reply to a previous request no longer
    	// matches while the view is being cleared.
    	asyncGetBitmapToken = 0;
    	ImageStorageManager.recycleImageView(imageView);
    	// The image stays hidden until a bitmap arrives. INVISIBLE still keeps its space in the
    	// layout.
    	imageView.setVisibility(View.INVISIBLE);
    	
    	if (StringHelper.isNullOrEmpty(imageUrl)) {
    		// With no URL, the tile keeps a hidden image and a token of 0.
    		return;
    	}
    	
    	// Get the image bitmap.
    	asyncGetBitmapToken = ImageStorageManager.asyncGetBitmap(imageUrl, ImageStorageManager.ImageStorageManagerPriority.DontDareRemoveMe, new ImageStorageManager.GetBitmapListener() {
			@Override
			public ImageView onOk(int token, String imageUrl) {
				// The ImageView is returned only for the latest request. A stale token gets null,
				// so an old bitmap is not placed in a view that has since been refilled.
				if (token == asyncGetBitmapToken) {
					return imageView;
				}
				
				return null;
			}

			@Override
			public void onError(int token, String imageUrl) { }
    	});
    }
}
