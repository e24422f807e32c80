/*
 * Wraps a generic app module and reads the two endpoints the image feature needs from the
 * `custom_parameters` object of its JSON. A missing object or key becomes an unchecked exception,
 * so callers either get a string or fail at once.
 */
package com.dravodex.adianteapps.lib.images.model;

import com.dravodex.adianteapps.lib.core.model.AppModule;

import org.json.JSONException;

public class AppModuleImages extends AppModule {

    /**
     * Takes over the state of an existing module; `appModuleJson`, read by both getters, is
     * inherited from `AppModule`.
     */
    public AppModuleImages(AppModule appModule) {
        super(appModule);
    }

    public String getVersionServiceUrl() {
        try {
            return appModuleJson.getJSONObject("custom_parameters").getString("version_service_url");
        } catch (JSONException e) {
            throw new RuntimeException("version_service_url is required in JSON app_module.custom_parameters");
        }
    }

    public String getDataServiceUrl() {
        try {
            return appModuleJson.getJSONObject("custom_parameters").getString("data_service_url");
        } catch (JSONException e) {
            throw new RuntimeException("data_service_url is required in JSON app_module.custom_parameters");
        }
    }
}
