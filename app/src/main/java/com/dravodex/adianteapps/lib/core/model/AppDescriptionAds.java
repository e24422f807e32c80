/*
 * Wraps the "ads" JSON object of an app description and reports whether ads are configured, with
 * which provider and which Android ad unit id.
 */
package com.dravodex.adianteapps.lib.core.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDescriptionAds extends BaseModel {

	/**
	 * Package-private and null until a safeParse factory sets it; every getter assumes it is set.
	 */
	JSONObject appDescriptionAdsJson = null;
	
	private AppDescriptionAds() {
	}
	
	/**
	 * Stores the object without checks, so missing nodes only surface when a getter runs.
	 */
	public static AppDescriptionAds safeParse(JSONObject appDescriptionAdsJson) {
		AppDescriptionAds appDescriptionAds = new AppDescriptionAds();
		appDescriptionAds.appDescriptionAdsJson = appDescriptionAdsJson;
		
		return appDescriptionAds;
	}
	
	/**
	 * Malformed text becomes an unchecked RuntimeException rather than a checked error.
	 */
	public static AppDescriptionAds safeParse(String appDescriptionAdsString) {
		AppDescriptionAds appDescriptionAds = new AppDescriptionAds();
		
		try {
			appDescriptionAds.appDescriptionAdsJson = new JSONObject(appDescriptionAdsString);
		} catch (JSONException e) {
			throw new RuntimeException("App description ads string should be correct!");
		}
		
		return appDescriptionAds;
	}
	
	public String getProvider() {
		try {
			return appDescriptionAdsJson.getString("provider");
		} catch (JSONException e) {
			throw new RuntimeException("provider is required in JSON app_ads_description");
		}
	}
	
	/**
	 * Reads the nested parameters.ad_unit_id_android; a missing parameters object or key throws
	 * RuntimeException.
	 */
	public String getAdUnitId() {
		try {
			JSONObject params = appDescriptionAdsJson.getJSONObject("parameters");
			return params.getString("ad_unit_id_android");
		} catch (JSONException e) {
			throw new RuntimeException("parameters/ad_unit_id_android is required in JSON app_ads_description");
		}
	}
	
	/**
	 * getProvider and getAdUnitId throw RuntimeException, not JSONException, on a missing
	 * "provider" or "ad_unit_id_android"; both mean no ads.
	 */
	public boolean hasAds() {
		try {
			// There are no ads unless both a provider and an ad unit id are specified
			return appDescriptionAdsJson.getJSONObject("parameters") != null
					&& !getProvider().equals("") 
					&& !getAdUnitId().equals("");
		} catch (JSONException | RuntimeException e) {
			return false;
		}
	}
}
