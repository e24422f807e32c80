/*
 * Holds the sync bookkeeping for one module's event list: the locally stored data version, the
 * version the server reported as next, the server timestamp paired with them, the download type,
 * and a status with the time it was set. The two network services update these through the setters
 * and persist the object. isDataDownloading and isIdle treat a non-idle status older than five
 * minutes as stale and reset it to IDLE in memory, leaving storage to the caller. mustUpdate
 * decides from the two versions whether a download is needed.
 */
package com.dravodex.adianteapps.lib.events.model;

import java.util.Date;

public class EventListExtended {
    public final static String DOWNLOAD_TYPE_FULL = "FULL";
    public final static String DOWNLOAD_TYPE_INCREMENTAL = "INCREMENTAL";

    public final static String STATUS_IDLE = "IDLE";
    public final static String STATUS_DOWNLOADING_DATA = "DOWNLOADING_DATA";
    public final static String STATUS_UPDATING_DATA_VERSION = "UPDATING_DATA_VERSION";

    private int appModuleId;
    private int nextDataVersion;
    /**
     * 0 means nothing downloaded yet; mustUpdate then always answers true.
     */
    private int currentDataVersion = 0;
    private Date lastUpdatedAt;
    /**
     * Server-supplied timestamp that both services send back together with currentDataVersion in
     * their requests.
     */
    private String lastUpdatedAtTimestamp;
    private String downloadType;
    private String status;
    private Date statusUpdatedAt;

    public EventListExtended(int appModuleId, int currentDataVersion, String lastUpdatedAtTimestamp,
                             String downloadType, Date lastUpdatedAt, int nextDataVersion,
                             String status, Date statusUpdatedAt) {
        this.appModuleId = appModuleId;
        this.currentDataVersion = currentDataVersion;
        this.lastUpdatedAtTimestamp = lastUpdatedAtTimestamp;
        this.downloadType = downloadType;
        this.lastUpdatedAt = lastUpdatedAt;
        this.nextDataVersion = nextDataVersion;
        this.status = status;
        this.statusUpdatedAt = statusUpdatedAt;
    }

    public int getAppModuleId() {
        return appModuleId;
    }

    public void setAppModuleId(int appModuleId) {
        this.appModuleId = appModuleId;
    }

    public Date getLastUpdatedAt() {
        return lastUpdatedAt;
    }

    public void setLastUpdatedAt(Date lastUpdatedAt) {
        this.lastUpdatedAt = lastUpdatedAt;
    }

    public int getNextDataVersion() {
        return nextDataVersion;
    }

    public void setNextDataVersion(int nextDataVersion) {
        this.nextDataVersion = nextDataVersion;
    }

    /**
     * The timestamp is replaced only when the reported version equals the current one: with
     * current 3, a report of 3 stores the new timestamp, while a report of 4 keeps the old one,
     * which the download then sends along with version 3.
     */
    public void setNextDataVersion(int version, String lastUpdatedAtTimestamp) {
        if (this.currentDataVersion == version) {
            this.nextDataVersion = version;
            this.lastUpdatedAtTimestamp = lastUpdatedAtTimestamp;
        } else {
            this.nextDataVersion = version;
        }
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

    public String getDownloadType() {
        return downloadType;
    }

    public void setDownloadType(String downloadType) {
        this.downloadType = downloadType;
    }

    public String getLastUpdatedAtTimestamp() {
        return lastUpdatedAtTimestamp;
    }

    public void setLastUpdatedAtTimestamp(String lastUpdatedAtTimestamp) {
        this.lastUpdatedAtTimestamp = lastUpdatedAtTimestamp;
    }

    public int getCurrentDataVersion() {
        return currentDataVersion;
    }

    public void setCurrentDataVersion(int currentDataVersion) {
        this.currentDataVersion = currentDataVersion;
    }

    public boolean isDataDownloading() {
        if (!STATUS_DOWNLOADING_DATA.equals(this.status)) {
            return false;
        }
        // 1000 * 60 * 5 = 300000 ms, well inside int range. Requires statusUpdatedAt to be
        // non-null whenever status is DOWNLOADING_DATA.
        Date statusUpdatedPlus5minutes = new Date(this.statusUpdatedAt.getTime() + (1000 * 60 * 5));
        Date now = new Date();
        if (statusUpdatedPlus5minutes.compareTo(now) < 0) {
            // Changes only this object; the caller must save it for the reset to reach storage.
            this.setStatus(STATUS_IDLE);
            this.setStatusUpdatedAt(new Date());
            return false;
        } else {
            return true;
        }
    }

    public boolean isIdle() {
        if (STATUS_IDLE.equals(this.getStatus())) {
            return true;
        }
        // Any other status, including UPDATING_DATA_VERSION or an unknown string, counts as idle
        // once it is more than five minutes old; statusUpdatedAt must be non-null here.
        Date statusUpdatedPlus5minutes = new Date(this.statusUpdatedAt.getTime() + (1000 * 60 * 5));
        Date now = new Date();
        if (statusUpdatedPlus5minutes.compareTo(now) < 0) {
            this.setStatus(STATUS_IDLE);
            this.setStatusUpdatedAt(new Date());
            return true;
        } else {
            return false;
        }
    }

    public boolean mustUpdate() {
        // current 0 gives true; current 5 with next 5 gives false; current 5 with next 4 or 6
        // gives true, since any difference counts.
        if (this.currentDataVersion == 0) {
            return true;
        }
        return (nextDataVersion != currentDataVersion);
    }
}
