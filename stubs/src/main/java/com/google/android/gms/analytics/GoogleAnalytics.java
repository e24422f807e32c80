package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the Google Analytics client: no analytics server is here, so its trackers log
 * their hits.
 */
public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
