/*
 * Reads two service URLs from the "custom_parameters" object inside the JSON of a wrapped
 * AppModule: one for the data version check and one for the data download. Each getter parses the
 * JSON on every call. A missing object or key becomes an unchecked RuntimeException, so callers
 * need no JSON handling but fail on incomplete configuration.
 */
package com.dravodex.adianteapps.lib.instapic.model;

import com.dravodex.adianteapps.lib.core.model.AppModule;

import org.json.JSONException;

/**
 * AppModule specialization for Instapic service.
 *
 */
public class AppModuleInstapic extends AppModule {

    /**
     * The getters read appModuleJson, which the parent constructor fills from the given module.
     */
    public AppModuleInstapic(AppModule appModule) {
        super(appModule);
    }

    /**
     * @return Instapic data version service URL
     * @throws RuntimeException
     */
    public String getVersionServiceUrl() {
        try {
            return appModuleJson.getJSONObject("custom_parameters").getString("version_service_url");
        } catch (JSONException e) {
            throw new RuntimeException("version_service_url is required in JSON app_module.custom_parameters");
        }
    }

    /**
     * @return Instapic data service URL
     * @throws RuntimeException
     */
    public String getDataServiceUrl() {
        try {
            return appModuleJson.getJSONObject("custom_parameters").getString("data_service_url");
        } catch (JSONException e) {
            throw new RuntimeException("data_service_url is required in JSON app_module.custom_parameters");
        }
    }
}
