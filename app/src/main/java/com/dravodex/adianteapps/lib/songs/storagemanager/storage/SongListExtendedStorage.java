/*
 * Gives the app one static entry point for song list storage, backed by a single
 * SongListExtendedDbHelper built when the class loads from Configuration.getContext().
 * putListExtended and putSong turn the helper's separate insert and update calls into upserts by
 * looking the row up first. putSongs applies a batch of incremental changes, deleting songs
 * flagged for removal and upserting the rest. The context must be available before the first use
 * of this class.
 */
package com.dravodex.adianteapps.lib.songs.storagemanager.storage;

import android.util.Log;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.songs.model.Song;
import com.dravodex.adianteapps.lib.songs.model.SongListExtended;

import java.util.List;

public class SongListExtendedStorage {

	/**
	 * Built eagerly; if the helper cannot be created, the RuntimeException fails class
	 * initialization and every later call into this class fails.
	 */
	private static SongListExtendedStorage _instance = new SongListExtendedStorage();
	
	private SongListExtendedDbHelper songListExtendedDbHelper = null;
	
	private SongListExtendedStorage() {
		try {
			songListExtendedDbHelper = new SongListExtendedDbHelper(Configuration.getContext());
		} catch (Throwable t) {
			Log.e("AdianteApps", "Error initializing SongListExtendedDbHelper", t);
			throw new RuntimeException(t);
		}
	}

	public static SongListExtended getListExtended(int appModuleId) {
		return _instance.songListExtendedDbHelper.findList(appModuleId);
	}
	
	public static void putListExtended(final SongListExtended songListExtended) {
		SongListExtended existing = getListExtended(songListExtended.getAppModuleId());
		if (existing == null) {
			_instance.songListExtendedDbHelper.insertList(songListExtended);
		} else {
			_instance.songListExtendedDbHelper.updateList(songListExtended);
		}
	}
	
	public static List<Song> getSongs(int listId, int startRow, int maxRows) {
		return _instance.songListExtendedDbHelper.getSongs(listId, startRow, maxRows);
	}

	public static void removeAllSongs(int listId) {
		_instance.songListExtendedDbHelper.removeAllSongsFromList(listId);		
	}

	public static void putSong(int listId, Song song) {
		// Looks the song up across all lists, so a song already stored under another list is
		// updated and moved to listId rather than inserted again.
		Song existing = _instance.songListExtendedDbHelper.findSong(song.getId());
		if (existing == null) {
			_instance.songListExtendedDbHelper.insertSong(listId, song);
		} else {
			_instance.songListExtendedDbHelper.updateSong(listId, song);
		}
	}
	
	public static void putSongs(final int songListId, final List<Song> songs) {
		if (songs == null)
			return;
		
		for (int i = 0; i < songs.size(); i++) {
			Song song = songs.get(i);
			// Removal entries are deleted by song id alone, whatever songListId is.
			if (song.isIncrementalTypeRemove()) {
				_instance.songListExtendedDbHelper.removeSong(song.getId());
			} else {
				putSong(songListId, song);
			}
			
		}
	}	
}
