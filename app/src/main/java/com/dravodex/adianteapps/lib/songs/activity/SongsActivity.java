/*
 * Lists a module's songs page by page from local storage and streams the chosen one through a
 * single MediaPlayer, with a toolbar for play and pause. After the UI is built,
 * onPostCreateActivity starts a download through the shared SongsStorageManager and asks for the
 * first page. Download events show or hide the spinner and reload page one when the download is
 * done. Page replies arrive asynchronously and are accepted only if they match the latest token,
 * this module and a retrieving status, which is then set back to Idle. currentlyPlayedSong records
 * which song the player holds and is cleared when preparing or playback fails.
 */
package com.dravodex.adianteapps.lib.songs.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.activity.AppModuleStartBaseActivity;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.songs.model.AppModuleSongs;
import com.dravodex.adianteapps.lib.songs.model.Song;
import com.dravodex.adianteapps.lib.songs.storagemanager.SongsStorageManager;
import com.dravodex.adianteapps.lib.songs.view.SongListView;
import com.dravodex.adianteapps.lib.songs.view.SongsToolbar;

import java.util.List;

public class SongsActivity extends AppModuleStartBaseActivity implements SongsStorageManager.SongsStorageManagerListener,
	SongListView.SongListViewListener, SongsToolbar.SongsToolbarListener, MediaPlayer.OnErrorListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	/** CONSTANTS **/

	public static int SongsActivity_SONGS_PER_PAGE = 50;

	/** ATTRIBUTES **/

	private SongsStorageManager songsStorageManager;

	private AppModuleSongs appModuleSongs;
	/**
	 * Idle means no page request is pending. A new page is requested only from Idle, while the
	 * first page can be requested at any time.
	 */
	private SongsActivity_Status status = SongsActivity_Status.Idle;
	/**
	 * Each request overwrites this with the token returned for it, so a reply to any earlier
	 * request no longer matches and is dropped.
	 */
	private int storageManagerAsyncToken = 0;
	private Song currentlyPlayedSong = null;

	private SongListView songListView;
	private SongsToolbar songsToolbar;
	private MediaPlayer mediaPlayer;

	/** ACTIVITY LIFECYCLE **/

	@Override
	protected void onPreCreateActivity(Bundle savedInstanceState) {
		super.onPreCreateActivity(savedInstanceState);

		//initialize AppModule
		appModuleSongs = new AppModuleSongs(appModule);

		//Songs module doesn't load ads initially
		initiallyShowAds = false;
	}

	@Override
	protected void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);

		//build UI
		buildUi();
	}

	@Override
	protected void onPostCreateActivity(Bundle savedInstanceState) {
		super.onPostCreateActivity(savedInstanceState);

		//prepare media player
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(this);

		//register for storage manager events
		songsStorageManager = SongsStorageManager.getInstance();
		songsStorageManager.registerListener(this);

		//if songs are currently downloading, show the spinning wheel immediately
		if (songsStorageManager.areSongsDownloading(appModuleId)) {
			onUpdateSongsStarted(appModuleId);
		}

		//start downloading songs if necessary
		songsStorageManager.startDownloadSongs(appModuleId, appModuleSongs.getVersionServiceUrl(), appModuleSongs.getDataServiceUrl());

		//request first page to storage manager
		startRetrievingFirstPage();
	}

	@Override
	protected void onDestroy() {
		// Both fields are assigned only in onPostCreateActivity, so they are null if the activity
		// is destroyed before that ran.
		if (songsStorageManager != null) {
			songsStorageManager.unregisterListener(this);
		}

		if (mediaPlayer != null) {
			mediaPlayer.release();
		}

		super.onDestroy();
	}

	/** PRIVATE METHODS **/

	private void buildUi() {
		LinearLayout contentView = (LinearLayout) View.inflate(this, R.layout.toolbar_activity, null);
		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		appModuleBaseActivityMainContainer.addView(contentView);

		RelativeLayout relativeLayoutMainContainer = (RelativeLayout) contentView
			.findViewById(R.id.toolbar_activity_main_container);
		RelativeLayout relativeLayoutToolbarContainer = (RelativeLayout) contentView
			.findViewById(R.id.toolbar_activity_toolbar_container);

		songListView = new SongListView(this, this);
		relativeLayoutMainContainer.addView(songListView);
		songsToolbar = new SongsToolbar(this, this);
		relativeLayoutToolbarContainer.addView(songsToolbar);
	}

	private void startRetrievingFirstPage() {
		status = SongsActivity_Status.RetrievingFirstPage;
		// Starts at offset 0 with the page size of 50. The fresh token makes any reply still due
		// for an older request be ignored.
		storageManagerAsyncToken = songsStorageManager.asyncGetSongs(appModuleId, 0, SongsActivity_SONGS_PER_PAGE);
	}

	private void startRetrievingNewPage(int startPos) {
		// Ignores scroll requests while another page is loading, so the same offset is not fetched
		// twice.
		if (status != SongsActivity_Status.Idle) {
			return;
		}

		status = SongsActivity_Status.RetrievingNewPage;
		storageManagerAsyncToken = songsStorageManager.asyncGetSongs(appModuleId, startPos, SongsActivity_SONGS_PER_PAGE);
	}

	private boolean songIsBeingPlayed(Song song) {
		if (song == null) {
			return false;
		}

		if (currentlyPlayedSong == null) {
			return false;
		}

		// Songs are matched by id, so an equal song object from a reloaded page still counts as
		// the current one.
		if (currentlyPlayedSong.getId().equals(song.getId())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true once asynchronous preparation has been queued, which is before playback starts;
	 * only then does the caller mark the song current.
	 */
	private boolean freshStartPlayingSong(Song song) {
		boolean ok = true;

		try {
			// reset returns the player to its idle state so a new data source can be set, whatever
			// it held before.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(song.getUrl());
			// The stream is prepared off this thread; onPrepared starts it, and a failure reaches
			// onError.
			mediaPlayer.prepareAsync();
		} catch (Throwable x) {
			Toast.makeText(this, Configuration.getString(R.string.mod_songs_error_playing_song), Toast.LENGTH_SHORT).show();
			Log.e("AdianteApps", "SongsActivity.freshStartPlayingSong: Exception while mediaPlayer.setDataSource", x);
			ok = false;
		}

		return ok;
	}

	private void startPlayingSong(Song song) {
		// The same song resumes from its paused position instead of being reloaded; if it is
		// already playing, nothing changes.
		if (songIsBeingPlayed(song)) {
			if (!mediaPlayer.isPlaying()) {
				mediaPlayer.start();
				songsToolbar.setPlayMode(song.getTitle());
			}
		} else {
			if (freshStartPlayingSong(song)) {
				currentlyPlayedSong = song;
				songsToolbar.setPlayMode(song.getTitle());
			} else {
				// On failure no song is current, so the toolbar shows pause mode with an empty
				// title.
				currentlyPlayedSong = null;
				songsToolbar.setPauseMode("");
			}
		}
	}

	private void pauseSong() {
		if (currentlyPlayedSong == null) {
			return;
		}

		// Pausing a player that is not playing is skipped, and the toolbar is left as it is.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			songsToolbar.setPauseMode();
		}
	}

	/** IMPLEMENT SongsStorageManagerListener **/

	@Override
	public void onGetSongsOk(int token, int moduleId, List<Song> songs) {
		if (token != storageManagerAsyncToken) {
			return;
		}

		if (moduleId != appModuleId) {
			return;
		}

		// A reply arriving while Idle belongs to no pending request and is dropped, even with a
		// matching token.
		if (status != SongsActivity_Status.RetrievingFirstPage && status != SongsActivity_Status.RetrievingNewPage) {
			return;
		}

		// The first page replaces the list, so a reload after a download does not duplicate rows;
		// later pages append.
		if (status == SongsActivity_Status.RetrievingFirstPage) {
			songListView.replaceSongs(songs);
		} else if (status == SongsActivity_Status.RetrievingNewPage) {
			songListView.addMoreSongs(songs);
		}
		status = SongsActivity_Status.Idle;
	}

	@Override
	public void onGetSongsError(int token, int moduleId) {
		if (token != storageManagerAsyncToken) {
			return;
		}

		if (moduleId != appModuleId) {
			return;
		}

		if (status != SongsActivity_Status.RetrievingFirstPage && status != SongsActivity_Status.RetrievingNewPage) {
			return;
		}

		// Going back to Idle lets the next scroll request retry the page.
		status = SongsActivity_Status.Idle;
		Log.e("AdianteApps", "SongsActivity: Error retrieving songs from local storage");
	}

	@Override
	public void onUpdateSongsStarted(int moduleId) {
		if (moduleId != appModuleId) {
			return;
		}

		actionBar.showSpinningWheel(null);
	}

	@Override
	public void onUpdateSongsFinished(int moduleId) {
		if (moduleId != appModuleId) {
			return;
		}

		actionBar.hideSpinningWheel();

		// The download may have changed the stored songs, so page one is read again.
		startRetrievingFirstPage();
	}

	@Override
	public void onUpdateSongsError(int moduleId) {
		if (moduleId != appModuleId) {
			return;
		}

		actionBar.hideSpinningWheel();

		// The toast appears only when hasDataDownloaded reports no data for the module. With
		// earlier data, the stored list stays on screen and the error passes silently.
		if (songsStorageManager != null && !songsStorageManager.hasDataDownloaded(moduleId)) {
			Toast.makeText(this, R.string.generic_network_error, Toast.LENGTH_SHORT).show();
		}
	}

	/** IMPLEMENT SongListViewListener **/

	@Override
	public void onSongClicked(Song song) {
		startPlayingSong(song);
	}

	@Override
	public void onMoreSongRequested(int startPos) {
		startRetrievingNewPage(startPos);
	}

	/** IMPLEMENT SongsToolbarListener **/

	@Override
	public void onPlayButtonClicked() {
		if (currentlyPlayedSong == null) {
			return;
		}

		startPlayingSong(currentlyPlayedSong);
	}

	@Override
	public void onPauseButtonClicked() {
		if (currentlyPlayedSong == null) {
			return;
		}

		pauseSong();
	}

	/** IMPLEMENT OnCompletionListener **/

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The player has already stopped, so only the toolbar goes back to play; the song stays
		// current, so play starts it again.
		songsToolbar.setPauseMode();
	}

	/** IMPLEMENT OnPreparedListener **/

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Playback begins here, after prepareAsync finishes.
		mp.start();
	}

	/** IMPLEMENT OnErrorListener **/

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Toast.makeText(this, Configuration.getString(R.string.mod_songs_error_playing_song), Toast.LENGTH_SHORT).show();
		Log.e("AdianteApps", "SongsActivity.MediaPlayer.onError");
		// The player is in its error state until reset, so no song is current: clicking one
		// starts it afresh.
		currentlyPlayedSong = null;
		// Returning false makes MediaPlayer also call onCompletion, which sets the toolbar back to
		// pause mode.
		return false;
	}

	/** INNER CLASSES **/

	private enum SongsActivity_Status {
		Idle, RetrievingFirstPage, RetrievingNewPage
	}
}
