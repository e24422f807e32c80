/*
 * Gives typed access to the menu settings stored under custom_parameters in the module's JSON,
 * wrapping an existing AppModule. Required values throw a RuntimeException when absent, the
 * optional URLs come back as null, and the title flag defaults to true.
 */
package com.dravodex.adianteapps.lib.menu.model;

import com.dravodex.adianteapps.lib.core.model.AppModule;

import org.json.JSONException;

public class AppModuleMenu extends AppModule {
    public AppModuleMenu(AppModule appModule) {
        super(appModule);
    }

    public String getMenuType() {
        try {
            return appModuleJson.getJSONObject("custom_parameters").getString("menu_type");
        }catch (JSONException jsonException) {
            throw new RuntimeException("menu_type is required in JSON app_module.custom_parameters");
        }
    }

    public String getListImageUrl() {
        try {
            // optString yields an empty string when the key is missing, and that is turned into
            // null below; only a missing custom_parameters object reaches the catch.
            String url = appModuleJson.getJSONObject("custom_parameters").optString("list_image_url");

            if (url == null || "".equals(url)) {
                // WE DO NOT USE A DEFAULT VALUE
                return null;
            }else{
                return url;
            }
        }catch (JSONException jsonException) {
            throw new RuntimeException("custom_parameters is required in JSON app_module");
        }
    }

    public String getListImageLinkUrl() {
        try {
            // Same rule as getListImageUrl: an absent or empty value gives null, and a missing
            // custom_parameters object throws.
            String url = appModuleJson.getJSONObject("custom_parameters").optString("list_image_link_url");

            if (url == null || "".equals(url)) {
                // WE DO NOT USE A DEFAULT VALUE
                return null;
            }else{
                return url;
            }
        }catch (JSONException jsonException) {
            throw new RuntimeException("custom_parameters is required in JSON app_module");
        }
    }

    public String getFullImageImageUrl() {
        try {
            return appModuleJson.getJSONObject("custom_parameters").getString("full_image_image_url");
        }catch (JSONException jsonException) {
            throw new RuntimeException("full_image_image_url is required in JSON app_module.custom_parameters of FULL_IMAGE type");
        }
    }

    public Boolean getShowMenuItemTitles() {
        try {
            // Any JSONException returns true, whether custom_parameters or the key is missing or
            // the value is not a boolean, so titles are shown unless they are turned off.
            return appModuleJson.getJSONObject("custom_parameters").getBoolean("show_menu_item_titles");
        }catch (JSONException jsonException) {
            return true;
        }
    }
}
