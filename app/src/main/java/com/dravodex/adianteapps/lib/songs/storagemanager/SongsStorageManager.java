/*
 * Front end for a module's songs. It decides whether to start a download, a version check followed
 * by a download, or nothing, and it reads stored songs page by page on a background task. Progress
 * and results are pushed to registered listeners rather than returned; read results also carry the
 * task id that asyncGetSongs returned. The two services and this class coordinate through the
 * stored record's status and version fields.
 */
package com.dravodex.adianteapps.lib.songs.storagemanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.dravodex.adianteapps.lib.core.helper.CustomAsyncTask;
import com.dravodex.adianteapps.lib.core.network.BaseService;
import com.dravodex.adianteapps.lib.songs.model.Song;
import com.dravodex.adianteapps.lib.songs.model.SongListExtended;
import com.dravodex.adianteapps.lib.songs.network.SongsDataVersionService;
import com.dravodex.adianteapps.lib.songs.network.SongsDownloadService;
import com.dravodex.adianteapps.lib.songs.storagemanager.storage.SongListExtendedStorage;

import java.util.ArrayList;
import java.util.List;

public class SongsStorageManager {
	
	/**
	 * Created when the class loads; nothing in this class clears it, so the null branch in
	 * getInstance does not run here.
	 */
	private static SongsStorageManager _instance = new SongsStorageManager();
	
	/**
	 * The three update callbacks are used only around a download; a version check that finds
	 * nothing to fetch reports no event.
	 */
	public interface SongsStorageManagerListener {
		//update songs
		public void onUpdateSongsStarted(int appModuleId);
		public void onUpdateSongsFinished(int appModuleId);
		public void onUpdateSongsError(int appModuleId);
		//get songs
		public void onGetSongsOk(
				int taskId, 
				int appModuleId, 
				List<Song> songList);
		public void onGetSongsError(
				int taskId, 
				int appModuleId);
	}
	
	/**
	 * Plain ArrayList iterated directly by the report methods, so a listener must not register or
	 * unregister from inside a callback, or the iteration throws ConcurrentModificationException.
	 */
	private ArrayList<SongsStorageManagerListener> listeners;
	
	public static SongsStorageManager getInstance() {
		if (_instance == null) {
			_instance = new SongsStorageManager();
		}
		return _instance;
	}
	
	private SongsStorageManager() {
		listeners = new ArrayList<SongsStorageManagerListener>();
	}
	
	/**
	 * A record whose current data version is 0 counts as not downloaded, the same test
	 * startDownloadSongs uses for a first download.
	 */
	public boolean hasDataDownloaded(int appModuleId) {
		SongListExtended songListExtended = SongListExtendedStorage.getListExtended(appModuleId);
		return songListExtended == null ? false : (songListExtended.getCurrentDataVersion() != 0);
	}
	
	/**
	 * Returns the executeAsync id at once; the songs arrive later through onGetSongsOk or
	 * onGetSongsError with that same id, so callers match results by it.
	 */
	public int asyncGetSongs(int appModuleId, int offset, int limit) {
		GetSongsTaskInput taskInput = new GetSongsTaskInput();
		taskInput.appModuleId = appModuleId;
		taskInput.offset = offset;
		taskInput.limit = limit;
		GetSongsTask getSongsTask = new GetSongsTask();
		int taskId = getSongsTask.executeAsync(taskInput);
		return taskId;
	}
	
	public boolean areSongsDownloading(int appModuleId) {
		SongListExtended songListExtended = SongListExtendedStorage.getListExtended(appModuleId);
		return songListExtended == null ? false : songListExtended.areSongsDownloading();
	}
	
	/**
	 * Example: with no record, or an idle record at version 0, the download starts directly; an
	 * idle record at version 5 runs the version check first. Any non-idle status falls through, so
	 * a call made during a run is ignored and no listener event is sent.
	 */
	public void startDownloadSongs(
			int appModuleId, 
			String versionServiceUrl,
			String dataServiceUrl) {
		final SongListExtended songListExtended = SongListExtendedStorage.getListExtended(appModuleId);
		//module not yet known (probably first time starting)
		if (songListExtended == null) {
			// versionServiceUrl is not used on this path.
			starDownloadSongsService(appModuleId, dataServiceUrl);
			return;			
		}
		//songs not downloading
		if (songListExtended.isIdle()) {
			//first time user is downloading the songs
			if (songListExtended.getCurrentDataVersion() == 0) {
				starDownloadSongsService(appModuleId, dataServiceUrl);
			}
			else {
				//subsequent download
				startModuleDataVersionService(appModuleId, versionServiceUrl, dataServiceUrl);
			}
			return;
		}
		//songs currently downloading, do nothing and wait until thats all done
	}
	
