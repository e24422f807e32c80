/*
 * Per-module stored record that pairs cached HTML with the newest version the server reported and
 * a status naming which background job is running. The services write the status before and after
 * their work, and the manager reads it to decide whether to start a job. A non-idle status counts
 * only for five minutes; after that the checks reset it to idle, so a job that never finished
 * cannot block updates for good.
 */
package com.dravodex.adianteapps.lib.html.model;

import java.util.Date;

public class HtmlContentsExtended {
    public static final String STATUS_IDLE = "IDLE";
    public static final String STATUS_DOWNLOADING_CONTENTS = "DOWNLOADING_CONTENTS";
    public static final String STATUS_UPDATING_DATA_VERSION = "UPDATING_DATA_VERSION";

    private int appModuleId;
    private HtmlContents htmlContents;
    private Date lastUpdatedAt;
    /**
     * Latest version the version service reported; it is compared with the cached version to
     * decide whether a download is due.
     */
    private int nextDataVersion;
    private String status;
    private Date statusUpdatedAt;

    public HtmlContentsExtended(int appModuleId, HtmlContents htmlContents, Date lastUpdatedAt, int nextDataVersion, String status, Date statusUpdatedAt) {
        this.appModuleId = appModuleId;
        this.htmlContents = htmlContents;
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

    public HtmlContents getHtmlContents() {
        return htmlContents;
    }

    public void setHtmlContents(HtmlContents htmlContents) {
        this.htmlContents = htmlContents;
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

    /**
     * True when nothing usable is cached or the server has a newer version: cached 3 with next 4
     * gives true, cached 4 with next 4 gives false, and cached 0 gives true whatever next is.
     */
    public boolean mustUpdate() {
        if (
            this.htmlContents == null ||
            this.htmlContents.getDataVersion() == 0 ||
            (this.nextDataVersion > this.htmlContents.getDataVersion())
        ) {
            return true;
        }
        return false;
    }

    public boolean isIdle() {
        if (STATUS_IDLE.equals(this.getStatus())) {
            return true;
        } else {
            // A non-idle status whose statusUpdatedAt is over five minutes old is treated as stale
            // and reset to idle on this object only; the reset lives in memory until the record is
            // stored.
            Date statusExpiresAt = new Date(this.statusUpdatedAt.getTime() + 5 * 60 * 1000);
            if (statusExpiresAt.compareTo(new Date()) < 0) {
                this.setStatus(STATUS_IDLE);
                this.setStatusUpdatedAt(new Date());
                return true;
            }
        }
        return false;
    }

    public boolean shouldCheckDataVersion() {
        return true;
    }

    public boolean areContentsDownloading() {
        if (!STATUS_DOWNLOADING_CONTENTS.equals(this.status)) {
            return false;
        }
        // New status's expire at 5 minutes
        Date statusExpiresAt = new Date(this.statusUpdatedAt.getTime() + 5 * 60 * 1000);
        if (statusExpiresAt.compareTo(new Date()) < 0) {
            this.setStatus(STATUS_IDLE);
            this.setStatusUpdatedAt(new Date());
            return false;
        }
        return true;
    }
}
