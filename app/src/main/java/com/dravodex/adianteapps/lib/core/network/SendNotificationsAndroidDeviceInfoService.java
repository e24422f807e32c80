/*
 * Background service that registers this device for push notifications by sending its Firebase
 * instance-id token and the app code to the notifications server. It runs only when Google Play
 * Services are available; otherwise it logs an error and returns. The last token sent is kept in
 * shared preferences and compared with the current one to decide whether to send. The stored copy
 * is updated only after the send call returns.
 */
package com.dravodex.adianteapps.lib.core.network;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.dravodex.adianteapps.lib.core.helper.GooglePlayServicesHelper;
import com.dravodex.adianteapps.lib.core.helper.SharedPreferencesHelper;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.dravodex.adianteapps.lib.core.network.proxy.ServiceNotificationsProxy;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Random;

public class SendNotificationsAndroidDeviceInfoService extends BaseService {

    /**
     * Bundle key under which start stores the sender id.
     */
    private static final String ANDROID_SENDER_ID = "android_sender_id";
    /**
     * Shared-preferences key that holds the last token sent to the server.
     */
    private static final String INSTANCE_ID_TOKEN = "core.remote_notifications.instance_id_token";

    //--------------------------------------------------------------------------
    // Static methods
    //--------------------------------------------------------------------------
    public static void start(String androidSenderId, int appCode, ResultReceiver resultCallback) {
        Bundle args = new Bundle();
        args.putString(ANDROID_SENDER_ID, androidSenderId);
        args.putInt("app_code", appCode);
        startHelper(SendNotificationsAndroidDeviceInfoService.class, args, resultCallback);
    }

    @Override
    protected Bundle onExecuteService(Bundle args) throws Throwable {

        String androidSenderId = args.getString(ANDROID_SENDER_ID);
        int appCode = args.getInt("app_code");
        if (GooglePlayServicesHelper.isGooglePlayServicesAvailable()) {
            String instanceIdTokenInSharedPrefs =
                    SharedPreferencesHelper.getString(INSTANCE_ID_TOKEN, null);
            // The current token may be null or empty if none is available yet, in which case the
            // check below skips the send.
            String instanceIdToken = FirebaseInstanceId.getInstance().getToken();

            if (requiredToSendInstanceIdTokenToServer(instanceIdTokenInSharedPrefs, instanceIdToken)) {
                ServiceNotificationsProxy.sendAndroidDeviceInfo(appCode, instanceIdToken);
                // The token is saved only after the send returns, so if the send throws, the old
                // value stays and a later run tries again.
                SharedPreferencesHelper.putString(INSTANCE_ID_TOKEN, instanceIdToken);
            }
        } else {
            Log.e("AdianteApps",
                    "Push notifications NOT available: Google Play Services not available");
        }
        // An empty Bundle makes BaseService report STATUS_OK, even when nothing was sent.
        return Bundle.EMPTY;
    }

    private boolean requiredToSendInstanceIdTokenToServer(String instanceIdTokenInSharedPrefs, String instanceIdToken) {
        // 1. No current token: nothing to send.
        // 2. No stored token, or the stored token differs from the current one: send it.
        // 3. The stored token equals the current one: send it again only about 1 in 20 times,
        //    so a registration lost on the server side can eventually be recovered.
        if (StringHelper.isNullOrEmpty(instanceIdToken)) {
            return false;
        } else if (!StringHelper.isNullOrEmpty(instanceIdTokenInSharedPrefs) &&
                instanceIdTokenInSharedPrefs.equals(instanceIdToken)) {
            return (new Random().nextInt(20) == 0);
        } else {
            return true;
        }
    }
}
