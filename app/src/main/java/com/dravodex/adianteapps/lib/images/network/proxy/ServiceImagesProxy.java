/*
 * Requests one page of image data from a JSON web service and turns the reply into a
 * DownloadResult. download adds the download type, current data version, last-update marker and
 * offset to the generic URL parameters, and fetches the body as a string. It then reads the server
 * timestamp, data version, total count and items from the top-level data object. Each item becomes
 * an Image tagged with its incremental_type, which storage later uses to decide whether the item
 * is removed or saved.
 */
package com.dravodex.adianteapps.lib.images.network.proxy;

import com.dravodex.adianteapps.lib.core.model.BaseModel;
import com.dravodex.adianteapps.lib.core.network.proxy.JsonServiceClient;
import com.dravodex.adianteapps.lib.core.network.proxy.WebServiceClient;
import com.dravodex.adianteapps.lib.images.model.Image;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceImagesProxy {

    public static class DownloadResult {
        public String currentTimestamp;
        public int dataVersion;
        public int totalItems;
        public List<Image> imageList;
    }

    public static DownloadResult download(String urlBase, String downloadType, int dataVersion,
            String since, int offset)
            throws WebServiceClient.WebServiceClientException, JsonServiceClient.JsonClientException,
            BaseModel.ModelException {
        String url = urlBase;
        // The generic parameters are fetched first, so these four keys overwrite any of the same
        // name. A null since is put into a Hashtable, which throws NullPointerException.
        Hashtable<String, String> parameters = JsonServiceClient.getGenericUrlParameters();
        parameters.put("download_type", downloadType);
        parameters.put("current_data_version", Integer.toString(dataVersion));
        parameters.put("last_updated_at", since);
        parameters.put("offset", Integer.toString(offset));
        String result = JsonServiceClient.getResultAsString(url, parameters);
        DownloadResult downloadResult = new DownloadResult();
        try {
            JSONObject json = new JSONObject(result);
            downloadResult.currentTimestamp = json.getJSONObject("data")
                    .getString("current_timestamp");
            downloadResult.dataVersion = json.getJSONObject("data").getInt("data_version");
            downloadResult.totalItems = json.getJSONObject("data").getInt("total_items");
            downloadResult.imageList = new ArrayList<Image>();
            JSONArray imageArray = json.getJSONObject("data").getJSONArray("items");
            for (int i = 0; i < imageArray.length(); i++) {
                // An item that is not a JSON object throws ClassCastException here, and that
                // exception is not wrapped the way JSON errors are.
                JSONObject imageObject = (JSONObject) imageArray.get(i);
                Image image = Image.parse(imageObject);
                image.setAuxIncrementalType(imageObject.getString("incremental_type"));
                downloadResult.imageList.add(image);
            }
            return downloadResult;
        } catch (JSONException e) {
            throw new JsonServiceClient.JsonClientException(e);
        }
    }
}
