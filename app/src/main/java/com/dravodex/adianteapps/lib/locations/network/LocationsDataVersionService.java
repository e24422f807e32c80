/*
 * Runs a data-version check for one app module as a background service and keeps the module's
 * LocationListExtended record in storage in step with it. start packs the module id and version
 * URL into a Bundle, and onExecuteService reads them back under the same keys. The service marks
 * the record as updating and queries the server with the stored version and timestamp. It then
 * writes back the next version and download type the server returns, and sets the record to idle
 * whether the check succeeds or fails.
 */
package com.dravodex.adianteapps.lib.locations.network;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.dravodex.adianteapps.lib.core.network.BaseService;
import com.dravodex.adianteapps.lib.core.network.proxy.ServiceCommonProxy;
import com.dravodex.adianteapps.lib.locations.model.LocationListExtended;
import com.dravodex.adianteapps.lib.locations.storagemanager.storage.LocationListExtendedStorage;

import java.util.Date;

public class LocationsDataVersionService extends BaseService {

	private static final String KEY_APP_MODULE_ID = "app_module_id";
	private static final String KEY_VERSION_SERVICE_URL = "version_service_url";
	
	/**
	 * Request new data available information. The updated info will be stored in DB
	 * 
	 */
	public static void start(
			int appModuleId,
			String versionServiceUrl,
			ResultReceiver resultReceiver) {
		
		Bundle data = new Bundle();
		data.putInt(KEY_APP_MODULE_ID, appModuleId);
		data.putString(KEY_VERSION_SERVICE_URL, versionServiceUrl);
		
		startHelper(LocationsDataVersionService.class, data, resultReceiver);
	}
	
	@Override
	protected Bundle onExecuteService(Bundle data) throws Throwable {
		
		int appModuleId = data.getInt(KEY_APP_MODULE_ID);
		String versionServiceUrl = data.getString(KEY_VERSION_SERVICE_URL);
		
		try {

			// Set locationListExtended as UPDATING_DATA_VERSION:
			LocationListExtended locationListExtended =
				LocationListExtendedStorage.getListExtended(appModuleId);
			// On a module's first run, a record with version 0, an empty timestamp and the full
			// download type is created, so the query below has values to send.
			if (locationListExtended == null) {
				locationListExtended = new LocationListExtended(
					appModuleId,
					0,
					"",
					LocationListExtended.DOWNLOAD_TYPE_FULL,
					new Date(),
					0,
					LocationListExtended.STATUS_UPDATING_DATA_VERSION,
					new Date()
				);
			}
			locationListExtended.setStatus(LocationListExtended.STATUS_UPDATING_DATA_VERSION);
			locationListExtended.setStatusUpdatedAt(new Date());
			LocationListExtendedStorage.putListExtended(locationListExtended);

			// Do the query:
			ServiceCommonProxy.ModuleDataVersionResult result = ServiceCommonProxy.moduleDataVersion(
				versionServiceUrl,
				locationListExtended.getCurrentDataVersion(),
				locationListExtended.getLastUpdatedAtTimestamp()
			);
			
			// Read the previous LocationListExtended & update it:
			locationListExtended = LocationListExtendedStorage.getListExtended(appModuleId);
			if (locationListExtended == null) {
				throw new Exception("locationListExtended should already exist in DB");
			}
			locationListExtended.setNextDataVersion(result.dataVersion, result.currentTimestamp);
			locationListExtended.setDownloadType(result.downloadType);
			locationListExtended.setLastUpdatedAt(new Date());
			LocationListExtendedStorage.putListExtended(locationListExtended);
			
		} catch (Throwable ex) {
			// On any failure the status goes back to idle before the original error is rethrown;
			// if the record is missing here, the new Exception is thrown in place of ex.
			LocationListExtended locationListExtended = LocationListExtendedStorage.getListExtended(appModuleId);
			if (locationListExtended == null) {
				throw new Exception("locationListExtended should already exist in DB");
			}
			locationListExtended.setStatus(LocationListExtended.STATUS_IDLE);
			locationListExtended.setStatusUpdatedAt(new Date());
			LocationListExtendedStorage.putListExtended(locationListExtended);
			throw ex;
		}
		
		// The success path repeats the idle reset outside the try, so a failure while saving idle
		// is not caught and reset again.
		LocationListExtended locationListExtended = LocationListExtendedStorage.getListExtended(appModuleId);
		if (locationListExtended == null) {
			throw new Exception("locationListExtended should already exist in DB");
		}
		locationListExtended.setStatus(LocationListExtended.STATUS_IDLE);
		locationListExtended.setStatusUpdatedAt(new Date());
		LocationListExtendedStorage.putListExtended(locationListExtended);

		// Callers get no payload; the outcome is kept only in storage.
		return Bundle.EMPTY;
	}

}
