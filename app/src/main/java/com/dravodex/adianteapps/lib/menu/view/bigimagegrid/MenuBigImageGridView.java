/*
 * Menu view for the BIG_IMAGE_GRID type. It adds one two-column grid filled with the child modules
 * that MenuBaseView kept after filtering, and passes on the menu and the listener.
 */
package com.dravodex.adianteapps.lib.menu.view.bigimagegrid;

import android.content.Context;

import com.dravodex.adianteapps.lib.menu.model.AppModuleMenu;
import com.dravodex.adianteapps.lib.menu.view.MenuBaseView;

public class MenuBigImageGridView extends MenuBaseView {
    private MenuBigImageGridGridView menuBigImageGridGridView;

    public MenuBigImageGridView(Context context, AppModuleMenu _appModuleMenu, MenuBaseViewListener _menuBaseListener) {
        super(context, _appModuleMenu, _menuBaseListener);

        // validChildModules is ready here because the superclass constructor builds it before
        // buildUi runs.
        buildUi();
    }

    private void buildUi() {
        // Grid
        menuBigImageGridGridView = new MenuBigImageGridGridView(getContext(), validChildModules, appModuleMenu, menuBaseViewListener);
        addView(menuBigImageGridGridView);
    }
}
