/*
 * Player toolbar that shows a play or pause button on the left and a now-playing message with a
 * title in the center. Only one of the two buttons sits in the left slot: pause mode shows the
 * play button and play mode shows the pause button. Buttons only forward clicks to the listener;
 * the toolbar does not switch itself, so the listener must call setPlayMode or setPauseMode once
 * playback really changes. It starts in pause mode with the title left as the layout sets it.
 */
package com.dravodex.adianteapps.lib.songs.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.view.CustomButton;
import com.dravodex.adianteapps.lib.core.view.GenericToolbar;

public class SongsToolbar extends GenericToolbar {

    public interface SongsToolbarListener {
        public void onPauseButtonClicked();
        public void onPlayButtonClicked();
    }

    /** The ui */
    private CustomButton playButton;
    private CustomButton pauseButton;

    private TextView nowPlayingView;
    private TextView titleView;

    /** The toolbar listener */
    private SongsToolbarListener songsToolbarListener;

    public SongsToolbar(Context _context, SongsToolbarListener _songsToolbarListener) {
        super(_context);
        
        // The listener is required because both button click handlers call it without a null
        // check.
        if (_songsToolbarListener == null) {
        	throw new RuntimeException("_songsToolbarListener CANNOT be null");
        }
        
        songsToolbarListener = _songsToolbarListener;

        buildUi();

        // Puts the play button in the left slot so the toolbar starts out showing play.
        setPauseMode();
    }
    
    private void buildUi() {
        playButton = new CustomButton(getContext());
        // Both buttons use the same theme keys and fallback colors and differ only in the icon
        // name, "play" or "pause".
        DynamicTheme.configureImageNavBarButton(playButton, "toolbar.button1", Color.TRANSPARENT, Color.WHITE, "toolbar.background", Color.BLACK, "play");
        playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				songsToolbarListener.onPlayButtonClicked();
			}
		});
        
        pauseButton = new CustomButton(getContext());
        DynamicTheme.configureImageNavBarButton(pauseButton, "toolbar.button1", Color.TRANSPARENT, Color.WHITE, "toolbar.background", Color.BLACK, "pause");
        pauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				songsToolbarListener.onPauseButtonClicked();
			}
		});
        
        // Contruir central container
        RelativeLayout centerContainer = (RelativeLayout)View.inflate(getContext(), R.layout.songs_toolbar_center, null);
        // The center layout fills all the space between the side buttons, and it must contain the
        // two TextView ids looked up below.
        centerContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        containerBetweenButtons.addView(centerContainer);
        
        nowPlayingView = (TextView)centerContainer.findViewById(R.id.songs_toolbar_center_now_playing_message);
        titleView = (TextView)centerContainer.findViewById(R.id.songs_toolbar_center_title);
        
        applyTheme();
    }

	private void applyTheme() {
		// Both text views share the toolbar ".text" style, with white as the fallback for both
		// colors.
		DynamicTheme.configureTextView(nowPlayingView, "toolbar", ".text", Color.WHITE, Color.WHITE);
		DynamicTheme.configureTextView(titleView, "toolbar", ".text", Color.WHITE, Color.WHITE);
	}
	
    /**
     * Set pause mode on toolbar 
     * This does NOT update the title view
     */
    public void setPauseMode() {
    	setPauseMode(null);
    }

    /**
     * Set pause mode on toolbar
     */
    public void setPauseMode(String title) {
        // The other button is removed before this one is added, so the left slot holds only the
        // button that matches the current state.
        removeLeftView(pauseButton);
        addLeftView(playButton);
        
        // A null title keeps the current text, which is how the no-argument setPauseMode leaves
        // the title as it is.
        if (title != null) {
            titleView.setText(title);
        }
    }
    
    /**
     * Set play mode on toolbar
     */
    public void setPlayMode(String title) {
        removeLeftView(playButton);
        addLeftView(pauseButton);

        // Unlike setPauseMode, this always sets the title text.
        titleView.setText(title);
    }

}
