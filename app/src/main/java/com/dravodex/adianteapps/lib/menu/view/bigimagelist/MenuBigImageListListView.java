/*
 * Binds a list of child modules to MenuBigImageListListItemView rows for the base list. The base
 * class asks getItemCount, getItem and getItemId for data, getItemViewInstance for new rows, and
 * fillItem to bind a row to a position. onItemClicked forwards the tapped module's id to the menu
 * listener. The constructor rejects a null module list or a null listener before configureListView
 * runs.
 */
package com.dravodex.adianteapps.lib.menu.view.bigimagelist;

import android.content.Context;
import android.view.View;

import com.dravodex.adianteapps.lib.core.model.AppModule;
import com.dravodex.adianteapps.lib.core.view.list.BaseListView;
import com.dravodex.adianteapps.lib.menu.model.AppModuleMenu;
import com.dravodex.adianteapps.lib.menu.view.MenuBaseView;

import java.util.List;

public class MenuBigImageListListView extends BaseListView {
    /**
     * The theme table name is passed both to the base list and to every row, so both read from the
     * same theme section.
     */
    public static final String MenuBigImageListListView_THEME_TABLE = "table2";

    protected List<AppModule> childModules = null;
    private AppModuleMenu menuModuleParameters;
    private MenuBaseView.MenuBaseViewListener menuBaseViewListener;

    public MenuBigImageListListView(Context context, List<AppModule> _childModules, AppModuleMenu menuModuleParameters, MenuBaseView.MenuBaseViewListener _menuBaseViewListener) {
        super(context, MenuBigImageListListView_THEME_TABLE);

        // These checks come before configureListView because the item callbacks index childModules
        // and use the listener without checking them.
        if (_childModules == null) {
            throw new RuntimeException("_childModules CANNOT be null");
        }
        
        if (_menuBaseViewListener == null) {
        	throw new RuntimeException("_menuBaseViewListener CANNOT be null");
        }

        childModules = _childModules;
        this.menuModuleParameters = menuModuleParameters;
        menuBaseViewListener = _menuBaseViewListener;
        
        // This is called only after all fields are assigned, so any callback it triggers sees the
        // module list and the parameters.
        configureListView();
    }

    @Override
    protected int getItemCount() {
        return childModules.size();
    }

    @Override
    protected Object getItem(int position) {
        return childModules.get(position);
    }

    @Override
    protected long getItemId(int position) {
        // The module's own id is the row id, not its position.
        return childModules.get(position).getId();
    }

    @Override
    protected View getItemViewInstance() {
        return new MenuBigImageListListItemView(getContext(), MenuBigImageListListView_THEME_TABLE, menuModuleParameters);
    }

    @Override
    protected void fillItem(View view, int position) {
        // The cast relies on every row having been created by getItemViewInstance.
        final MenuBigImageListListItemView tmpView = (MenuBigImageListListItemView)view;

        final AppModule iteratedChildModule = childModules.get(position);
        tmpView.fillItem(iteratedChildModule);
    }

    @Override
    protected boolean onScrollForMoreItems() {
        // Returning false means no further items are loaded on scroll, so the list always holds
        // exactly childModules.
        return false;
    }

    @Override
    protected void onItemClicked(int position, View view) {
        final AppModule iteratedChildModule = childModules.get(position);
        // The listener receives the module id, not the list position.
        menuBaseViewListener.onMenuItemClicked(iteratedChildModule.getId());
    }
}
