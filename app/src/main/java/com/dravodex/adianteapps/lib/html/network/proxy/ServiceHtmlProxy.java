/*
 * Fetches the data service's JSON response as a string and maps the data object's data_version and
 * contents fields onto a new HtmlContents.
 */
package com.dravodex.adianteapps.lib.html.network.proxy;

import com.dravodex.adianteapps.lib.core.network.proxy.JsonServiceClient;
import com.dravodex.adianteapps.lib.core.network.proxy.WebServiceClient;
import com.dravodex.adianteapps.lib.html.model.HtmlContents;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceHtmlProxy {
    public static HtmlContents download(String dataServiceUrl) throws WebServiceClient.WebServiceClientException, JsonServiceClient.JsonClientException {
        String jsonDataString = JsonServiceClient.getResultAsString(dataServiceUrl, JsonServiceClient.getGenericUrlParameters());
        HtmlContents htmlContents = new HtmlContents();
        try {
            JSONObject json = new JSONObject(jsonDataString);

            // data
            htmlContents.setDataVersion(json.getJSONObject("data").getInt("data_version"));
            htmlContents.setContents(json.getJSONObject("data").getString("contents"));
        } catch (JSONException e) {
            // Missing or malformed fields are reported as the client's own JSON exception, so
            // callers handle one exception type for parse errors and never get a partly filled
            // result.
            throw new JsonServiceClient.JsonClientException(e);
        }

        return htmlContents;
    }
}
