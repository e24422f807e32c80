/*
 * Registers this device with the notifications service by POSTing the application code, the
 * configured device id and the registration id, along with the generic client parameters in the
 * URL.
 */
package com.dravodex.adianteapps.lib.core.network.proxy;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.dravodex.adianteapps.lib.core.network.proxy.JsonServiceClient.JsonClientException;
import com.dravodex.adianteapps.lib.core.network.proxy.WebServiceClient.WebServiceClientException;

import java.util.Hashtable;

/**
 * This class implements a proxy class to connect to the adianteapps notifications
 * services.
 */
public class ServiceNotificationsProxy {

    /**
     * A null or empty registration id is sent as "-", so the parameter always has a value. The
     * reply text is discarded; the call throws only through JsonServiceClient, when the request
     * fails or the reply's code isn't 1.
     */
    public static void sendAndroidDeviceInfo(int applicationCode, String registrationId) throws WebServiceClientException, JsonClientException {
        registrationId = StringHelper.isNullOrEmpty(registrationId) ? "-" : registrationId;

        String url = Configuration.getString(R.string.conf_lib_server_url) + "/services/notifications/send_android_device_info";

        Hashtable<String, String> urlParameters = JsonServiceClient.getGenericUrlParameters();

        Hashtable<String, String> postParameters = new Hashtable<String, String>();
        postParameters.put("application_code", Integer.toString(applicationCode));
        postParameters.put("device_id", Configuration.getDeviceId());
        postParameters.put("registration_id", registrationId);

        JsonServiceClient.postResultAsString(url, urlParameters, postParameters);
    }

}
