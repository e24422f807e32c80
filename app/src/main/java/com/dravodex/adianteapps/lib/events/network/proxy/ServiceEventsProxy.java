/*
 * Fetches one page of event data from a remote JSON service and turns it into a DownloadResult.
 * The download method adds the download type, the caller's data version, the last-update timestamp
 * and a paging offset to the generic URL parameters, then reads the reply as a string. From the
 * reply's "data" object it takes the timestamp, version and total count for the result fields, and
 * parses each element of "items" into an Event tagged with its incremental_type. JSON errors are
 * rethrown as the client's JSON exception.
 */
package com.dravodex.adianteapps.lib.events.network.proxy;

import com.dravodex.adianteapps.lib.core.model.BaseModel;
import com.dravodex.adianteapps.lib.core.network.proxy.JsonServiceClient;
import com.dravodex.adianteapps.lib.core.network.proxy.WebServiceClient;
import com.dravodex.adianteapps.lib.events.model.Event;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceEventsProxy {

    /**
     * Plain holder filled field by field in download; eventList holds only the items of this
     * reply, while totalItems is the count the server reports.
     */
    public static class DownloadResult {
        public List<Event> eventList;
        public String currentTimestamp;
        public int dataVersion;
        public int totalItems;
    }

    public static DownloadResult download(String url, String downloadType, int currentDataVer, String lastUpdateAtTimestamp, int offset)
            throws WebServiceClient.WebServiceClientException, JsonServiceClient.JsonClientException, BaseModel.ModelException {

        Hashtable<String, String> params = JsonServiceClient.getGenericUrlParameters();

        params.put("download_type", downloadType);
        params.put("current_data_version", Integer.toString(currentDataVer));
        params.put("last_updated_at", lastUpdateAtTimestamp);
        params.put("offset", Integer.toString(offset));

        String result = JsonServiceClient.getResultAsString(url, params);

        try {

            DownloadResult downloadResult = new DownloadResult();
            JSONObject jo = new JSONObject(result);

            downloadResult.currentTimestamp = jo.getJSONObject("data").getString("current_timestamp");
            downloadResult.dataVersion = jo.getJSONObject("data").getInt("data_version");
            downloadResult.totalItems = jo.getJSONObject("data").getInt("total_items");
            downloadResult.eventList = new ArrayList<Event>();

            JSONArray itemsJson = jo.getJSONObject("data").getJSONArray("items");

            for (int i = 0; i < itemsJson.length(); i++) {
                JSONObject itemObject = (JSONObject) itemsJson.get(i);
                Event event = Event.parse(itemObject);
                // incremental_type is read from the raw item rather than through Event.parse.
                // getString throws when the key is missing, which aborts the whole page.
                event.setAuxIncrementalType(itemObject.getString("incremental_type"));
                downloadResult.eventList.add(event);
            }

            return downloadResult;

        } catch (JSONException e) {
            // Any missing key or wrong type anywhere in the payload ends the call here, so a
            // caller never gets a partly filled result.
            throw new JsonServiceClient.JsonClientException(e);
        }
    }
}
