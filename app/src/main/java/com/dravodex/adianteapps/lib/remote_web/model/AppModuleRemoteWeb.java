/*
 * Wraps a module so that its required url custom parameter can be read as a string.
 */
package com.dravodex.adianteapps.lib.remote_web.model;

import com.dravodex.adianteapps.lib.core.model.AppModule;

import org.json.JSONException;

public class AppModuleRemoteWeb extends AppModule {

    //==============================================================================================
    // CONSTRUCTOR
    //==============================================================================================

    public AppModuleRemoteWeb(AppModule appModule) {
        super(appModule);
    }

    //==============================================================================================
    // GETTERS
    //==============================================================================================

    public String getUrl() {
        // Reads custom_parameters.url from the module JSON; a missing object or key becomes an
        // unchecked RuntimeException, so callers need no try block but fail hard without a url.
        try { return appModuleJson.getJSONObject("custom_parameters").getString("url"); }
        catch (JSONException exception) { throw new RuntimeException("url is required in JSON app_module.custom_parameters"); }
    }
}
