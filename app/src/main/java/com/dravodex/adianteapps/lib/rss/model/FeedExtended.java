/*
 * Holds per-feed bookkeeping: the feed URL, when it was last refreshed, and an IDLE or UPDATING
 * status with the time that status was set. needsUpdate limits refreshes to one per 20 minutes.
 * isUpdating treats an UPDATING status older than 10 minutes as stale and resets it to IDLE.
 */
package com.dravodex.adianteapps.lib.rss.model;

import java.util.Date;

public class FeedExtended {
    public static final String STATUS_IDLE = "IDLE";
    public static final String STATUS_UPDATING = "UPDATING";

    public static final int MIN_UPDATE_INTERVAL_MINUTES = 20;

    private String url;

    private Date lastUpdatedAt;

    private String status;
    private Date statusUpdatedAt;

    public FeedExtended(String url, Date lastUpdatedAt, String status, Date statusUpdatedAt) {
        this.url = url;
        this.lastUpdatedAt = lastUpdatedAt;
        this.status = status;
        this.statusUpdatedAt = statusUpdatedAt;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getLastUpdatedAt() { return lastUpdatedAt; }

    public void setLastUpdatedAt(Date lastUpdatedAt) {
        this.lastUpdatedAt = lastUpdatedAt;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getStatusUpdatedAt() {
        return statusUpdatedAt;
    }

    public void setStatusUpdatedAt(Date statusUpdatedAt) {
        this.statusUpdatedAt = statusUpdatedAt;
    }

    public boolean needsUpdate() {
        Date now = new Date();
        // Example: a last update 25 minutes ago gives 1,500,000 ms, which exceeds 1,200,000 ms, so
        // this returns true; lastUpdatedAt must not be null.
        return now.getTime() - lastUpdatedAt.getTime() > MIN_UPDATE_INTERVAL_MINUTES * 60 * 1000;
    }

    public boolean isUpdating() {
        // Any status other than IDLE, including null, counts as updating until it expires.
        if (STATUS_IDLE.equals(status)) {
            return false;
        }

        Date updatingMaxLifetime = new Date(statusUpdatedAt.getTime() + 10 * 60 * 1000);  // update expires after 10 minutes of the last status updated time
        if (updatingMaxLifetime.compareTo(new Date()) < 0) {
            // The reset changes only this object; it reaches storage only if a caller saves it.
            setStatus(STATUS_IDLE);
            setStatusUpdatedAt(new Date());
            return false;
        }

        return true;
    }
}
