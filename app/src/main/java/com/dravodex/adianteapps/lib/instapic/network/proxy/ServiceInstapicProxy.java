/*
 * Fetches one page of skin records from a remote JSON service and turns the reply into a
 * DownloadResult. download adds the download type, the caller's current data version, the last
 * update marker and a paging offset to the generic URL parameters, then gets the reply as a
 * string. From the reply's "data" object it reads the server timestamp, the data version, the
 * total item count and the item array. Each item is parsed into an InstapicSkin and tagged with
 * its "incremental_type", so storage code can tell removals from other changes. JSON errors are
 * rethrown as JsonClientException.
 */
package com.dravodex.adianteapps.lib.instapic.network.proxy;

import com.dravodex.adianteapps.lib.core.model.BaseModel;
import com.dravodex.adianteapps.lib.core.network.proxy.JsonServiceClient;
import com.dravodex.adianteapps.lib.core.network.proxy.WebServiceClient;
import com.dravodex.adianteapps.lib.instapic.model.InstapicSkin;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceInstapicProxy {
    /**
     * Holds the parsed "data" object of one reply; instapicSkinList keeps the server's item order.
     */
    static public class DownloadResult {
        public String currentTimestamp;
        public int dataVersion;
        public int totalItems;
        public List<InstapicSkin> instapicSkinList;
    }

    static public DownloadResult download(String serviceUrl, String downloadType, int currentDataVersion, String lastUpdatedAt, int offset) throws WebServiceClient.WebServiceClientException, JsonServiceClient.JsonClientException, BaseModel.ModelException {
        Hashtable<String, String> params = JsonServiceClient.getGenericUrlParameters();
        // Hashtable rejects null values, so downloadType and lastUpdatedAt must not be null, or
        // this throws NullPointerException before any request is made.
        params.put("download_type", downloadType);
        params.put("current_data_version", Integer.toString(currentDataVersion));
        params.put("last_updated_at", lastUpdatedAt);
        params.put("offset", Integer.toString(offset));
        String result = JsonServiceClient.getResultAsString(serviceUrl, params);
        DownloadResult downloadResult = new DownloadResult();

        try {
            JSONObject jsonResultObject = new JSONObject(result);
            downloadResult.currentTimestamp = jsonResultObject.getJSONObject("data").getString("current_timestamp");
            downloadResult.dataVersion = jsonResultObject.getJSONObject("data").getInt("data_version");
            downloadResult.totalItems = jsonResultObject.getJSONObject("data").getInt("total_items");
            downloadResult.instapicSkinList = new ArrayList<InstapicSkin>();
            JSONArray instapicSkinArray = jsonResultObject.getJSONObject("data").getJSONArray("items");
            for (int i = 0; i < instapicSkinArray.length(); i++) {
                JSONObject instapicSkinObject = (JSONObject)instapicSkinArray.get(i);
                InstapicSkin instapicSkin = InstapicSkin.parse(instapicSkinObject);
                // Every item must carry "incremental_type"; if one lacks it, getString throws and
                // the whole page fails.
                instapicSkin.setAuxIncrementalType(instapicSkinObject.getString("incremental_type"));
                downloadResult.instapicSkinList.add(instapicSkin);
            }
            return downloadResult;
        } catch (JSONException jsonException) {
            throw new JsonServiceClient.JsonClientException(jsonException);
        }
    }
}
