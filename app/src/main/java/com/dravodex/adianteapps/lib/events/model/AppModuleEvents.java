package com.dravodex.adianteapps.lib.events.model;

import com.dravodex.adianteapps.lib.core.model.AppModule;

import org.json.JSONException;

/**
 * Typed view over an AppModule's JSON; both URLs are read on every call, and a missing key fails
 * the caller with a RuntimeException instead of falling back to a default.
 */
public class AppModuleEvents extends AppModule {
    public AppModuleEvents(AppModule appModule) {
        super(appModule);
    }

    /**
     * Returns version check service url (JSON custom parameter of AppModule)
     */
    public String getVersionServiceUrl() {
        try {
            return appModuleJson.getJSONObject("custom_parameters").getString("version_service_url");
        } catch (JSONException e) {
            throw new RuntimeException("version_service_url is required in JSON app_module.custom_parameters");
        }
    }

    /**
     * Returns data download service url (JSON custom parameter of AppModule)
     */
    public String getDataServiceUrl() {
        try {
            return appModuleJson.getJSONObject("custom_parameters").getString("data_service_url");
        } catch (JSONException e) {
            throw new RuntimeException("data_service_url is required in JSON app_module.custom_parameters");
        }
    }
}
