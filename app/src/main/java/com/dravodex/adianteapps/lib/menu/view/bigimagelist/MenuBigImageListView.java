/*
 * Shows the menu's valid child modules as a big-image list. The base constructor provides
 * validChildModules, appModuleMenu and menuBaseViewListener, and buildUi then wraps them in a
 * MenuBigImageListListView that it adds to this view.
 */
package com.dravodex.adianteapps.lib.menu.view.bigimagelist;

import android.content.Context;

import com.dravodex.adianteapps.lib.menu.model.AppModuleMenu;
import com.dravodex.adianteapps.lib.menu.view.MenuBaseView;

public class MenuBigImageListView extends MenuBaseView {
    private MenuBigImageListListView menuBigImageListListView;

	public MenuBigImageListView(Context context, AppModuleMenu menu, MenuBaseViewListener _menuBaseViewListener) {
		super(context, menu, _menuBaseViewListener);
		
        buildUi();
    }
	
	private void buildUi() {
        // The list constructor throws if validChildModules or the listener is null.
        menuBigImageListListView = new MenuBigImageListListView(getContext(), validChildModules, appModuleMenu, menuBaseViewListener);
        addView(menuBigImageListListView);
	}
}
