/*
 * Lays out the filtered child modules as a two-column grid on top of BaseGridView, supplying the
 * item count, items, ids and cell views from the childModules list. Cells are
 * MenuBigImageGridGridItemView instances themed with the same table2 path. A tap at a position is
 * reported to the listener as that module's id.
 */
package com.dravodex.adianteapps.lib.menu.view.bigimagegrid;

import android.content.Context;
import android.view.View;

import com.dravodex.adianteapps.lib.core.model.AppModule;
import com.dravodex.adianteapps.lib.core.view.grid.BaseGridView;
import com.dravodex.adianteapps.lib.menu.model.AppModuleMenu;
import com.dravodex.adianteapps.lib.menu.view.MenuBaseView;

import java.util.List;

public class MenuBigImageGridGridView extends BaseGridView {
    protected List<AppModule> childModules = null;
    private MenuBaseView.MenuBaseViewListener menuBaseViewListener;
    public static final String MenuBigImageGridGridView_THEME_TABLE = "table2";
    private AppModuleMenu menuModuleParameters;

    public MenuBigImageGridGridView(Context context, List<AppModule> childModules, AppModuleMenu menuModuleParameters, MenuBaseView.MenuBaseViewListener menuBaseViewListener) {
        super(context, MenuBigImageGridGridView_THEME_TABLE);

        if (childModules == null) {
            throw new RuntimeException("_childModules CANNOT be null");
        }

        if (menuBaseViewListener == null) {
            throw new RuntimeException("_menuBaseViewListener CANNOT be null");
        }
        
        this.childModules = childModules;
        this.menuModuleParameters = menuModuleParameters;
        this.menuBaseViewListener = menuBaseViewListener;

        configureGridView();

        setNumColumns(2);
    }

    @Override
    protected void onItemClicked(int position, View view) {
        // The position indexes childModules, so it must come from this grid's own items; the
        // listener receives the module id, not the position.
        menuBaseViewListener.onMenuItemClicked(childModules.get(position).getId());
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
        return childModules.get(position).getId();
    }

    @Override
    protected View getItemViewInstance() {
        // Each cell gets the same theme table as the grid, plus the menu settings, which it reads
        // in fillItem for the title flag.
        return new MenuBigImageGridGridItemView(getContext(), MenuBigImageGridGridView_THEME_TABLE, menuModuleParameters);
    }

    @Override
    protected void fillItem(View view, int position) {
        // The cast below holds because getItemViewInstance creates only
        // MenuBigImageGridGridItemView cells.
        AppModule appModule = childModules.get(position);

        ((MenuBigImageGridGridItemView) view).fillItem(appModule);
    }

    @Override
    protected void onScrollForMoreItems() {

    }
}
