/*
 * Extends the module activity with root-module behaviour, which applies when the module id equals
 * the app's root module id. For the root module, the back button is hidden, the privacy-policy
 * link and watermark may appear, custom exit transitions apply, and a finished app update shows a
 * dialog that relaunches the app. Every module opened through this class also logs a page view to
 * two analytics ids once created.
 */
package com.dravodex.adianteapps.lib.core.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.GoogleAnalyticsHelper;

public class AppModuleStartBaseActivity extends AppModuleBaseActivity {
	
	public static void startAsRootModule(Activity originActivity, Class<? extends AppModuleStartBaseActivity> destinationActivityClass, int appCode, int rootAppModuleId, Bundle parameters)
	{
		AppModuleBaseActivity.start(originActivity, destinationActivityClass, appCode, rootAppModuleId, parameters);
		// Runs after start, so this transition replaces the slide set inside CoreActivity.start.
		if (Configuration.isDraftsOrDraftsPremium())
			originActivity.overridePendingTransition(R.anim.scale_up_from_center, android.R.anim.fade_out);
	}

	@Override
	protected void onPreCreateActivity(Bundle savedInstanceState)
	{
		super.onPreCreateActivity(savedInstanceState);
		// Called after super, because isRootModuleActivity throws until appDescription and
		// appModuleId are loaded.
		if (isRootModuleActivity())
		{
			// No back button on the root module
			initiallyShowBackButton = false;
			if (Configuration.isStandalone())
				showPrivacyPolicyView = true;
			// The watermark needs both a client type other than ADIANTE_DRAFTS_PREMIUM and
			// branding enabled in the app UI. The else branch resets it explicitly.
			if (!"ADIANTE_DRAFTS_PREMIUM".equals(Configuration.getClientType()) && appDescription.getUi().getShowAdianteappsBranding())
				initiallyShowWatermark = true;
			else
				initiallyShowWatermark = false;
		}
	}
	
	@Override
	protected void onPostCreateActivity(Bundle savedInstanceState)
	{
		super.onPostCreateActivity(savedInstanceState);

		// Google analytics
		String screenId = appModule.getTitle();
		// For a module titled News with id 12 the screen id is "News (12)". Drafts builds prefix
		// the app code, giving "7-News (12)" for app 7.
		screenId += " (" + appModuleId + ")";

		if (Configuration.isDraftsOrDraftsPremium())
		{
			GoogleAnalyticsHelper.trackPageView(GoogleAnalyticsHelper.getDraftsGoogleAnalyticsAccountId(), appCode+"-"+screenId);
			// Also track the page view on the user's own tracking id
			GoogleAnalyticsHelper.trackPageView(appDescription.getUserGoogleAnalyticsTrackingId(), screenId);
		}
		else
		{ 
			// Track to the app account
			GoogleAnalyticsHelper.trackPageView(GoogleAnalyticsHelper.getGoogleAnalyticsAccountId(), screenId);
			// Also track to the user's tracking id
			GoogleAnalyticsHelper.trackPageView(appDescription.getUserGoogleAnalyticsTrackingId(), screenId);
		}
	}

	@Override
	public void finish()
	{
		super.finish();
		// super.finish already set the slide-out transition; this call replaces it for the root
		// module only.
		if (isRootModuleActivity())
		{
			// The root module uses its own exit transition
			if (!Configuration.isDraftsOrDraftsPremium())
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			else
				overridePendingTransition(android.R.anim.fade_in, R.anim.scale_down_to_center);
		}
	}

	@Override
	protected void onAppDescriptionUpdateStarted()
	{
		if (isRootModuleActivity())
			Log.d("AdianteApps", "App update STARTED (" + appDescription.getTitle() + ")");
	}

	@Override
	protected void onAppDescriptionUpdateFinished()
	{
		// Non-root modules just close, leaving the root to react.
		if (!isRootModuleActivity())
		{
			finishWithoutTransition();
		}
		else
		{
			Log.d("AdianteApps", "App update FINISHED (" + appDescription.getTitle() + ")");
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(getString(R.string.module_base_app_updated_title));
			alertDialog.setMessage(getString(R.string.module_base_app_updated_restart_message));
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			// The restart runs on any dismissal, including the OK button, so the app is relaunched
			// once the dialog goes away.
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					LaunchAppActivity.start(AppModuleStartBaseActivity.this, appCode);
					finishWithoutTransition();
				}
			});
			alertDialog.show();
		}
	}

	@Override
	protected void onAppDescriptionUpdateError()
	{
		if (isRootModuleActivity())
			Log.d("AdianteApps", "App update ERROR (" + appDescription.getTitle() + ")");
	}

	protected boolean isRootModuleActivity()
	{
		// A zero module id counts as not yet loaded, so calling this before onPreCreateActivity
		// finishes throws.
		if (appDescription==null || appModuleId==0)
			throw new RuntimeException("isRootModuleActivity should only be used after activity has been initialized");
		return appDescription.getRootModule().getId()==appModuleId;
	}

}
