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
		// STANDALONE is set before LaunchAppActivity's cached-path launch, which reads it.
		Configuration.setClientType("STANDALONE");
		// super may have already launched the root module and finished. The app code is still
		// set after that.
		super.onPreCreateActivity(savedInstanceState);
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
