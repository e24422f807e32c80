package com.dravodex.adianteapps.lib.songs.model;

import java.util.Date;

/**
 * Stored sync state of one module's song list: data versions, download status and timestamps.
 */
public class SongListExtended {

	/** ENUMS **/

	public static final String STATUS_IDLE = "IDLE";
	/**
	 * Status values are compared with equals, so stored text must match these exactly.
	 */
	public static final String STATUS_UPDATING_DATA_VERSION = "UPDATING_DATA_VERSION";
	public static final String STATUS_DOWNLOADING_SONGS = "DOWNLOADING_SONGS";

	public static final String DOWNLOAD_TYPE_FULL = "FULL";
	public static final String DOWNLOAD_TYPE_INCREMENTAL = "INCREMENTAL";

	/** ATTRIBUTES **/

	private int appModuleId;
	private int currentDataVersion = 0;
	private String lastUpdatedAtTimestamp;
	private Date lastUpdatedAt;
	private int nextDataVersion;
	private String status;
	private String downloadType;
	private Date statusUpdatedAt;

	/** CONSTRUCTOR **/

	public SongListExtended(int _appModuleId, int _currentDataVersion, String _lastUpdatedAtTimestamp, String _downloadType,
		Date _lastUpdatedAt, int _nextDataVersion, String _status, Date _statusUpdatedAt) {
		super();

		appModuleId = _appModuleId;
		currentDataVersion = _currentDataVersion;
		lastUpdatedAtTimestamp = _lastUpdatedAtTimestamp;
		downloadType = _downloadType;
		lastUpdatedAt = _lastUpdatedAt;
		nextDataVersion = _nextDataVersion;
		status = _status;
		statusUpdatedAt = _statusUpdatedAt;
	}

	/** ACCESSORS **/

	public int getAppModuleId() {
		return appModuleId;
	}

	public void setAppModuleId(int _appModuleId) {
		appModuleId = _appModuleId;
	}

	public Date getLastUpdatedAt() {
		return lastUpdatedAt;
	}

	public void setLastUpdatedAt(Date _lastUpdatedAt) {
		lastUpdatedAt = _lastUpdatedAt;
	}

	public int getNextDataVersion() {
		return nextDataVersion;
	}

	public void setNextDataVersion(int _nextDataVersion) {
		nextDataVersion = _nextDataVersion;
	}

	public void setNextDataVersion(int serviceNextDataVersion, String _lastUpdatedAtTimestamp) {
		// Both branches set nextDataVersion; the timestamp is only replaced when the service
		// version equals the current one.
		if (currentDataVersion != serviceNextDataVersion) {
			nextDataVersion = serviceNextDataVersion;
		} else {
			nextDataVersion = serviceNextDataVersion;
			lastUpdatedAtTimestamp = _lastUpdatedAtTimestamp;
		}
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String _status) {
		status = _status;
	}

	public Date getStatusUpdatedAt() {
		return statusUpdatedAt;
	}

	public void setStatusUpdatedAt(Date _statusUpdatedAt) {
		statusUpdatedAt = _statusUpdatedAt;
	}

	public String getDownloadType() {
		return downloadType;
	}

	public void setDownloadType(String _downloadType) {
		downloadType = _downloadType;
	}

	public String getLastUpdatedAtTimestamp() {
		return lastUpdatedAtTimestamp;
	}

	public void setLastUpdatedAtTimestamp(String _lastUpdatedAtTimestamp) {
		lastUpdatedAtTimestamp = _lastUpdatedAtTimestamp;
	}

	public int getCurrentDataVersion() {
		return currentDataVersion;
	}

	public void setCurrentDataVersion(int _currentDataVersion) {
		currentDataVersion = _currentDataVersion;
	}

	public boolean areSongsDownloading() {
		//only "DOWNLOADING_SONGS" is valid
		if (!STATUS_DOWNLOADING_SONGS.equals(status)) {
			return false;
		}

		//if status was updated more than 5 minutes ago, then there's no longer "DOWNLOADING_SONGS"
		Date wait5MinutesAfterStatusUpdatedAt = new Date(statusUpdatedAt.getTime() + (60 * 1000 * 5));
		if (wait5MinutesAfterStatusUpdatedAt.compareTo(new Date()) < 0) {
			// Changes the status in memory only; callers must save it for the reset to last.
			setStatus(STATUS_IDLE);
			setStatusUpdatedAt(new Date());
			return false;
		}

		//only here we can consider that "DOWNLOADING_SONGS" is valid
		return true;
	}

	public boolean isIdle() {
		//if status is IDLE, return true
		if (STATUS_IDLE.equals(getStatus())) {
			return true;
		}

		//if status was updated more than 5 minutes ago, then let's consider it IDLE
		Date wait5MinutesAfterStatusUpdatedAt = new Date(statusUpdatedAt.getTime() + (60 * 1000 * 5));
		if (wait5MinutesAfterStatusUpdatedAt.compareTo(new Date()) < 0) {
			setStatus(STATUS_IDLE);
			setStatusUpdatedAt(new Date());
			return true;
		}

		//only here we can consider that status is not "IDLE"
		return false;
	}

	public boolean mustUpdate() {
		//if this is the first execution, then SongList instance is just beeing created and therefore must be updated
		if (currentDataVersion == 0) {
			return true;
		}

		//if nextDataVersion is different from the current one, then return true
		if (nextDataVersion != currentDataVersion) {
			return true;
		}

		//in the rest of the cases it must not be updated
		return false;
	}
}
