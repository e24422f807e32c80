package com.dravodex.adianteapps.lib.locations.model;

import com.dravodex.adianteapps.lib.core.model.AppModule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the AppModule class by adding methods to easily access custom parameters defined (in
 * JSON) for a Locations AppModule.
 *
 */
public class AppModuleLocations extends AppModule {
    /**
     * Simply calls the super class constructor.
     */
    public AppModuleLocations(AppModule appModule) {
        super(appModule);
    }

    /**
     * Gets the URL to see whether there is a new version of locations data.
     *
     * @return The URL of the version checker service.
     */
    public String getVersionServiceUrl() {
        try {
            // A missing custom_parameters object or missing key is treated as a configuration
            // error and fails with an unchecked exception, so callers cannot continue without this
            // URL.
            JSONObject customParams = appModuleJson.getJSONObject("custom_parameters");
            return customParams.getString("version_service_url");
        } catch (JSONException e) {
            throw new RuntimeException("version_service_url is required in JSON app_module.custom_parameters");
        }
    }

    /**
     * Gets the URL to download the full list of locations of this module.
     *
     * @return The URL of the data service.
     */
    public String getDataServiceUrl() {
        // Same contract as getVersionServiceUrl: the data URL is mandatory and its absence throws.
        try {
            JSONObject customParams = appModuleJson.getJSONObject("custom_parameters");
            return customParams.getString("data_service_url");
        } catch (JSONException e) {
            throw new RuntimeException("data_service_url is required in JSON app_module.custom_parameters");
        }
    }
}
