package com.google.android.gms.location;

/**
 * Stand-in for the fused location request: the priority and interval the client asks for.
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Both start at 0, unlike the real defaults of balanced power priority and a one-hour
     * interval.
     */
    private int priority;
    private long interval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    int getPriority() {
        return priority;
    }

    long getInterval() {
        return interval;
    }
}
