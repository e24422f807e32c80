package com.dravodex.adianteapps.lib.locations.model;

import java.util.Date;

/**
 * This class represents LocationListExtended in local storage
 */
public class LocationListExtended {
	// Possible download types received from locations data service
	public static final String DOWNLOAD_TYPE_FULL = "FULL";
	public static final String DOWNLOAD_TYPE_INCREMENTAL = "INCREMENTAL";
	
	// Possible statuses for a location list
	public static final String STATUS_IDLE = "IDLE";
	public static final String STATUS_UPDATING_DATA_VERSION = "UPDATING_DATA_VERSION";
	public static final String STATUS_DOWNLOADING_DATA = "DOWNLOADING_DATA";

	private int appModuleId;
    private Date lastUpdatedAt;
    private int currentDataVersion = 0; // Current data version. Default value to 0 - data was not downloaded yet.
    private int nextDataVersion; 		// Next data version to be downloaded
    private String status; 				// IDLE, UPDATING_DATA_VERSION, DOWNLOADING_DATA
    private Date statusUpdatedAt;
    private String downloadType; 		// FULL or INCREMENTAL
    private String lastUpdatedAtTimestamp; // remote timestamp of the location list
    
    public LocationListExtended(int appModuleId, int currentDataVersion, String lastUpdatedAtTimestamp, String downloadType, Date lastUpdatedAt, int nextDataVersion, String status, Date statusUpdatedAt) {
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
	 * The remote timestamp is only recorded when the next version equals the current one, i.e. the
	 * stored data is already at that version; otherwise the old timestamp is kept so a pending
	 * download is still detected.
	 */
	public void setNextDataVersion(int nextDataVersion, String remoteVersionTimestamp){
		// if the nextVersion equals the current one, it means that 
		// the update was done with success. So, we can set the new
		// remote timestamp.
		if(this.currentDataVersion == nextDataVersion){
			this.nextDataVersion = nextDataVersion;
			this.lastUpdatedAtTimestamp = remoteVersionTimestamp;
			return;
		}
		
		//otherwise, the timestamp will not change. Only the nextDataVersion is set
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
	
	public String getDownloadType() {
		return downloadType;
	}
	
	public void setDownloadType(String downloadType) {
		this.downloadType = downloadType;
	}

	public String getLastUpdatedAtTimestamp(){
		return this.lastUpdatedAtTimestamp;
	}
	
	/**
	 * Sets the remote timestamp of the location list.
	 * @param timestamp The remote timestamp
	 */
	public void setLastUpdatedAtTimestamp(String timestamp){
		this.lastUpdatedAtTimestamp = timestamp;
	}
	
	public int getCurrentDataVersion(){
		return this.currentDataVersion;
	}
	
	public void setCurrentDataVersion(int currentVersion){
		this.currentDataVersion = currentVersion;
	}

	/**
	 * Whether this location list is currently downloading data. Timestamps help detecting
	 * whether a crash or stale data issue. If a location list is marked as downloading but the
	 * status hasn't been changed in a few minutes, we assume something went wrong and allow another
	 * data download.
	 *
	 * @return Whether data is being downloaded currently
	 */
	public boolean isDataDownloading() {
		if (!STATUS_DOWNLOADING_DATA.equals(status))
			return false;

		// A download status older than 300 s, e.g. set at 12:00:00 and checked at 12:05:01, is
		// taken as left over from a crash and reset to idle. A null statusUpdatedAt throws here.
		Date minimumDownloadTimeAllowed = new Date(statusUpdatedAt.getTime() + (300 * 1000)); // plus five minutes
		// Exactly at the five-minute mark the status is still considered valid; only later times
		// reset it.
		if (minimumDownloadTimeAllowed.compareTo(new Date()) < 0) {
			// The status is wrong -- a crash must've ocurred. Fix the issue heuristically
			setStatus(STATUS_IDLE);
			setStatusUpdatedAt(new Date());

			return false;
		}

		return true;
	}

	/**
	 * Whether this location list is idle. Timestamps help detecting whether a crash or stale data
	 * issue. If a location list is not marked as idle but the status hasn't been changed in a few
	 * minutes, we assume something went wrong and allow another data download.
	 *
	 * @return Whether the location list is idle
	 */
	public boolean isIdle() {
		if (STATUS_IDLE.equals(this.getStatus()))
			return true;

		// Any non-idle status, not only downloading, expires after the same 300 s and is forced
		// back to idle.
		Date minimumAllowedDownloadStart = new Date(statusUpdatedAt.getTime() + (300 * 1000)); // five minutes
		if (minimumAllowedDownloadStart.compareTo(new Date()) < 0) {
			// The status is wrong -- a crash must've ocurred. Fix the issue heuristically
			setStatus(STATUS_IDLE);
			setStatusUpdatedAt(new Date());

			return true;
		}

		return false;
	}

	/**
	 * Whether this location list must be updated -- i.e., it has never been downloaded or a new
	 * data version is available.
	 *
	 * @return Whether an update must be performed
	 */
	public boolean mustUpdate() {
		// Version 0 means no data was ever downloaded, which forces an update whatever
		// nextDataVersion holds.
		if (currentDataVersion == 0)
			return true; // Never downloaded

		// Any difference, higher or lower, between the next and current versions triggers an
		// update.
		if (nextDataVersion == currentDataVersion)
			return false;

		return true;
	}
}
