/*
 * Loads an app description from a stored JSON file and exposes its "data" object through getters
 * that read the JSON on every call instead of caching values. parse checks that the required
 * scalar nodes, the ui block and the whole module tree are present. On a JSON or read error it
 * deletes the file and throws ModelException. safeParse only extracts "data" and turns failures
 * into unchecked exceptions. Getters for required nodes throw RuntimeException when a node is
 * absent, while optional ones return empty values or null. Modules are found by id with a
 * depth-first walk from root_module.
 */
package com.dravodex.adianteapps.lib.core.model;

import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.dravodex.adianteapps.lib.core.network.proxy.WebServiceClient;
import com.dravodex.adianteapps.lib.core.storagemanager.storage.FileStorage;
import com.dravodex.adianteapps.lib.core.theme.ThemeJSONObjectWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDescription extends BaseModel {
	
	/**
	 * The "data" object from the file; every getter reads from it, and only parse or safeParse set
	 * it.
	 */
	private JSONObject appDescriptionJson;
	
	private String jsonFileName;

	/**
	 * Private, so instances come only from parse or safeParse, which always fill in the JSON
	 * before returning.
	 */
	private AppDescription() {
	
	}

	/**
	 * Reads the file jsonFileName and parses its content into an AppDescription.
	 * If the content can't be read or doesn't contain the required nodes,
	 * the file jsonFileName is removed
	 */
	public static AppDescription parse(String jsonFileName)	throws ModelException {
		JSONObject jsonData = null;
		// Declared outside the try so the finally block can close it on both success and failure.
		InputStream jsonStream = null;

		try {
			String responseBodyString = null;
			
			try {
				jsonStream = FileStorage.get(jsonFileName);
				responseBodyString = WebServiceClient.inputStreamToString(jsonStream);
			
				JSONObject jsonResponse = new JSONObject(responseBodyString);
				jsonData = jsonResponse.getJSONObject("data");
				// These reads only validate: the values are discarded, and a missing or wrongly
				// typed node throws JSONException, which the catch below turns into file deletion
				// plus ModelException.
				jsonData.getInt("code");
				jsonData.getString("title");
				jsonData.getInt("version");
				jsonData.getString("icon_url");
				// The ui block must hold show_adianteapps_branding, and every module in the
				// root_module tree is validated recursively.
				AppDescriptionUi.parse(jsonData.getJSONObject("ui"));
				AppModule.parse(jsonData.getJSONObject("root_module"));
			}
			catch (JSONException e) {
				try {
					// Deletion errors are swallowed so that the ModelException built from the
					// original parse error is what reaches the caller.
					FileStorage.delete(jsonFileName);
				}
				catch (Throwable th) {
				}
				throw new ModelException(e);
			}
			catch (WebServiceClient.WebServiceClientException e) {
				// Same cleanup when the stream cannot be read into a string.
				try {
					FileStorage.delete(jsonFileName);
				}
				catch (Throwable th) {
				}
				throw new ModelException(e);
			}
		} 
		finally {
			if (jsonStream != null) {
				// Close errors are ignored; by now the data has been read or the original
				// exception is already on its way out.
				try { jsonStream.close(); } catch (IOException e) { /* ignore silently */	}
			}
		}

		AppDescription appDescription =  new AppDescription();
		appDescription.appDescriptionJson = jsonData;
		appDescription.setJsonFileName(jsonFileName);

		return appDescription;
	}
	
	/**
	 * Reads the file jsonFileName and parses its content into an AppDescription without any validation
	 */
	public static AppDescription safeParse(String jsonFileName) {
		JSONObject jsonData = null;
		InputStream jsonStream = null;
		
		try {
			String responseBodyString = null;

			try {
				jsonStream = FileStorage.get(jsonFileName);
				responseBodyString = WebServiceClient.inputStreamToString(jsonStream);
				
				JSONObject jsonResponse = new JSONObject(responseBodyString);
				// Only "data" is required here; no other node is checked, so a missing one
				// surfaces later as a RuntimeException from its getter.
				jsonData = jsonResponse.getJSONObject("data");
			}
			catch (JSONException e) {
				// Failures become unchecked exceptions and the file is left in place, unlike
				// parse.
				throw new RuntimeException("Error parsing JSON appDescription from file, second time", e);
			}
			catch (WebServiceClient.WebServiceClientException e) {
				throw new RuntimeException("Error parsing JSON appDescription from file, second time", e);
			}
		} 
		finally {
			if (jsonStream != null) {
				try { jsonStream.close(); } catch (IOException e) { /* ignore silently */	}
			}
		}
		
		AppDescription appDescription =  new AppDescription();
		appDescription.appDescriptionJson = jsonData;
		appDescription.setJsonFileName(jsonFileName);
		
		return appDescription;
	}

	public String getJsonFileName() {
		return jsonFileName;
	}

	public void setJsonFileName(String jsonFileName) {
		this.jsonFileName = jsonFileName;
	}

	/**
	 * Cannot throw for a description built by parse, which already checked code; after safeParse a
	 * missing node throws RuntimeException.
	 */
	public int getAppCode() {
		try {
			return appDescriptionJson.getInt("code");
		} catch (JSONException e) {
			throw new RuntimeException("code node is required in JSON app_description");
		}
	}

	public int getVersion() {
		try {
			return appDescriptionJson.getInt("version");
		} catch (JSONException e) {
			throw new RuntimeException("Version is required in JSON app_description");
		}
	}

	public String getTitle() {
		try {
			return appDescriptionJson.getString("title");
		} catch (JSONException e) {
			throw new RuntimeException("Version is required in JSON app_description");
		}
	}
	
	public String getIconUrl() {
		try {
			return appDescriptionJson.getString("icon_url");
		} catch (JSONException e) {
			throw new RuntimeException("icon_url is required in JSON app_description");
		}
	}
	
	public String getPrivacyPolicyUrl() {
		try {
			// optString yields an empty string when the node is missing, so callers get "" rather
			// than an exception.
			return appDescriptionJson.optString("privacy_policy_url");
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Builds a new unchecked AppDescriptionUi wrapper on each call.
	 */
	public AppDescriptionUi getUi() {
		try {
			return AppDescriptionUi.safeParse(appDescriptionJson.getJSONObject("ui"));
		} catch (JSONException e) {
			throw new RuntimeException("ui is required in JSON app_description");
		}
	}

	/**
	 * Wraps ui.theme; parse does not check theme, so this can throw RuntimeException even on a
	 * parsed description.
	 */
	public ThemeJSONObjectWrapper getTheme() {
		try {
			JSONObject ui = appDescriptionJson.getJSONObject("ui");
			if (ui == null) {
				return new ThemeJSONObjectWrapper(null);
			}
			else {
				return new ThemeJSONObjectWrapper(ui.getJSONObject("theme"));
			}
		} catch (JSONException e) {
			throw new RuntimeException("ui.theme is required in JSON app_description");
		}
	}

	/**
	 * Wraps ui.resources, which parse does not check either.
	 */
	public ThemeJSONObjectWrapper getResources() {
		try {
			JSONObject ui = appDescriptionJson.getJSONObject("ui");
			if (ui == null) {
				return new ThemeJSONObjectWrapper(null);
			}
			else {
				return new ThemeJSONObjectWrapper(ui.getJSONObject("resources"));
			}
		} catch (JSONException e) {
			throw new RuntimeException("ui.resources is required in JSON app_description");
		}
	}

	/**
	 * Ads are optional: a missing or non-object "ads" node gives null, so callers must check for
	 * it.
	 */
	public AppDescriptionAds getAds() {
		try {
			return AppDescriptionAds.safeParse(appDescriptionJson.getJSONObject("ads"));
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * Returns a JSONObject in every case: an empty one when extra_params is absent, is not an
	 * object, or reading it fails.
	 */
	public JSONObject getExtraParams() {
		try {
			JSONObject json = appDescriptionJson.optJSONObject("extra_params");
			if (json == null) {
				json = new JSONObject(); 
			}
			return json;
		} catch (Throwable e) {
			return new JSONObject();
		}
	}
	
	/**
	 * Joins two extra_params values after dropping the last chopOffFactor characters of each, and
	 * a value no longer than chopOffFactor adds nothing. With chopOffFactor 4, "abcdefgh" and
	 * "uvwxyz" give "abcd" + "uv" = "abcduv". If either value is missing or empty the result is
	 * "", and any exception also yields "".
	 */
	public String getGenericExtraParam(String substring01, String substring02, int chopOffFactor) {
		try {
			String substring01Value = getExtraParams().optString(substring01, "");
			String substring02Value = getExtraParams().optString(substring02, "");
			
			String extraParam = "";
			
			if (!StringHelper.isNullOrEmpty(substring01Value) && !StringHelper.isNullOrEmpty(substring02Value)) {
				
				extraParam += (substring01Value.length() > chopOffFactor ? substring01Value.substring(0, substring01Value.length() - chopOffFactor) : "");
				extraParam += (substring02Value.length() > chopOffFactor ? substring02Value.substring(0, substring02Value.length() - chopOffFactor) : "");
			}
			
			return extraParam;
		}
		catch (Throwable th) {
		}

		return "";
	}
	
	/**
	 * Builds a string from fixed slices of two extra_params values, both of which must be
	 * non-empty. With both values "0123456789AB" (length 12), the first gives chars 4–5 "45" and
	 * then chars 8 to length−2 "89". The second gives its first min(4, 12−6)=4 chars "0123" and
	 * then "89", so the result is "4589012389". A first value of exactly length 10 contributes
	 * only chars 4–5. Any exception returns "".
	 */
	protected String getGenericGoogleAnalyticsTrackingId(String substring01, String substring02) {
		try {
			String substring01Value = getExtraParams().optString(substring01, "");
			String substring02Value = getExtraParams().optString(substring02, "");
			
			String googleAnalyticsTrackingId = "";
			
			if (!StringHelper.isNullOrEmpty(substring01Value) && !StringHelper.isNullOrEmpty(substring02Value)) {
				
				googleAnalyticsTrackingId += (substring01Value.length() >= 10 ? substring01Value.substring(4, 6) : "");
				googleAnalyticsTrackingId += (substring01Value.length() > 10 ? substring01Value.substring(8, substring01Value.length() - 2) : "");
				googleAnalyticsTrackingId += (substring02Value.length() > 6 ? substring02Value.substring(0, Math.min(4, substring02Value.length() - 6)) : "");
				googleAnalyticsTrackingId += (substring02Value.length() > 10 ? substring02Value.substring(8, substring02Value.length() - 2) : "");
			}
			
			return googleAnalyticsTrackingId;
		}
		catch (Throwable th) {
		}

		return "";
	}	
	
	public String getAndroidSenderId() {
		// Reads custom_param_01 and custom_param_02, dropping four characters from the end of
		// each.
		return getGenericExtraParam("custom_param_01", "custom_param_02", 4); 
	}	
	
	public String getGoogleAnalyticsTrackingId() {
		return getGenericGoogleAnalyticsTrackingId("custom_param_03", "custom_param_04");
	}
	
	public String getUserGoogleAnalyticsTrackingId() {
		// Same slicing as getGoogleAnalyticsTrackingId, but from custom_param_05 and
		// custom_param_06.
		return getGenericGoogleAnalyticsTrackingId("custom_param_05", "custom_param_06");
	}
	
	public AppModule getRootModule() {
		try {
			// Returns an unvalidated wrapper over root_module; after parse the whole tree has
			// already been checked.
			return AppModule.safeParse(appDescriptionJson.getJSONObject("root_module"));
		} catch (JSONException e) {
			throw new RuntimeException("data and root_module are required in JSON app_description");
		}
	}
	
	public AppModule getAppModule(int appModuleId) throws ModelException {
		
		JSONObject jsonObject;
		AppModule appModule;

		try {
			jsonObject = appDescriptionJson.getJSONObject("root_module");
		} catch (JSONException e) {
			throw new RuntimeException("data and root_module are required in JSON app_description");
		}
		
		// The tree is rebuilt from JSON on each call and searched depth first; no match gives a
		// checked ModelException, while a missing root_module is unchecked.
		appModule = findAppModule(appModuleId, AppModule.safeParse(jsonObject));
		
		if (appModule == null) {
			throw new ModelException();
		}
		
		return appModule;
	}

	/**
	 * Pre-order search: a node is tested before its children, and children in array order, so with
	 * duplicate ids the first one met wins. A module without id or children_modules makes getId or
	 * getChildrenModules throw RuntimeException, which ends the whole search. Recursion depth
	 * equals tree depth.
	 */
	private AppModule findAppModule(int appModuleId, AppModule appModule) {
		
		if (appModule.getId() == appModuleId) {
			return appModule;
		}
		
		ArrayList<AppModule> childrenModules = appModule.getChildrenModules();
		if (childrenModules.size() > 0) {
			for (int i = 0; i < childrenModules.size(); i++) {
				AppModule foundAppModule = findAppModule(appModuleId, childrenModules.get(i));
				if (foundAppModule != null) {
					return foundAppModule;
				}
			}
		}
		
		return null;
	}
	
}
