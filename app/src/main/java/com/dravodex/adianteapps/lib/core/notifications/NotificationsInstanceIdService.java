/*
 * Registers the device for push notifications again whenever Firebase refreshes the instance
 * token. After setting the Configuration context, it posts the work to the main looper. That work
 * stops unless the app is standalone and a stored AppDescription exists for the standalone app
 * code. It then starts SendNotificationsAndroidDeviceInfoService with that description's sender id
 * and app code. A result other than STATUS_OK is only logged.
 */
package com.dravodex.adianteapps.lib.core.notifications;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.model.AppDescription;
import com.dravodex.adianteapps.lib.core.network.BaseService;
import com.dravodex.adianteapps.lib.core.network.SendNotificationsAndroidDeviceInfoService;
import com.dravodex.adianteapps.lib.core.storagemanager.AppDescriptionStorageManager;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class NotificationsInstanceIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        Configuration.setContext(getApplicationContext());
        // The Runnable runs on the main thread, so the new Handler() inside it binds to the main
        // looper, and the service result is delivered there.
        final Handler handler = new Handler(getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!Configuration.isStandalone()) {
                    return;
                }

                final AppDescription appDescription = AppDescriptionStorageManager.getInstance().get(Configuration.getStandaloneAppCode());
                if (appDescription == null) {
                    return;
                }

                SendNotificationsAndroidDeviceInfoService.start(appDescription.getAndroidSenderId(), appDescription.getAppCode(), new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        // 1 means the device was registered
                        if (resultCode != BaseService.STATUS_OK) {
                            Log.e("AdianteApps", "Push notifications: Error registering push notifications");
                        }
                    }
                });
            }
        });
    }
}
