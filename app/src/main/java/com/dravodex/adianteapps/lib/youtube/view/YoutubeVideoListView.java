/*
 * Presents a growing list of videos through the base list's adapter hooks, creating a
 * YoutubeVideoListItemView per row and filling it by position. When the base list scrolls for more
 * items, the listener is asked for the next page with the current count, and the caller appends
 * results through addMoreVideos, whose flag stops further requests once false. Row clicks reach
 * the listener as the video's YouTube ID.
 */
package com.dravodex.adianteapps.lib.youtube.view;

import android.content.Context;
import android.view.View;

import com.dravodex.adianteapps.lib.core.model.YoutubeVideo;
import com.dravodex.adianteapps.lib.core.view.list.BaseListView;

import java.util.ArrayList;
import java.util.List;

public class YoutubeVideoListView extends BaseListView {
    
    public static final String YoutubeVideoListView_THEME_TABLE = "table1";
    private List<YoutubeVideo> youtubeVideoList = null;
    private boolean thereAreMore = true;
    
    private YoutubeVideoListViewListener youtubeVideoListViewListener;
    
    public interface YoutubeVideoListViewListener {
        void onYoutubeVideoClicked (String youtubeId);
        void onMoreVideosRequested (int itemsAlreadyLoaded);
    }
    
    public YoutubeVideoListView (Context context, YoutubeVideoListViewListener _youtubeVideoListViewListener) { 
        super (context, YoutubeVideoListView_THEME_TABLE);
        // The listener is used without null checks in paging and clicks, so it is required here.
        if (null == _youtubeVideoListViewListener)
            throw new RuntimeException ("_youtubeVideoListViewListener CANNOT be null");
        youtubeVideoList = new ArrayList<YoutubeVideo> ();
        this.youtubeVideoListViewListener = _youtubeVideoListViewListener;
        configureListView ();
    }

    public void addMoreVideos (List<YoutubeVideo> _videoList, boolean _thereAreMore) {
        // The flag is stored before the empty check, so an empty last page still ends paging.
        this.thereAreMore = _thereAreMore;
        
        if (null == _videoList || 0 == _videoList.size ())
            return;
        
        youtubeVideoList.addAll (_videoList);
        notifyDataSetChanged ();
    }
    
    /*********************
     *****  OVERRIDES *****
     *********************/

    @Override
    protected int getItemCount () {
        return youtubeVideoList.size ();
    }
    
    @Override
    protected Object getItem (int position) {
        return youtubeVideoList.get (position);
    }
    
    @Override
    protected long getItemId (int position) {
        return 0;
    }
    
    @Override
    protected View getItemViewInstance () {
        return new YoutubeVideoListItemView (getContext (), YoutubeVideoListView_THEME_TABLE);
    }
    
    @Override
    protected void fillItem (View itemInstance, int position) {
        ((YoutubeVideoListItemView)itemInstance).fillItem (youtubeVideoList.get (position));
    }
    
    @Override
    protected boolean onScrollForMoreItems () {
        // With nothing loaded yet it returns true without asking the listener.
        if (null == youtubeVideoList || 0 == youtubeVideoList.size ())
            return true;
        
        if (!thereAreMore)
            return false;
        
        // Passes the count as the offset: with 20 videos loaded, the listener is asked for the
        // items after those 20.
        youtubeVideoListViewListener.onMoreVideosRequested (youtubeVideoList.size ());
        return true;
    }
    
    @Override
    protected void onItemClicked (int position, View itemView) {
        youtubeVideoListViewListener.onYoutubeVideoClicked (youtubeVideoList.get (position).getYoutubeId ());
    }
}
