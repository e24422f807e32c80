package com.dravodex.adianteapps.lib.locations.model;

import com.dravodex.adianteapps.lib.core.model.AppModule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the AppModule class by adding methods to easily access custom parameters defined (in
 * JSON) for a SimpleLocation AppModule.
 *
 */
public class AppModuleSimpleLocation extends AppModule {
    /**
     * Simply calls the super class constructor.
     */
    public AppModuleSimpleLocation(AppModule appModule) {
        super(appModule);
    }

    /**
     * Gets the location address

     *@return The location address
     */
    public String getAddress() {
        // Address, description, latitude and longitude are all mandatory; any missing key throws a
        // RuntimeException instead of returning a default.
        try {
            JSONObject customParams = appModuleJson.getJSONObject("custom_parameters");
            return customParams.getString("address");
        } catch (JSONException e) {
            throw new RuntimeException("address is required in JSON app_module.custom_parameters");
        }
    }

    /**
     * Gets the location description

     * @return The location description
     */
    public String getDescription() {
        try {
            JSONObject customParams = appModuleJson.getJSONObject("custom_parameters");
            return customParams.getString("description");
        } catch (JSONException e) {
            throw new RuntimeException("description is required in JSON app_module.custom_parameters");
        }
    }

    /**
     * Gets the module's location latitude
     *
     * @return The latitude.
     */
    public double getLatitude() {
        try {
            JSONObject customParams = appModuleJson.getJSONObject("custom_parameters");
            // getDouble also accepts numeric strings, so "40.4" in the JSON is read as 40.4.
            return customParams.getDouble("latitude");
        } catch (JSONException e) {
            throw new RuntimeException("latitude is required in JSON app_module.custom_parameters");
        }
    }

    /**
     * Gets the module's location longitude
     *
     * @return The longitude.
     */
    public double getLongitude() {
        try {
            JSONObject customParams = appModuleJson.getJSONObject("custom_parameters");
            return customParams.getDouble("longitude");
        } catch (JSONException e) {
            throw new RuntimeException("longitude is required in JSON app_module.custom_parameters");
        }
    }

    /**
     * Gets the URL of the module's image.
     *
     * @return The URL of the module's image or NULL
     */
    public String getImageUrl() {
        // Unlike the other getters the image is optional: a missing key or missing
        // custom_parameters yields null rather than an exception.
        try {
            JSONObject customParams = appModuleJson.getJSONObject("custom_parameters");
            return customParams.optString("image_url", null);
        } catch (JSONException e) {
            return null;
        }
    }

}
