/*
 * Shows a paged, scrollable list of songs kept in memory, with each row drawn by a
 * SongListItemView. When the base list scrolls near its end, the listener gets the number of songs
 * already shown and is expected to answer through addMoreSongs. An empty batch calls
 * notifyNoMoreItems to stop further requests, and replaceSongs swaps in a new first page and turns
 * loading back on. Clicks are passed to the listener with the Song at the clicked position.
 */
package com.dravodex.adianteapps.lib.songs.view;

import android.content.Context;
import android.view.View;

import com.dravodex.adianteapps.lib.core.view.list.BaseListView;
import com.dravodex.adianteapps.lib.songs.model.Song;

import java.util.ArrayList;
import java.util.List;

public class SongListView extends BaseListView {

    public interface SongListViewListener {
        public void onMoreSongRequested(int _alreadyShownItems);
        public void onSongClicked(Song _song);
    }

    public static final String SongListView_THEME_TABLE = "table1";

    private List<Song> songList;

    private SongListViewListener songListViewListener;

    public SongListView(Context _context, SongListViewListener _songListViewListener) {
        super(_context, SongListView_THEME_TABLE);
        this.songList = null;

        // The listener is required because scroll paging and clicks call it without any null
        // check.
        if (_songListViewListener == null) {
        	throw new RuntimeException("_songListViewListener CANNOT be null");
        }
        
        songList = new ArrayList<Song>();
        songListViewListener = _songListViewListener;
        
        configureListView();
    }

    /**
     * Keeps the caller's list object itself, so later changes to that list show up on the next
     * redraw; _songs must not be null.
     */
    public void replaceSongs(List<Song> _songs) {
        this.songList = _songs;
        
        // Turns paging back on, since an earlier empty batch may have switched it off.
        this.notifyThereAreMoreItems();
        
        notifyDataSetChanged();
        
        // Scrolls back to the first row so a new list does not open at the old scroll position.
        if (_songs.size() > 0) {
        	setSelectionFromTop(0, 0);
        }
    }

    /**
    * Add more Songs to Song list
    */
    public void addMoreSongs(List<Song> _songs) {
        if (_songs == null)
            return;

        // An empty page means the source has run out, so no further requests are made until
        // replaceSongs is called.
        if (_songs.size() == 0) {
            notifyNoMoreItems();
            return;
        }

        // This prevents duplicate songs in the list
        List<Song> newSongList = new ArrayList<Song>();
        newSongList.addAll(songList);
        for (Song song : _songs) {
        	boolean itemFound = false;
        	for (Song value : newSongList) {
        		if (song.getId().equals(value.getId())) {
        			itemFound = true;
        			break;
        		}
        	}
        	if (!itemFound) {
        		newSongList.add(song);
        	}
        }
        // The merged list is a new object, so a list passed to replaceSongs is never changed here.
        songList = newSongList;

        notifyDataSetChanged();
    }

	@Override
	protected int getItemCount() {
		return songList.size();
	}

	@Override
	protected Object getItem(int position) {
		return songList.get(position);
	}

	@Override
	protected View getItemViewInstance() {
		return new SongListItemView(getContext(), SongListView_THEME_TABLE);
	}

	@Override
	protected void fillItem(View view, int position) {
		((SongListItemView)view).fillItem(songList.get(position));
	}

	@Override
	protected long getItemId(int position) {
		return 0;
	}

	@Override
	protected boolean onScrollForMoreItems() {
        // The current size, duplicates already removed, is used as the offset for the next page.
        songListViewListener.onMoreSongRequested(songList.size());

        return true;
	}

	@Override
	protected void onItemClicked(int position, View view) {
		songListViewListener.onSongClicked(songList.get(position));
	}
	
}
