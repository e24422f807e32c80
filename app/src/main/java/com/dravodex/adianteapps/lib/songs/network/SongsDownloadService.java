package com.dravodex.adianteapps.lib.songs.network;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.dravodex.adianteapps.lib.core.network.BaseService;
import com.dravodex.adianteapps.lib.songs.model.SongListExtended;
import com.dravodex.adianteapps.lib.songs.network.proxy.ServiceSongsProxy;
import com.dravodex.adianteapps.lib.songs.storagemanager.storage.SongListExtendedStorage;

/**
 * Downloads a module's songs page by page into storage, then moves the current data version up to
 * what the server reported, and always ends in IDLE.
 */
public class SongsDownloadService extends BaseService {

	public static void start(
			int appModuleId,
			String dataServiceUrl,
			ResultReceiver resultReceiver) {
		Bundle requestInput = new Bundle();
		requestInput.putInt("app_module_id", appModuleId);
		requestInput.putString("data_service_url", dataServiceUrl);
		BaseService.startHelper(
				SongsDownloadService.class,
				requestInput,
				resultReceiver);
	}

	@Override
	protected Bundle onExecuteService(Bundle requestInput) throws Throwable {
		int appModuleId = requestInput.getInt("app_module_id");
		String dataServiceUrl = requestInput.getString("data_service_url");
		
		ServiceSongsProxy.DownloadResult downloadResult;
		try {
			//update status
			SongListExtended songListExtended = SongListExtendedStorage.getListExtended(appModuleId);
			if (songListExtended == null) {
				// Seeded with data version 0, so the next and current versions are equal and the
				// download below is FULL.
				songListExtended = new SongListExtended(
						appModuleId, 
						0, 
						"", 
						"FULL", 
						new java.util.Date(),
						0, 
						"DOWNLOADING_SONGS", 
						new java.util.Date());
			}
			songListExtended.setStatus("DOWNLOADING_SONGS");
			songListExtended.setStatusUpdatedAt(new java.util.Date());
			SongListExtendedStorage.putListExtended(songListExtended);
			//now let's go for songs
			//first, we need to decide which download type --> FULL or INCREMENTAL
			String downloadType = "FULL";
			// INCREMENTAL only when a version check has recorded a newer next version and asked
			// for it; otherwise it is FULL.
			if (songListExtended.getNextDataVersion() > songListExtended.getCurrentDataVersion()
					&& "INCREMENTAL".equals(songListExtended.getDownloadType())) {
				downloadType = "INCREMENTAL";
			}
			//if full download, then we reset all
			if ("FULL".equals(downloadType)) {
				// A FULL download replaces the stored songs, so the old ones are cleared before
				// the first page arrives.
				SongListExtendedStorage.removeAllSongs(appModuleId);
			}
			//and now, let's do it
			int currentOffset = 0;
			do {
				// Each request sends the pre-download version and timestamp; only the offset
				// changes. Example: totalItems 250 with pages of 100 gives offsets 0, 100, 200.
				downloadResult = ServiceSongsProxy.download(
						dataServiceUrl, 
						downloadType, 
						songListExtended.getCurrentDataVersion(), 
						songListExtended.getLastUpdatedAtTimestamp(), 
						currentOffset);
				SongListExtendedStorage.putSongs(appModuleId, downloadResult.songList);
				// An empty page never advances the offset, so it ends the loop even while the
				// server still reports more items.
				currentOffset += downloadResult.songList.size();
			}
			while (currentOffset < downloadResult.totalItems && downloadResult.songList.size() > 0);//download while there are more downloadable items on server
			//Fetch songListExtended from DB again, since it might have changed since last access
			//and than we do not use stale object to overwrite the db.
			songListExtended = SongListExtendedStorage.getListExtended(appModuleId);
			if (songListExtended == null) {
				throw new Exception("songListExtended should already exist in DB");
			}
			// The do-while always assigns downloadResult before this point, so this only guards
			// the compiler's view of the variable.
			if (downloadResult == null) {
				throw new Exception("downloadResult should hold result for last invoke of ServiceSongsProxy.download");
			}
			songListExtended.setCurrentDataVersion(downloadResult.dataVersion);
			songListExtended.setLastUpdatedAtTimestamp(downloadResult.currentTimestamp);
			// Next equals current afterwards, so without a new version check the next download is
			// FULL.
			songListExtended.setNextDataVersion(downloadResult.dataVersion);
			songListExtended.setLastUpdatedAt(new java.util.Date());
			SongListExtendedStorage.putListExtended(songListExtended);
			return Bundle.EMPTY;
		}
		catch (Throwable e) {
			throw e;
		}
		finally {
			//update status, must always happen
			SongListExtended songListExtended = SongListExtendedStorage.getListExtended(appModuleId);
			if (songListExtended == null) {
				// If this throws, it replaces any exception or return value from the try block.
				throw new Exception("songListExtended should already exist in DB");
			}
			// Runs on success and on failure, so the module never stays in DOWNLOADING_SONGS.
			songListExtended.setStatus("IDLE");
			songListExtended.setStatusUpdatedAt(new java.util.Date());
			SongListExtendedStorage.putListExtended(songListExtended);
		}
		
	}
}
