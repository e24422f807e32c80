/*
 * Runs a version check for one app module as a background service. It marks the stored list record
 * as updating, asks the version endpoint for the next data version, download type and timestamp,
 * and writes those into a freshly reloaded record. start packs the module id and URL into a Bundle
 * under the same keys that onExecuteService reads back, so the two must stay in step. The finally
 * block sets the status back to IDLE whether the check succeeds or throws.
 */
package com.dravodex.adianteapps.lib.songs.network;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.dravodex.adianteapps.lib.core.network.BaseService;
import com.dravodex.adianteapps.lib.core.network.proxy.ServiceCommonProxy;
import com.dravodex.adianteapps.lib.songs.model.SongListExtended;
import com.dravodex.adianteapps.lib.songs.storagemanager.storage.SongListExtendedStorage;

public class SongsDataVersionService extends BaseService {

	/**
	 * Builds the request Bundle and hands it, with the receiver, to BaseService.startHelper;
	 * SongsStorageManager only looks at the result code that reaches resultReceiver.
	 */
	public static void start(
			int appModuleId,
			String versionServiceUrl,
			ResultReceiver resultReceiver) {
		Bundle requestInput = new Bundle();
		requestInput.putInt("app_module_id", appModuleId);
		requestInput.putString("version_service_url", versionServiceUrl);
		BaseService.startHelper(
				SongsDataVersionService.class,
				requestInput,
				resultReceiver);
	}

	@Override
	protected Bundle onExecuteService(Bundle requestInput) throws Throwable {
		int appModuleId = requestInput.getInt("app_module_id");
		String versionServiceUrl = requestInput.getString("version_service_url");
		
		try {
			//update status
			SongListExtended songListExtended = SongListExtendedStorage.getListExtended(appModuleId);
			// A missing record means the module is new, so a default record is built with zero
			// numeric fields, an empty string and FULL, and the version request is sent from those
			// values.
			if (songListExtended == null) {
				songListExtended = new SongListExtended(
						appModuleId, 
						0, 
						"", 
						"FULL", 
						new java.util.Date(),
						0, 
						"UPDATING_DATA_VERSION", 
						new java.util.Date());
			}
			songListExtended.setStatus("UPDATING_DATA_VERSION");
			songListExtended.setStatusUpdatedAt(new java.util.Date());
			// Saving the status before the network call lets other readers of the record, such as
			// the manager's isIdle check, see the module as busy while the request runs.
			SongListExtendedStorage.putListExtended(songListExtended);
			//let's go for data version
			ServiceCommonProxy.ModuleDataVersionResult moduleDataVersionResult = ServiceCommonProxy.moduleDataVersion(
					versionServiceUrl, 
					songListExtended.getCurrentDataVersion(), 
					songListExtended.getLastUpdatedAtTimestamp());
			//Fetch songListExtended from DB again, since it might have changed since last access
			//and than we do not use stale object to overwrite the db.
			songListExtended = SongListExtendedStorage.getListExtended(appModuleId);
			// Only the next version, download type and last-updated fields are set on the reloaded
			// copy, so other fields written in the meantime are kept.
			if (songListExtended == null) {
				throw new Exception("songListExtended should already exist in DB");
			}
			//update module with data
			songListExtended.setNextDataVersion(
					moduleDataVersionResult.dataVersion, 
					moduleDataVersionResult.currentTimestamp);
			songListExtended.setDownloadType(moduleDataVersionResult.downloadType);
			songListExtended.setLastUpdatedAt(new java.util.Date());
			SongListExtendedStorage.putListExtended(songListExtended);
			// The returned Bundle carries no data; the manager acts only on the result code.
			return Bundle.EMPTY;
		}
		catch (Throwable e) {
			// Rethrowing passes the failure on while the finally block still resets the status.
			throw e;
		}
		finally {
			//update status, must always happen
			SongListExtended songListExtended = SongListExtendedStorage.getListExtended(appModuleId);
			if (songListExtended == null) {
				throw new Exception("songListExtended should already exist in DB");
			}
			// IDLE is written after success or failure, so startDownloadSongs will accept a new
			// run for this module.
			songListExtended.setStatus("IDLE");
			songListExtended.setStatusUpdatedAt(new java.util.Date());
			SongListExtendedStorage.putListExtended(songListExtended);
		}
	}
}
