package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id: Firebase's servers are not here, so the token is made once
 * per install and kept in the app's preferences, as the real one is kept until it is refreshed.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = application().getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        // Made at once here; Firebase's getToken gives null until a token is fetched.
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }

    /** A new token, as Firebase makes when it refreshes one; the service then tells the app. */
    synchronized void refreshToken() {
        application().getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE).edit().remove("token").commit();
    }

    /** Firebase finds the app's context by itself; so does this stand-in. */
    private static Application application() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application", e);
        }
    }
}
