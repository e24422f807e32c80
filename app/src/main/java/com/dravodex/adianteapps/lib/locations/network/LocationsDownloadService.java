package com.dravodex.adianteapps.lib.locations.network;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.dravodex.adianteapps.lib.core.network.BaseService;
import com.dravodex.adianteapps.lib.locations.model.LocationListExtended;
import com.dravodex.adianteapps.lib.locations.network.proxy.ServiceLocationsProxy;
import com.dravodex.adianteapps.lib.locations.storagemanager.storage.LocationListExtendedStorage;

import java.util.Date;

/**
 * Downloads location pages into the DB, either replacing everything or applying changes since the
 * current version.
 */
public class LocationsDownloadService extends BaseService {

	private static final String KEY_APP_MODULE_ID = "app_module_id";
	private static final String KEY_DATA_SERVICE_URL = "data_service_url";
	
	/**
	 * Download locations data. The data will be stored in DB
	 * 
	 */
	public static void start(
			int appModuleId,
			String dataServiceUrl,
			ResultReceiver resultReceiver) {
		
		Bundle data = new Bundle();
		data.putInt(KEY_APP_MODULE_ID, appModuleId);
		data.putString(KEY_DATA_SERVICE_URL, dataServiceUrl);
		
		startHelper(LocationsDownloadService.class, data, resultReceiver);
	}
	
	@Override
	protected Bundle onExecuteService(Bundle data) throws Throwable {
		
		int appModuleId = data.getInt(KEY_APP_MODULE_ID);
		String dataServiceUrl = data.getString(KEY_DATA_SERVICE_URL);
		
		try {
			
			// Set locationListExtended as DOWNLOADING_DATA:
			LocationListExtended locationListExtended =
				LocationListExtendedStorage.getListExtended(appModuleId);
			// Without a stored record the versions are both 0, so the download below is FULL.
			if (locationListExtended == null) {
				locationListExtended = new LocationListExtended(
					appModuleId,
					0,
					"",
					LocationListExtended.DOWNLOAD_TYPE_FULL,
					new Date(),
					0,
					LocationListExtended.STATUS_DOWNLOADING_DATA,
					new Date()
				);
			}
			locationListExtended.setStatus(LocationListExtended.STATUS_DOWNLOADING_DATA);
			locationListExtended.setStatusUpdatedAt(new Date());
			LocationListExtendedStorage.putListExtended(locationListExtended);

			// Get the download type to use:
			String downloadType = LocationListExtended.DOWNLOAD_TYPE_FULL;
			// Incremental only when the version check found a newer version and asked for it;
			// equal versions or a missing check fall back to FULL.
			if (locationListExtended.getNextDataVersion() > locationListExtended.getCurrentDataVersion()
					&& LocationListExtended.DOWNLOAD_TYPE_INCREMENTAL.equals(locationListExtended.getDownloadType())) {
				downloadType = LocationListExtended.DOWNLOAD_TYPE_INCREMENTAL;
			}
			// A full download replaces the stored locations, so old ones are cleared before any
			// page is written.
			if (LocationListExtended.DOWNLOAD_TYPE_FULL.equals(downloadType)) {
				LocationListExtendedStorage.removeAllLocations(appModuleId);
			}
			
			// Get locations (there may be some pages to load)
			ServiceLocationsProxy.DownloadResult downloadResult = null;
			int offset = 0;
			// Pages are requested by item offset until the server's total is reached, e.g. 120
			// items in pages of 50 need offsets 0, 50 and 100. An empty page ends the loop even
			// with a larger total.
			do {
				
				downloadResult = ServiceLocationsProxy.download(
					dataServiceUrl,
					downloadType,
					locationListExtended.getCurrentDataVersion(),
					locationListExtended.getLastUpdatedAtTimestamp(),
					offset
				);
				
				// Categories are stored from the first page only
				if (offset == 0) {
					// Categories are replaced as a whole; later pages carry no new ones to store.
					LocationListExtendedStorage.putAllCategories(appModuleId, downloadResult.categoryList);
				}
				LocationListExtendedStorage.putLocations(appModuleId, downloadResult.locationList);
				// Advances by the items actually received, not a fixed page size.
				offset += downloadResult.locationList.size();
				
			} while (offset < downloadResult.totalItems && downloadResult.locationList.size() > 0);
			
			// Read the previous LocationListExtended & update it:
			locationListExtended = LocationListExtendedStorage.getListExtended(appModuleId);
			if (locationListExtended == null) {
				throw new Exception("locationListExtended should already exist in DB");
			}
			if (downloadResult == null) {
				throw new Exception("downloadResult should hold result for last invoke of ServiceLocationsProxy.download");
			}
			// Version and timestamp come from the last page; setting next equal to current marks
			// the data as up to date until a new version check.
			locationListExtended.setCurrentDataVersion(downloadResult.dataVersion);
			locationListExtended.setLastUpdatedAtTimestamp(downloadResult.currentTimestamp);
			locationListExtended.setNextDataVersion(downloadResult.dataVersion);
			locationListExtended.setLastUpdatedAt(new Date());
			LocationListExtendedStorage.putListExtended(locationListExtended);
			
		} catch (Throwable ex) {
			// Resets to IDLE and rethrows; locations already written from earlier pages stay in
			// the DB.
			LocationListExtended locationListExtended = LocationListExtendedStorage.getListExtended(appModuleId);
			if (locationListExtended == null) {
				throw new Exception("locationListExtended should already exist in DB");
			}
			locationListExtended.setStatus(LocationListExtended.STATUS_IDLE);
			locationListExtended.setStatusUpdatedAt(new Date());
			LocationListExtendedStorage.putListExtended(locationListExtended);
			throw ex;
		}
		
		// Success path: same IDLE reset as on failure.
		LocationListExtended locationListExtended = LocationListExtendedStorage.getListExtended(appModuleId);
		if (locationListExtended == null) {
			throw new Exception("locationListExtended should already exist in DB");
		}
		locationListExtended.setStatus(LocationListExtended.STATUS_IDLE);
		locationListExtended.setStatusUpdatedAt(new Date());
		LocationListExtendedStorage.putListExtended(locationListExtended);

		return Bundle.EMPTY;
	}

}
