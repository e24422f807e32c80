/*
 * Wraps the "ui" JSON object of an app description and reads the branding flag, string attributes
 * and colors from it by name. parse requires only show_adianteapps_branding, while safeParse
 * stores the object unchecked. Missing attributes throw RuntimeException when read.
 */
package com.dravodex.adianteapps.lib.core.model;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDescriptionUi extends BaseModel {

	JSONObject appDescriptionUiJson = null;
	
	private AppDescriptionUi() {
	}
	
	public static AppDescriptionUi parse(JSONObject appDescriptionUiJson) throws ModelException {
		
		AppDescriptionUi appDescriptionUi = null;
		
		try {
			// Read only to check that it exists as a boolean; the value is discarded.
			appDescriptionUiJson.getBoolean("show_adianteapps_branding");
		} catch (JSONException e) {
			throw new ModelException(e);
		}
		
		appDescriptionUi =  new AppDescriptionUi();
		appDescriptionUi.appDescriptionUiJson = appDescriptionUiJson;
		
		return appDescriptionUi;
	}
	
	public static AppDescriptionUi safeParse(JSONObject appDescriptionUiJson) {
		AppDescriptionUi appDescriptionUi = new AppDescriptionUi();
		appDescriptionUi.appDescriptionUiJson = appDescriptionUiJson;
		
		return appDescriptionUi;
	}

	public static AppDescriptionUi safeParse(String appDescriptionUiString) {
		AppDescriptionUi appDescriptionUi = new AppDescriptionUi();
		
		try {
			appDescriptionUi.appDescriptionUiJson = new JSONObject(appDescriptionUiString);
		} catch (JSONException e) {
			throw new RuntimeException("App description ui string should be correct!");
		}
		
		return appDescriptionUi;
	}

	
	public boolean getShowAdianteappsBranding() {
		try {
			return appDescriptionUiJson.getBoolean("show_adianteapps_branding");
		} catch (JSONException e) {
			throw new RuntimeException("show_adianteapps_branding is required in JSON app_ui_description");
		}
	}
	
	public String getAttribute(String attribute) {
		try {
			return appDescriptionUiJson.getString(attribute);
		} catch (JSONException e) {
			throw new RuntimeException(attribute + " is required in JSON app_ui_description");
		}
	}
	
	/**
	 * The JSON holds the color without its leading '#', so "FF0000" becomes "#FF0000" for
	 * Color.parseColor. A value it cannot parse falls back to Color.BLACK, while a missing
	 * attribute throws RuntimeException.
	 */
	public int getColor(String attribute) {
		try {
			String hexRepresentation = appDescriptionUiJson.getString(attribute);
			try {
				return Color.parseColor("#" + hexRepresentation);
			}
			catch (IllegalArgumentException ex) {
			}

			return Color.BLACK;
		} catch (JSONException e) {
			throw new RuntimeException(attribute + " is required in JSON app_ui_description");
		}
	}
}
