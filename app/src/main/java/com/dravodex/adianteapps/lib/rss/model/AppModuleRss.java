/*
 * Wraps an app module and reads the feed URL from its custom_parameters JSON object.
 */
package com.dravodex.adianteapps.lib.rss.model;

import com.dravodex.adianteapps.lib.core.model.AppModule;

import org.json.JSONException;
import org.json.JSONObject;

public class AppModuleRss extends AppModule {

    public AppModuleRss(AppModule appModule) {
        super(appModule);
    }

    public String getUrl() {
        try {
            JSONObject customParameters = appModuleJson.getJSONObject("custom_parameters");
            return customParameters.getString("url");
        } catch (JSONException e) {
            // A missing custom_parameters object or url string becomes an unchecked exception, so
            // callers never receive a null URL.
            throw new RuntimeException("url is required in JSON app_module.custom_parameters");
        }
    }
}
