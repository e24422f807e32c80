/*
 * Stores two analytics account ids as Configuration strings and sends screen views and exception
 * hits to a given account. Each send first gets or creates that account's tracker through
 * Configuration, and any failure while building or sending is logged instead of thrown. A null or
 * empty account id makes a send do nothing, so an id that was never set turns tracking off without
 * an error.
 */
package com.dravodex.adianteapps.lib.core.helper;

import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsHelper {

    /**
     * These are preference keys, not account ids; the ids are stored under them.
     */
    private static final String DRAFTS_GOOGLE_ANALYTICS_ACCOUNT_ID = "drafts_google_analytics_account_id";
    private static final String GOOGLE_ANALYTICS_ACCOUNT_ID = "google_analytics_account_id";

    public static void setDraftsGoogleAnalyticsAccountId(final String accountId) {
        Configuration.setConfigurationString(DRAFTS_GOOGLE_ANALYTICS_ACCOUNT_ID, accountId);
    }

    public static String getDraftsGoogleAnalyticsAccountId() {
        // Returns null when never set, which both track methods treat as "do not send".
        return Configuration.getConfigurationString(DRAFTS_GOOGLE_ANALYTICS_ACCOUNT_ID, null);
    }

    public static void setGoogleAnalyticsAccountId(final String accountId) {
        Configuration.setConfigurationString(GOOGLE_ANALYTICS_ACCOUNT_ID, accountId);
    }

    public static String getGoogleAnalyticsAccountId() {
        return Configuration.getConfigurationString(GOOGLE_ANALYTICS_ACCOUNT_ID, null);
    }

    /*
     * PAGE VIEWS
     */

    public static void trackPageView(final String accountId, final String path) {
        if (StringHelper.isNullOrEmpty(accountId)) {
            return;
        }

        try {
            final Tracker tracker = Configuration.getGoogleAnalyticsTracker(accountId);

            //noinspection deprecation
            tracker.setScreenName(path);
            // The screen name set just above stays on the shared tracker, so later hits sent
            // through it carry it as well.
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Throwable e) {
            Log.e(Configuration.TAG, "Error sending analytics info", e);
        }
    }

    /*
     * EXCEPTIONS
     */

    public static void trackException(final String accountId, final String description, final Throwable t, final boolean fatal) {
        if (StringHelper.isNullOrEmpty(accountId)) {
            return;
        }

        try {
            final Tracker tracker = Configuration.getGoogleAnalyticsTracker(accountId);
            // The parser's description is appended straight after the caller's text, with no
            // separator. It names the current thread, which need not be the thread that threw t.
            final String exceptionDescription = new StandardExceptionParser(Configuration.getContext(), null).getDescription(Thread.currentThread().getName(), t);

            tracker.send(new HitBuilders.ExceptionBuilder().setDescription(description + exceptionDescription).setFatal(fatal).build());
        } catch (Throwable e) {
            Log.e(Configuration.TAG, "Error sending analytics info", e);
        }
    }

}
