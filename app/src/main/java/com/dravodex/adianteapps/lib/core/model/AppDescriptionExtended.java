/*
 * Pairs a loaded AppDescription with update bookkeeping: the version to move to, when it was last
 * updated, and a status string with the time that status was set. mustUpdate compares versions.
 * isIdle treats a busy status as stale after one minute and resets it in place.
 */
package com.dravodex.adianteapps.lib.core.model;

import java.util.Date;

public class AppDescriptionExtended {

	/**
	 * Status values used by isIdle; setStatus accepts any string and does not check it against
	 * these.
	 */
	public static final String STATUS_IDLE = "IDLE";
	public static final String STATUS_UPDATING_DESCRIPTION = "UPDATING_DESCRIPTION";
	public static final String STATUS_UPDATING_VERSION = "UPDATING_VERSION";
	
	private int appCode;
	private AppDescription appDescription;
	private Date lastUpdatedAt;
	private Date statusUpdatedAt;
	private int nextVersion;
	private String status;
	
	public AppDescriptionExtended(int appCode, AppDescription appDescription, Date lastUpdatedAt, int nextVersion, String status, Date statusUpdatedAt) {
		this.appCode = appCode;
		this.appDescription = appDescription;
		this.lastUpdatedAt = lastUpdatedAt;
		this.nextVersion = nextVersion;
		this.status = status;
		this.statusUpdatedAt = statusUpdatedAt;
	}

	public int getAppCode() {
		return appCode;
	}

	public void setAppCode(int appCode) {
		this.appCode = appCode;
	}

	public AppDescription getAppDescription() {
		return appDescription;
	}
	
	public void setAppDescription(AppDescription appDescription) {
		this.appDescription = appDescription;
	}
	
	public Date getLastUpdatedAt() {
		return lastUpdatedAt;
	}

	public void setLastUpdatedAt(Date lastUpdatedAt) {
		this.lastUpdatedAt = lastUpdatedAt;
	}

	public int getNextVersion() {
		return nextVersion;
	}

	public void setNextVersion(int nextVersion) {
		this.nextVersion = nextVersion;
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
	 * True whenever the versions differ in either direction, e.g. nextVersion 5 or 3 against a
	 * description version of 4. appDescription must be non-null.
	 */
	public boolean mustUpdate() {
		return this.nextVersion != this.appDescription.getVersion();
	}
	
	public boolean isIdle() {
		
		if (STATUS_IDLE.equals(this.getStatus())) {
			return true;
		}
		
		// A busy status set more than 60 s ago is reset; one set 65 s ago qualifies. At exactly 60
		// s compareTo gives 0 and the status stays. statusUpdatedAt must be non-null here. The
		// reset changes this object, so calling isIdle has a side effect.
		if (new Date(statusUpdatedAt.getTime() + 60 * 1000).compareTo(new Date()) < 0) {
			// If the date that is one minute after the status update date is before current date 
			
			// The status is reset to IDLE and updated at is set to current date
			this.setStatus(STATUS_IDLE);
			this.setStatusUpdatedAt(new Date());
			
			return true;
		}
		
		return false;
	}
	
}
