/*
 * Shows one row of the song list. It inflates the song_list_item layout into the base item's main
 * container, themes the title from the table theme path, and displays a song's title when fillItem
 * is called. buildUi runs in the constructor and assigns titleView, so fillItem works only on a
 * fully built view.
 */
package com.dravodex.adianteapps.lib.songs.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.view.list.BaseListItemView;
import com.dravodex.adianteapps.lib.songs.model.Song;

public class SongListItemView extends BaseListItemView {

	private TextView titleView;

	public SongListItemView(Context context, String _tableThemePath) {
		super(context, _tableThemePath);

		hideCustomDisclosureIndicator();
		
		this.setMainContainerPadding(10);
		
		buildUi();
	}

	public void buildUi() {
		// The inflated layout must contain a TextView with id song_list_item_title, or titleView
		// stays null and fillItem fails.
		LinearLayout contentContainer = (LinearLayout)View.inflate(getContext(), R.layout.song_list_item, null);
		contentContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));		
		baseListItemMainContainer.addView(contentContainer);
		
		titleView = (TextView)contentContainer.findViewById(R.id.song_list_item_title);
		
	    applyTheme();
	}
	
	protected void applyTheme() {
		applyListItemTheme();
		// Looks up ".cell.colorset.title" under the table theme path, with Color.BLACK and
		// Color.WHITE as the values used when the theme has none.
		DynamicTheme.configureTextView(titleView, tableThemePath, ".cell.colorset.title", Color.BLACK, Color.WHITE);
	}
	
	public void fillItem(final Song _song) {
		titleView.setText(_song.getTitle());
	}

}
