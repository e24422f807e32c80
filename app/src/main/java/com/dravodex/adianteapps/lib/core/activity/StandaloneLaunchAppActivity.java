package com.dravodex.adianteapps.lib.core.activity;

import android.os.Bundle;

import com.dravodex.adianteapps.lib.core.helper.Configuration;

/**
 * Activity that is used to launch an app in STANDALONE mode
 */
public abstract class StandaloneLaunchAppActivity extends LaunchAppActivity {

	// **************************************************************************************************
	// ACTIVITY LIFECYCLE
	// **************************************************************************************************
	@Override
	protected void onPreCreateActivity(Bundle savedInstanceState) {
		// super may have already launched the root module and finished. The client type and app
		// code are still set after that.
		super.onPreCreateActivity(savedInstanceState);
		// This sets STANDALONE after LaunchAppActivity's cached-path launch check has already run.
		Configuration.setClientType("STANDALONE");
		Configuration.setStandaloneAppCode(getAppCode());
		showNotificationMessageIfRequired();
	}

	// **************************************************************************************************
	// BUSINESS LOGIC
	// **************************************************************************************************
	private void showNotificationMessageIfRequired() {
		// The message is shown only if a "message" extra is present. A null value under that key
		// still reaches start, and ShowNotificationActivity then closes itself.
		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("message")) {
			// Show received notification message
			showNotificationMessage(getIntent().getExtras().getString("message"));
		}
	}

	// **************************************************************************************************
	// ACTIVITIES
	// **************************************************************************************************
	private void showNotificationMessage(String message) {
		ShowNotificationActivity.start(this, message);
	}

}
