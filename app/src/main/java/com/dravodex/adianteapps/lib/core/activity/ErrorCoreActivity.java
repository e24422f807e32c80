/*
 * Reports an exception to two analytics accounts, then opens a screen showing a generic error
 * layout.
 */
package com.dravodex.adianteapps.lib.core.activity;

import android.app.Activity;
import android.os.Bundle;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.GoogleAnalyticsHelper;

public class ErrorCoreActivity extends CoreActivity {

	public static void start(Activity originActivity, Throwable e)
	{
		// A null throwable is still reported, with a freshly created Exception passed in its
		// place.
		if(e != null){
			GoogleAnalyticsHelper.trackException(GoogleAnalyticsHelper.getDraftsGoogleAnalyticsAccountId(),"Launching ErrorCoreActivity: " + e.toString(), e, true);
			GoogleAnalyticsHelper.trackException(GoogleAnalyticsHelper.getGoogleAnalyticsAccountId(),"Launching ErrorCoreActivity: " + e.toString(), e, true);
		}
		else{
			GoogleAnalyticsHelper.trackException(GoogleAnalyticsHelper.getDraftsGoogleAnalyticsAccountId(),"Launching ErrorCoreActivity with null exception", new Exception(), true);
			GoogleAnalyticsHelper.trackException(GoogleAnalyticsHelper.getGoogleAnalyticsAccountId(),"Launching ErrorCoreActivity with null exception", new Exception(), true);
		}
		// No extras are passed, so the screen shows only the static layout and no error details.
		CoreActivity.start(originActivity, ErrorCoreActivity.class, null);
	}

	@Override
	protected void onCreateActivity(Bundle savedInstanceState)
	{
		setContentView(R.layout.error_generic);
	}

}