	private void startModuleDataVersionService(
			final int appModuleId,
			String versionServiceUrl,
			final String dataServiceUrl) {
		//start own service and register for result from that, if all is good, 
		//we shall verify if updating songs is really needed and start the Update of Songs if it is. 
		ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
			// A failed version check ends here silently: no listener event is sent and no download
			// starts.
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				//result code 1 means the service finished ok
				if (resultCode == BaseService.STATUS_OK) {
					SongListExtended songListExtended = SongListExtendedStorage.getListExtended(appModuleId);
					// The record is reread because the service has just stored the new version,
					// and the isIdle test keeps a download already started by another call from
					// being started twice.
					if ((songListExtended != null) && (songListExtended.mustUpdate()) && (songListExtended.isIdle())) {
						starDownloadSongsService(appModuleId, dataServiceUrl);
					}
				}
			}
		};
		SongsDataVersionService.start(
				appModuleId, versionServiceUrl, 
				resultReceiver);		
	}
	
	private void starDownloadSongsService(final int appModuleId, String dataServiceUrl) {
		// Started is reported before the service is launched; the receiver later reports Finished
		// on STATUS_OK and Error for any other code.
		reportListenersUpdateSongsStarted(appModuleId);
		ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				//result code 1 means the service finished ok
				if (resultCode == BaseService.STATUS_OK) {
					reportListenersUpdateSongsFinished(appModuleId);
				}
				else {
					reportListenersUpdateSongsError(appModuleId);
				}
			}
		};		
		SongsDownloadService.start(
				appModuleId, dataServiceUrl, resultReceiver);
	}
	
	public void registerListener(SongsStorageManagerListener listener) {
		listeners.add(listener);
	}
	
	public void unregisterListener(SongsStorageManagerListener listener) {
		listeners.remove(listener);
	}
	
	private void reportListenersUpdateSongsStarted(int appModuleId) {
		for (SongsStorageManagerListener l : listeners) {
			l.onUpdateSongsStarted(appModuleId);
		}
	}
	
	private void reportListenersUpdateSongsFinished(int appModuleId) {
		for (SongsStorageManagerListener l : listeners) {
			l.onUpdateSongsFinished(appModuleId);
		}
	}
	
	private void reportListenersUpdateSongsError(int appModuleId) {
		for (SongsStorageManagerListener l : listeners) {
			l.onUpdateSongsError(appModuleId);
		}
	}
	
	private void reportListenersGetSongsOk(
			int taskId,
			int appModuleId, 
			List<Song> songList) {
		for (SongsStorageManagerListener l : listeners) {
			l.onGetSongsOk(taskId, appModuleId, songList);
		}
	}
	
	private void reportListenersGetSongsError(
			int taskId,
			int appModuleId) {
		for (SongsStorageManagerListener l : listeners) {
			l.onGetSongsError(taskId, appModuleId);
		}
	}
	
	private class GetSongsTaskInput {
		int appModuleId;
		int offset;
		int limit;
	}
	private class GetSongsTaskOutput {
		public List<Song> songList;
	}
	private class GetSongsTask extends CustomAsyncTask<
			GetSongsTaskInput, 
			GetSongsTaskOutput> {
		@Override
		protected GetSongsTaskOutput executeInBackground(GetSongsTaskInput input)
				throws Throwable {
			GetSongsTaskOutput output = new GetSongsTaskOutput();
			output.songList = new ArrayList<Song>();
			SongListExtended songListExtended = SongListExtendedStorage.getListExtended(input.appModuleId);
			// A module with no record yields an empty list rather than an error, so onGetSongsOk
			// fires with no songs.
			if (songListExtended == null) {
				return output;
			}
			List<Song> songList = SongListExtendedStorage.getSongs(
					input.appModuleId, input.offset, input.limit);
			// A null page from storage is also turned into an empty list.
			if (songList == null) {
				return output;
			}
			output.songList = songList;
			return output;
		}

		/**
		 * The task hands back its input, which supplies the module id for the listener call.
		 */
		@Override
		protected void onError(
				int taskId,
				GetSongsTaskInput input,
				Throwable e) {
			reportListenersGetSongsError(
					taskId, input.appModuleId);
		}

		@Override
		protected void onOk(
				int taskId,
				GetSongsTaskInput input,
				GetSongsTaskOutput output) {
			reportListenersGetSongsOk(
					taskId, input.appModuleId, output.songList);
		}
	}
}
