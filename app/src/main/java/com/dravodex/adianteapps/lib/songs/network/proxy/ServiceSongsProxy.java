/*
 * Calls the songs data endpoint for one page of songs and turns its JSON reply into a
 * DownloadResult. The request carries the shared generic URL parameters plus download type,
 * current data version, last update timestamp and offset. The reply must hold a data object with
 * current_timestamp, data_version, total_items and an items array. SongsDownloadService calls
 * download repeatedly, adding each page's size to the offset until total_items is reached or a
 * page comes back empty.
 */
package com.dravodex.adianteapps.lib.songs.network.proxy;

import com.dravodex.adianteapps.lib.core.network.proxy.JsonServiceClient;
import com.dravodex.adianteapps.lib.core.network.proxy.WebServiceClient;
import com.dravodex.adianteapps.lib.songs.model.Song;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceSongsProxy {

	/**
	 * One page of the reply: totalItems is the server's count across all pages, while songList
	 * holds only this page; dataVersion and currentTimestamp are later stored on the module
	 * record.
	 */
	public static class DownloadResult {
		public String currentTimestamp;
		public int dataVersion;
		public int totalItems;
		public List<Song> songList;
	}
	
	/**
	 * A missing key or wrong type raises JSONException, which is wrapped as JsonClientException,
	 * so a partly parsed page is never returned.
	 */
	public static DownloadResult download(
			String dataServiceUrl,
			String downloadType,
			int currentDataVersion,
			String lastUpdatedAt,
			int offset)
			throws WebServiceClient.WebServiceClientException, JsonServiceClient.JsonClientException {
		Hashtable<String, String> urlParams = JsonServiceClient.
				getGenericUrlParameters();
		urlParams.put("download_type", downloadType);
		urlParams.put("current_data_version", Integer.toString(currentDataVersion));
		urlParams.put("last_updated_at", lastUpdatedAt);
		// offset is the number of songs already received in this run, so 0 asks for the first page
		// and 50 after a 50-song page asks for the next.
		urlParams.put("offset", Integer.toString(offset));
		String jsonResultAsString = JsonServiceClient.
				getResultAsString(dataServiceUrl, urlParams);
		DownloadResult result = new DownloadResult();
		try {
			JSONObject jsonObject = new JSONObject(jsonResultAsString);
			result.currentTimestamp = jsonObject.getJSONObject("data").getString("current_timestamp");
			result.dataVersion = jsonObject.getJSONObject("data").getInt("data_version");
			result.totalItems = jsonObject.getJSONObject("data").getInt("total_items");
			result.songList = new ArrayList<Song>();
			JSONArray itemsMap = jsonObject.getJSONObject("data").getJSONArray("items");
			// An empty items array gives an empty songList, which ends the caller's paging loop.
			for (int i=0; i<itemsMap.length(); i++) {
				JSONObject item = (JSONObject) itemsMap.get(i);
				Song song = new Song(
						item.getString("id"),
						item.getString("title"),
						item.getString("url"), 
						item.getInt("position"),
						item.getInt("duration_seconds"));
				song.setAuxIncrementalType(item.getString("incremental_type"));
				result.songList.add(song);
			}
			return result;
		}
		catch (JSONException e) {
			throw new JsonServiceClient.JsonClientException(e);
		}
	}
}
