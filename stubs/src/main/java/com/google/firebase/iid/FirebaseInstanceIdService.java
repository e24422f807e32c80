package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's instance id service: the system starts it when the token changes, and
 * the app overrides onTokenRefresh. Starting it (as the host does) plays a refresh: a new token.
 */
public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FirebaseInstanceId.getInstance().refreshToken();
        onTokenRefresh();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
