/*
 * Wraps an app module and reads the two service URLs the HTML module needs from its JSON
 * custom_parameters object.
 */
package com.dravodex.adianteapps.lib.html.model;

import com.dravodex.adianteapps.lib.core.model.AppModule;

import org.json.JSONException;

public class AppModuleHtml extends AppModule {
    public AppModuleHtml(AppModule appModule) {
        super(appModule);
    }

    public String getVersionServiceUrl() {
        try {
            return this.appModuleJson.getJSONObject("custom_parameters").getString("version_service_url");
        } catch (JSONException e) {
            // A missing custom_parameters object or a missing key both raise JSONException, which
            // becomes an unchecked RuntimeException, so callers need no checked handling.
            throw new RuntimeException("version_service_url is required in JSON app_module.custom_parameters");
        }
    }

    public String getDataServiceUrl() {
        try {
            return this.appModuleJson.getJSONObject("custom_parameters").getString("data_service_url");
        } catch (JSONException e) {
            throw new RuntimeException("data_service_url is required in JSON app_module.custom_parameters");
        }
    }
}
