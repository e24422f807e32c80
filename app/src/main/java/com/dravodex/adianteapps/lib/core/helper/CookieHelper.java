/*
 * Makes the WebView cookie store persist its in-memory cookies, choosing the mechanism by API
 * level: CookieSyncManager.sync up to API 20 and CookieManager.flush from API 21. Both paths log
 * failures at debug level and swallow them, so callers never see an exception.
 */
package com.dravodex.adianteapps.lib.core.helper;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class CookieHelper {

    /**
     * API 20 is the last level without CookieManager.flush; from 21 on, CookieSyncManager is
     * deprecated.
     */
    public static final int COOKIE_SYNC_MANAGER_MAX_API_LEVEL = 20;

    public static void storeCookies() {
        if (Build.VERSION.SDK_INT <= COOKIE_SYNC_MANAGER_MAX_API_LEVEL) {
            syncCookieManager();
        } else {
            flushCookieManager();
        }
    }

    /**
     * Persists cookies through CookieSyncManager (API 20 and below)
     */
    @SuppressWarnings("deprecation")
    private static void syncCookieManager() {
        try {
            // CookieSyncManager.getInstance throws IllegalStateException when createInstance has
            // not run. That case lands in the catch below.
            final CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
            if (cookieSyncManager == null) {
                Log.d(Configuration.TAG, "CookieSyncManager not initialized");
            } else {
                cookieSyncManager.sync();
            }
        } catch (Throwable e) {
            Log.d(Configuration.TAG, "Oops, CookieSyncManager must be called after instantiating a webView or createInstance first. Could not sync cookies through CookieSyncManager");
        }
    }

    /**
     * Persists cookies through CookieManager.flush (API 21 and above)
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void flushCookieManager() {
        try {
            final CookieManager cookieManager = CookieManager.getInstance();
            if (cookieManager == null) {
                Log.d(Configuration.TAG, "CookieManager not initialized");
            } else {
                cookieManager.flush();
            }
        } catch (Throwable e) {
            Log.d(Configuration.TAG, "Could not flush cookies through CookieManager");
        }
    }

}
