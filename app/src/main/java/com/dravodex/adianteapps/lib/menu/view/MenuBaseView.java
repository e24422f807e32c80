/*
 * Base for the menu views: a RelativeLayout that fills its parent. It checks that the menu and the
 * listener are non-null, keeps both for subclasses, and builds validChildModules before any
 * subclass constructor code runs.
 */
package com.dravodex.adianteapps.lib.menu.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dravodex.adianteapps.lib.core.activity.mapper.AppModuleStartActivityMapper;
import com.dravodex.adianteapps.lib.core.model.AppModule;
import com.dravodex.adianteapps.lib.menu.model.AppModuleMenu;

import java.util.ArrayList;
import java.util.List;

public abstract class MenuBaseView extends RelativeLayout {
    protected AppModuleMenu appModuleMenu = null;
    protected MenuBaseViewListener menuBaseViewListener = null;
    protected List<AppModule> validChildModules = null;
    public MenuBaseView(Context context, AppModuleMenu _appModuleMenu, MenuBaseViewListener _menuBaseListener) {
        super(context);

        setLayoutParams(new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        if (_appModuleMenu == null) {
            throw new RuntimeException("appModule CANNOT be null");
        }

        if (_menuBaseListener == null) {
            throw new RuntimeException("_menuBaseListener CANNOT be null");
        }

        this.appModuleMenu = _appModuleMenu;
        this.menuBaseViewListener = _menuBaseListener;

        // FILTRAMOS EL CONJUNTO DE MÓDULOS PARA EXCLUIR AQUELLOS QUE NO TENEMOS CLASE ASOCIADA
        this.validChildModules = new ArrayList<AppModule>();

        // Only children whose module type maps to a start activity class are kept, so subclasses
        // index and show this filtered list and never offer a module without a mapped class.
        for (AppModule module : appModuleMenu.getChildrenModules()) {
            if (AppModuleStartActivityMapper.getClassForModuleType(module.getModuleType()) != null) {
                this.validChildModules.add(module);
            }
        }
    }

    /**
     * Callbacks the menu views use to report a tap on a child module, identified by its id, or a
     * request to open a URL.
     */
    public interface MenuBaseViewListener {
        public void onMenuItemClicked(int appModuleId);
        public void onRequestOpenExternalOrInternalUrl(String url);
    }
}
