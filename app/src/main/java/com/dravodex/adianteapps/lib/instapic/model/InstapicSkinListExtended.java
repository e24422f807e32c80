package com.dravodex.adianteapps.lib.instapic.model;

import java.util.Date;

/**
 * Per-module sync state: data versions, status with its timestamp, and the download type used by
 * the version and download services.
 */
public class InstapicSkinListExtended {

    public static final String STATUS_IDLE = "IDLE";
    public static final String STATUS_UPDATING_DATA_VERSION = "UPDATING_DATA_VERSION";
    public static final String STATUS_DOWNLOADING_DATA = "DOWNLOADING_DATA";

    public static final String DOWNLOAD_TYPE_FULL = "FULL";
    public static final String DOWNLOAD_TYPE_INCREMENTAL = "INCREMENTAL";

    private int appModuleId;
    private Date lastUpdatedAt;
    private int nextDataVersion;
    private String status; // [IDLE | UPDATING_DATA_VERSION | DOWNLOADING_DATA]
    private Date statusUpdatedAt;
    private String downloadType; // [FULL | INCREMENTAL]

    // used for incremental versioning
    private String lastUpdatedAtTimestamp;
    /**
     * A value of 0 makes mustUpdate return true regardless of nextDataVersion.
     */
    private int currentDataVersion; // 0, does not have any data yet.

    public InstapicSkinListExtended(int appModuleId, int currentDataVersion, String lastUpdatedAtTimestamp, String downloadType, Date lastUpdatedAt, int nextDataVersion, String status, Date statusUpdatedAt) {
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
     * There are conditions in when you can refresh nextDataVersion and lastUpdatedAtTimestamp, extracted into this method for clarity.
     *
     * @param nextDataVersion
     * @param lastUpdatedAtTimestamp
     */
    public void setNextDataVersion(int nextDataVersion, String lastUpdatedAtTimestamp) {
        // (!) ONLY override the incremental updated-at params when there is no new data, i.e., we have the SAME data version
        if (this.currentDataVersion == nextDataVersion) {
            // When the reported version equals what is stored, the new timestamp replaces the old
            // one; otherwise the old timestamp is kept so the incremental download still starts
            // from the last stored data.
            this.nextDataVersion = nextDataVersion;
            this.lastUpdatedAtTimestamp = lastUpdatedAtTimestamp;
        } else {
            this.nextDataVersion = nextDataVersion;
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
        if (STATUS_DOWNLOADING_DATA.equals(status)) {
            // Status stays DOWNLOADING_DATA for at most 5 minutes, 300000 ms, after
            // statusUpdatedAt; past that it is treated as stalled and reset to IDLE, a side effect
            // of this check the caller must persist.
            Date statusLastUpdateExpireAt = new Date(statusUpdatedAt.getTime() + 5 * 60 * 1000);
            if (statusLastUpdateExpireAt.compareTo(new Date()) < 0) { // expired
                setStatus(STATUS_IDLE);
                setStatusUpdatedAt(new Date());
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    public boolean isIdle() {
        if (STATUS_IDLE.equals(getStatus())) {
            return true;
        } else {
            // before updating the data version, the status gets set to STATUS_UPDATING_DATA_VERSION
            // if no update occurs (e.g.: no internet access) we need to reset the status to IDLE
            Date statusLastUpdateExpireAt = new Date(statusUpdatedAt.getTime() + 5 * 60 * 1000); // 5min timeout = fail!
            if (statusLastUpdateExpireAt.compareTo(new Date()) < 0) {
                setStatus(STATUS_IDLE);
                setStatusUpdatedAt(new Date());
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * mustUpdate logic is isolated here to simplify lookups and changes
     *
     * @return
     */
    public boolean mustUpdate() {
        // first fetch always updates
        boolean firstFetch = (currentDataVersion == 0) ? true : false;
        // For example, current 3 and next 3 gives false; current 3 and next 4, or current 0, gives
        // true. Any difference counts, including next lower than current.
        return firstFetch ? true : (nextDataVersion == currentDataVersion ? false : true);
    }
}
