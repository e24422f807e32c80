/*
 * Reads the songs module's version and data service URLs from the custom_parameters object of the
 * module JSON inherited from AppModule. A missing object or key turns the JSONException into a
 * RuntimeException, so a misconfigured module fails as soon as the URLs are read.
 */
package com.dravodex.adianteapps.lib.songs.model;

import com.dravodex.adianteapps.lib.core.model.AppModule;

import org.json.JSONException;

public class AppModuleSongs extends AppModule {

	public AppModuleSongs(AppModule appModule) {
		super(appModule);
	}

	public String getVersionServiceUrl() {
		try {
			return appModuleJson.getJSONObject("custom_parameters").getString("version_service_url");
		} catch (JSONException x) {
			throw new RuntimeException("version_service_url is required in JSON app_module.custom_parameters");
		}
	}

	public String getDataServiceUrl() {
		try {
			return appModuleJson.getJSONObject("custom_parameters").getString("data_service_url");
		} catch (JSONException x) {
			throw new RuntimeException("data_service_url is required in JSON app_module.custom_parameters");
		}
	}
}
