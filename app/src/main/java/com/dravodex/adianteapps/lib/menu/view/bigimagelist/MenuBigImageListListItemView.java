/*
 * Shows one menu module as a list row: the module's big icon is the background of a full-width
 * container that is half as tall as the screen is wide, and an optional title sits on it. The
 * constructor stores the menu parameters, hides the base row's disclosure indicator and builds the
 * UI. buildUi inflates the row layout, sizes the container, adds it to the base class's
 * baseListItemMainContainer and applies the theme. The list calls fillItem once per bound position
 * to set the title and background.
 */
package com.dravodex.adianteapps.lib.menu.view.bigimagelist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.model.AppModule;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.view.list.BaseListItemView;
import com.dravodex.adianteapps.lib.menu.model.AppModuleMenu;

public class MenuBigImageListListItemView extends BaseListItemView {
    
	private AppModuleMenu menuModuleParameters;
	
	private TextView titleView;
    
    public MenuBigImageListListItemView(Context context, String tableThemePath, AppModuleMenu menuModuleParameters) {
    	super(context, tableThemePath);
    	
        this.menuModuleParameters = menuModuleParameters;
    	
        hideCustomDisclosureIndicator();
        buildUi();
    }
    
    public void buildUi() {
        // Inflate XML layout without attaching to root.
    	RelativeLayout mainRelativeLayout = (RelativeLayout)View.inflate(getContext(), R.layout.menu_big_image_list_list_item, null);
    	
        // Setup container size.
    	RelativeLayout containerRelativeLayout = (RelativeLayout)mainRelativeLayout.findViewById(R.id.menu_big_image_list_list_item_container);
    	Point screenSizePx = new Point();
    	Configuration.getDisplaySize(screenSizePx);
    	// The height is derived from the display width, not its height. For example, a 1080 px
    	// wide screen gives a 540 px tall container.
    	int containerHeightPx = (int)(screenSizePx.x / 2f);
    	ViewGroup.LayoutParams containerLayoutParams = containerRelativeLayout.getLayoutParams();
    	// Inflating with a null root can leave the container without layout params, so new ones
    	// are created to have a place for the width and height.
    	if (containerLayoutParams == null) {
    		containerLayoutParams = new RelativeLayout.LayoutParams(0, 0);
    	}
    	containerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
    	containerLayoutParams.height = containerHeightPx;
    	containerRelativeLayout.setLayoutParams(containerLayoutParams);
    	
    	// Setup view size.
    	mainRelativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	
        // Add to container.
        baseListItemMainContainer.addView(mainRelativeLayout);

        // Save a reference to the relevant views.
        titleView = (TextView)mainRelativeLayout.findViewById(R.id.menu_big_image_list_list_item_title);
        
        applyTheme();
    }
    
    protected void applyTheme() {
        applyListItemTheme();
        
        // The title style is read from tableThemePath plus ".cell.colorset.title", and white is
        // passed as its first color.
        DynamicTheme.configureTextView(titleView, tableThemePath, ".cell.colorset.title", Color.WHITE, -1);
    }

    public void fillItem(AppModule module) {
    	// Fill the title.
    	if (menuModuleParameters.getShowMenuItemTitles()) {
    		// When titles are turned off, the title text is left as it is.
    		titleView.setText(module.getTitle());
    	}
    	
    	// Fill the background image.
    	showBackgroundImage(module.getBigIconUrl());
    }

}
