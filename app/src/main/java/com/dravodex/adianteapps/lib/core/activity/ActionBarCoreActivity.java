/*
 * Gives an activity a layout with an action bar on top, a main content container and a black
 * full-screen container. Flags set in onPreCreateActivity decide, during buildUi, whether the bar
 * and its back button start visible. Subclasses change those flags after calling super, before
 * onCreateActivity runs.
 */
package com.dravodex.adianteapps.lib.core.activity;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.view.ActionBar;

public class ActionBarCoreActivity extends CoreActivity {

	// UI
	private RelativeLayout actionBarContainer = null;
	protected ActionBar actionBar = null;
	protected RelativeLayout actionBarCoreActivityMainContainer = null;
	protected RelativeLayout actionBarCoreActivityFullScreenContainer = null;

	// Initial UI state
	protected boolean initiallyShowActionBar = true;
	protected boolean initiallyShowBackButton = true;

	@Override
	protected void onPreCreateActivity(Bundle savedInstanceState)
	{
		super.onPreCreateActivity(savedInstanceState);
		// Reset to the defaults here so subclasses overriding this hook can flip them after super,
		// before buildUi reads them.
		initiallyShowActionBar = true;
		initiallyShowBackButton = true;
	}

	@Override
	protected void onCreateActivity(Bundle savedInstanceState)
	{
		buildUi();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Lets the bar recompute its height for the new orientation.
		actionBar.setOrientationBasedHeight();
	}

	private void buildUi()
	{
		this.setContentView(R.layout.action_bar_core_activity);

		// Outer container
		LinearLayout actionBarCoreActivityFullContainer = (LinearLayout)findViewById(R.id.action_bar_core_activity_full_container);
		actionBarCoreActivityFullContainer.setBackgroundColor(Color.WHITE);
		actionBarContainer = (RelativeLayout)actionBarCoreActivityFullContainer.findViewById(R.id.action_bar_core_activity_action_bar_container);

		// Action bar
		actionBar = new ActionBar(this);
		// The back button is always wired to finish. The flag only hides it afterwards, so the
		// listener is already in place if it is shown later.
		actionBar.showBackButton(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				ActionBarCoreActivity.this.finish();
			}
		});
		if (!initiallyShowBackButton)
			actionBar.hideBackButton();
		actionBarContainer.addView(actionBar);
		// Hiding collapses the whole container, not just the bar, so no empty strip remains.
		if (!initiallyShowActionBar)
			hideActionBar();

		// Subclasses add their content to this container.
		actionBarCoreActivityMainContainer = (RelativeLayout)actionBarCoreActivityFullContainer.findViewById(R.id.action_bar_core_activity_main_container);

		actionBarCoreActivityFullScreenContainer = (RelativeLayout)findViewById(R.id.action_bar_core_activity_fullscreen_container);
		actionBarCoreActivityFullScreenContainer.setBackgroundColor(Color.BLACK);
	}

	protected void hideActionBar()
	{
		actionBarContainer.setVisibility(View.GONE);
	}

	protected void showActionBar()
	{
		actionBarContainer.setVisibility(View.VISIBLE);
	}

}
