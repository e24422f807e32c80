/*
 * Wraps one node of the app's module tree, whose children sit in a children_modules array of the
 * same shape. parse validates a node and, recursively, every descendant, throwing ModelException
 * on the first missing or wrongly typed node. safeParse wraps JSON without checks. Getters read
 * the JSON on each call, and getChildrenModules builds fresh unchecked wrappers every time.
 */
package com.dravodex.adianteapps.lib.core.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppModule extends BaseModel {

	/**
	 * Protected, so subclasses can read the module JSON directly.
	 */
	protected JSONObject appModuleJson = null;
	
	private AppModule() {
	}
	
	/**
	 * Lets a subclass wrap the same JSON object as an existing module; the reference is shared,
	 * not copied.
	 */
	protected AppModule(AppModule appModule) {
		this.appModuleJson = appModule.appModuleJson;
	}
	
	public static AppModule parse(JSONObject appModuleJson) throws ModelException {
		
		AppModule appModule = null;
		
		try {
			appModuleJson.getInt("id");
			appModuleJson.getString("title");
			appModuleJson.getString("module_type");
			appModuleJson.getString("icon_url");
			appModuleJson.getJSONObject("custom_parameters");
			// Children are validated depth first by recursion, but only the top node is wrapped
			// and returned; an empty array ends the recursion.
			JSONArray jsonChildrenModules = appModuleJson.getJSONArray("children_modules");
			if (jsonChildrenModules.length() > 0) {
				for (int i = 0; i < jsonChildrenModules.length(); i++) {
					AppModule.parse(((JSONObject)jsonChildrenModules.get(i)));
				}
			}
		} catch (JSONException e) {
			throw new ModelException(e);
		}
		
		appModule =  new AppModule();
		appModule.appModuleJson = appModuleJson;
		
		return appModule;
	}

	public static AppModule safeParse(JSONObject appModuleJson) {
		AppModule appModule = new AppModule();
		appModule.appModuleJson = appModuleJson;
		
		return appModule;
	}

	public static AppModule safeParse(String appModuleString) {
		AppModule appModule = new AppModule();
		
		try {
			appModule.appModuleJson = new JSONObject(appModuleString);
		} catch (JSONException e) {
			throw new RuntimeException("App module string should be correct!");
		}
		
		return appModule;
	}

	public String getModuleType() {
		try {
			return appModuleJson.getString("module_type");
		} catch (JSONException e) {
			throw new RuntimeException("AppModule must contain node module_type");
		}
	}

	public int getId() {
		try {
			return appModuleJson.getInt("id");
		} catch (JSONException e) {
			throw new RuntimeException("id is required in JSON app_module");
		}
	}

	public String getTitle() {
		try {
			return appModuleJson.getString("title");
		} catch (JSONException e) {
			throw new RuntimeException("title is required in JSON app_module");
		}
	}

	public String getIconUrl() {
		try {
			return appModuleJson.getString("icon_url");
		} catch (JSONException e) {
			throw new RuntimeException("icon_url is required in JSON app_module");
		}
	}

	/**
	 * Optional: falls back to icon_url when big_icon_url is absent, and that fallback throws if
	 * icon_url is missing too.
	 */
	public String getBigIconUrl() {
		try {
			return appModuleJson.getString("big_icon_url");
		} catch (JSONException e) {
			return getIconUrl();
		}
	}

	public JSONObject getCustomParameters() {
		try {
			return appModuleJson.getJSONObject("custom_parameters");
		} catch (JSONException e) {
			throw new RuntimeException("custom_parameters is required in JSON app_module");
		}
	}

	/**
	 * A missing children_modules array throws RuntimeException, so leaf modules need an empty
	 * array.
	 */
	public ArrayList<AppModule> getChildrenModules() {
		ArrayList<AppModule> appModules = new ArrayList<AppModule>();
		
		try {
			JSONArray jsonChildrenModules = appModuleJson.getJSONArray("children_modules");
			if (jsonChildrenModules.length() > 0) {
				for (int i = 0; i < jsonChildrenModules.length(); i++) {
					appModules.add(AppModule.safeParse(((JSONObject)jsonChildrenModules.get(i))));
				}
			}
			
			return appModules;
		} catch (JSONException e) {
			throw new RuntimeException("id is required in JSON app_module");
		}
	}

}
