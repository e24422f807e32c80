/*
 * Holds the sync state of one app module's image list: the data version held locally, the version
 * last reported by the server, the server timestamp string sent back on requests, the download
 * type and a status with the time it was set. The status checks treat a non-idle status older than
 * five minutes as stale and reset it to IDLE on this object only, so the change lasts only if the
 * caller stores the object again. `mustUpdate` decides from the two versions whether a download is
 * due.
 */
package com.dravodex.adianteapps.lib.images.model;

import java.util.Date;

public class ImageListExtended {

    public static final String STATUS_IDLE = "IDLE";
    public static final String STATUS_DOWNLOADING_DATA = "DOWNLOADING_DATA";
    public static final String STATUS_UPDATING_DATA_VERSION = "UPDATING_DATA_VERSION";

    public static final String DOWNLOAD_TYPE_FULL = "FULL";
    public static final String DOWNLOAD_TYPE_INCREMENTAL = "INCREMENTAL";

    private int appModuleId;
    /**
     * Zero means nothing has been downloaded yet; `mustUpdate` then always answers true.
     */
    private int currentDataVersion = 0;
    /**
     * Server-issued timestamp passed back on version and download requests; it is kept as the
     * server's string.
     */
    private String lastUpdatedAtTimestamp;
    private String downloadType;
    private Date lastUpdatedAt;
    private int nextDataVersion;
    private String status;
    private Date statusUpdatedAt;

    public ImageListExtended(int appModuleId, int currentDataVersion, String lastUpdatedAtTimestamp, String downloadType, Date lastUpdatedAt,
                             int nextDataVersion, String status, Date statusUpdatedAt) {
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
     * Always stores the reported version. The timestamp is replaced only when that version equals
     * the current one. Example: current 3 and latest 3 takes the new timestamp; current 3 and
     * latest 5 keeps the old one, which the next download request then sends.
     */
    public void setNextDataVersion(int latestNextDataVersion, String latestLastUpdatedAtTimestamp) {
        if (currentDataVersion == latestNextDataVersion) {
            this.nextDataVersion = latestNextDataVersion;
            this.lastUpdatedAtTimestamp = latestLastUpdatedAtTimestamp;
        } else {
            this.nextDataVersion = latestNextDataVersion;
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

    /**
     * True only for DOWNLOADING_DATA set within the last five minutes. Example: a status set 301
     * seconds ago is reset to IDLE and gives false. When the status is DOWNLOADING_DATA,
     * `statusUpdatedAt` must be non-null.
     */
    public boolean isDataDownloading() {
        if (!STATUS_DOWNLOADING_DATA.equals(status)) {
            return false;
        }
        // A status older than five minutes is considered stale and reset to idle
        if (new Date(statusUpdatedAt.getTime() + (5 * 60 * 1000)).compareTo(new Date()) < 0) {
            setStatus(STATUS_IDLE);
            setStatusUpdatedAt(new Date());
            return false;
        }
        return true;
    }

    /**
     * True for IDLE, and also for any other status, such as UPDATING_DATA_VERSION, that was set
     * more than five minutes ago; those are reset as in `isDataDownloading`. A non-idle status
     * needs a non-null `statusUpdatedAt`.
     */
    public boolean isIdle() {
        if (STATUS_IDLE.equals(getStatus())) {
            return true;
        }

        if (new Date(statusUpdatedAt.getTime() + (5 * 60 * 1000)).compareTo(new Date()) < 0) {
            setStatus(STATUS_IDLE);
            setStatusUpdatedAt(new Date());
            return true;
        }

        return false;
    }

    /**
     * Example: current 0 gives true even when next is 0; current 4 with next 4 gives false;
     * current 4 with next 3 gives true, since any difference counts.
     */
    public boolean mustUpdate() {
        if (currentDataVersion == 0) {
            return true;
        }
        return nextDataVersion != currentDataVersion;
    }
}
