/*
 * Shows a menu module screen. The activity wraps the module it was started with in an
 * AppModuleMenu, picks one of five menu views from the menu type in that module's JSON, and adds
 * the view to the base activity's main container. Taps in the view come back through a
 * MenuBaseViewListener, which launches the chosen child module or opens a URL. In draft
 * configuration, a refresh button in the action bar restarts the app update for this app code.
 */
package com.dravodex.adianteapps.lib.menu.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.dravodex.adianteapps.lib.core.activity.AppModuleStartBaseActivity;
import com.dravodex.adianteapps.lib.core.activity.ErrorCoreActivity;
import com.dravodex.adianteapps.lib.core.helper.ActivityLauncherHelper;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.storagemanager.AppDescriptionStorageManager;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.view.CustomButton;
import com.dravodex.adianteapps.lib.menu.model.AppModuleMenu;
import com.dravodex.adianteapps.lib.menu.view.MenuBaseView;
import com.dravodex.adianteapps.lib.menu.view.bigimagegrid.MenuBigImageGridView;
import com.dravodex.adianteapps.lib.menu.view.bigimagelist.MenuBigImageListView;
import com.dravodex.adianteapps.lib.menu.view.fullimage.MenuFullImageView;
import com.dravodex.adianteapps.lib.menu.view.horizontalpages.MenuHorizontalPagesView;
import com.dravodex.adianteapps.lib.menu.view.list.MenuListView;

public class MenuActivity extends AppModuleStartBaseActivity {
    private AppModuleMenu appModuleMenu;

    ////////////////////////////////////////////////////////////
    // ACTIVITY MANAGEMENT
    //
    @Override
    protected void onPreCreateActivity(Bundle savedInstanceState) {
        super.onPreCreateActivity(savedInstanceState);

        // buildUi reads appModuleMenu, so this wrapper has to be built here, before
        // onCreateActivity calls buildUi.
        appModuleMenu = new AppModuleMenu(appModule);
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        buildUi();
    }

    private void buildUi() {
        // The reload button is added only when the configuration reports drafts; tapping it asks
        // the description storage manager to update the app for the current appCode.
        if (Configuration.isDrafts()) {
            CustomButton reloadButton = new CustomButton(this);

            DynamicTheme.configureImageNavBarButton(reloadButton, "navigation_bar.button1", 0, Color.WHITE, "navigation_bar.background", Color.BLACK, "refresh");

            reloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppDescriptionStorageManager.getInstance().startUpdateApp(appCode);
                }
            });

            actionBar.addRightView(reloadButton);
        }

        MenuBaseView.MenuBaseViewListener listener = new MenuBaseView.MenuBaseViewListener() {
            @Override
            public void onMenuItemClicked(int appModuleId) {
                // Any Throwable from the launch is caught, not only exceptions; it is logged with
                // the module id and the error activity is shown instead of letting the menu crash.
                try{
                    ActivityLauncherHelper.launchModule(MenuActivity.this, appCode, appModuleId, false);
                }catch (Throwable ex) {
                    Log.e("AdianteApps", "Could not launch module (app_module_id:" + appModuleId + ")", ex);
                    ErrorCoreActivity.start(MenuActivity.this, ex);
                }
            }

            @Override
            public void onRequestOpenExternalOrInternalUrl(String url) {
                // The URL is opened with this activity's own appModuleId, because the callback
                // carries only the URL.
                ActivityLauncherHelper.launchExternalOrInternalUrl(MenuActivity.this, appCode, appModuleId, url);
            }
        };

        MenuBaseView baseView = null;

        // getMenuType throws a RuntimeException when menu_type is missing, so a menu without it
        // fails here rather than falling back to the list view.
        String modulesDisplayType = appModuleMenu.getMenuType();

        // Matching is exact and case-sensitive, so a value such as "list" or any unknown type
        // reaches the final branch and shows MenuListView.
        if ("LIST".equals(modulesDisplayType)) {
            baseView = new MenuListView(this, appModuleMenu, listener);
        }else if ("FULL_IMAGE".equals(modulesDisplayType)) {
            baseView = new MenuFullImageView(this, appModuleMenu, listener);
        }else if ("BIG_IMAGE_LIST".equals(modulesDisplayType)) {
            baseView = new MenuBigImageListView(this, appModuleMenu, listener);
        }else if ("BIG_IMAGE_GRID".equals(modulesDisplayType)) {
            baseView = new MenuBigImageGridView(this, appModuleMenu, listener);
        }else if ("HORIZONTAL_PAGES".equals(modulesDisplayType)) {
            baseView = new MenuHorizontalPagesView(this, appModuleMenu, listener);
        }else{
            // DEFAULT
            baseView = new MenuListView(this, appModuleMenu, listener);
        }

        appModuleBaseActivityMainContainer.addView(baseView);
    }
}
