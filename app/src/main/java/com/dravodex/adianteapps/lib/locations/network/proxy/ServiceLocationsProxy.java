/*
 * Fetches one page of locations data from a JSON web service and turns it into model objects.
 * download adds the download type, current version, last update timestamp and item offset to the
 * generic URL parameters. It reads the response as a string and parses its "data" object into a
 * DownloadResult.
 */
package com.dravodex.adianteapps.lib.locations.network.proxy;

import com.dravodex.adianteapps.lib.core.model.BaseModel;
import com.dravodex.adianteapps.lib.core.network.proxy.JsonServiceClient;
import com.dravodex.adianteapps.lib.core.network.proxy.WebServiceClient;
import com.dravodex.adianteapps.lib.locations.model.Category;
import com.dravodex.adianteapps.lib.locations.model.Location;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceLocationsProxy {
	
	/**
	 * Holds one response: totalItems is the count the server reports, while locationList holds
	 * only this response's items and can be shorter.
	 */
	public static class DownloadResult {
		public String currentTimestamp;
		public int dataVersion;
		public int totalItems;
		public List<Category> categoryList;
		public List<Location> locationList;
	}
	public static DownloadResult download(
			String serviceUrl,
			String downloadType,
			int currentDataVersion,
			String lastUpdatedAtTimestamp,
			int offset) throws WebServiceClient.WebServiceClientException, JsonServiceClient.JsonClientException, BaseModel.ModelException {
		Hashtable<String, String> urlParameters = JsonServiceClient.getGenericUrlParameters();
		urlParameters.put("download_type", downloadType);
		urlParameters.put("current_data_version", Integer.toString(currentDataVersion));
		urlParameters.put("last_updated_at", lastUpdatedAtTimestamp);
		urlParameters.put("offset", Integer.toString(offset));
		String jsonOutput = JsonServiceClient.getResultAsString(serviceUrl, urlParameters);
		DownloadResult result = new DownloadResult();
		// A missing key or a wrong type anywhere in the response raises JSONException, which is
		// wrapped below as JsonClientException, so a partly parsed result is never returned.
		try {
			JSONObject resultJson = new JSONObject(jsonOutput);
			result.currentTimestamp = resultJson.getJSONObject("data").getString("current_timestamp");
			result.dataVersion = resultJson.getJSONObject("data").getInt("data_version");
			result.totalItems = resultJson.getJSONObject("data").getInt("total_items");
			result.categoryList = new ArrayList<Category>();
			JSONArray categoriesJsonArray = resultJson.getJSONObject("data").getJSONArray("categories");
			for (int i=0; i<categoriesJsonArray.length(); i++) {
				// An array element that is not an object fails this cast with ClassCastException,
				// which the catch does not wrap.
				JSONObject categoryJson = (JSONObject)categoriesJsonArray.get(i);
				Category category = new Category(
					categoryJson.getString("id"),
					categoryJson.getString("title"),
					categoryJson.getString("color"));
				result.categoryList.add(category);
			}
			result.locationList = new ArrayList<Location>();
			JSONArray locationsJsonArray = resultJson.getJSONObject("data").getJSONArray("items");
			for (int i=0; i<locationsJsonArray.length(); i++) {
				JSONObject locationJson = (JSONObject)locationsJsonArray.get(i);
				Location location = Location.parse(locationJson);
				// incremental_type is required on every item, even when the download type is full.
				location.setAuxIncrementalType(locationJson.getString("incremental_type"));
				result.locationList.add(location);
			}
		} catch (JSONException e) {
			throw new JsonServiceClient.JsonClientException(e);
		}
		return result;
	}
	
}
