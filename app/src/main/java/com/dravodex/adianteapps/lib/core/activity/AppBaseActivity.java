/*
 * Binds an activity to one app description, identified by an int app code passed in the launch
 * extras. The code and its description are loaded in onPreCreateActivity and published to
 * DynamicTheme, and published again on each resume. Once creation completes, a listener forwards
 * storage-manager update events for this app code only to the update hooks. The listener is
 * removed in onDestroy.
 */
package com.dravodex.adianteapps.lib.core.activity;

import android.app.Activity;
import android.os.Bundle;

import com.dravodex.adianteapps.lib.core.model.AppDescription;
import com.dravodex.adianteapps.lib.core.storagemanager.AppDescriptionStorageManager;
import com.dravodex.adianteapps.lib.core.storagemanager.AppDescriptionStorageManager.AppDescriptionStorageManagerListener;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;

public abstract class AppBaseActivity extends ActionBarCoreActivity {

	public static void start(Activity originActivity, Class<? extends AppBaseActivity> destinationActivityClass, int appCode, Bundle parameters)
	{
		// A fresh Bundle replaces null or the shared empty instance, so putInt has a writable
		// target.
		if (parameters==null || Bundle.EMPTY.equals(parameters))
			parameters = new Bundle();
		parameters.putInt("app_code", appCode);
		ActionBarCoreActivity.start(originActivity, destinationActivityClass, parameters);
	}

	// State
	protected int appCode = 0;
	protected AppDescription appDescription = null;
	private AppDescriptionStorageManagerListener appDescriptionStorageManagerListener;

	@Override
	protected void onPreCreateActivity(Bundle savedInstanceState)
	{
		super.onPreCreateActivity(savedInstanceState);
		loadInputParams();
		DynamicTheme.setCurrentAppDescription(appDescription);
	}

	@Override
	protected void onPostCreateActivity(Bundle savedInstanceState)
	{
		super.onPostCreateActivity(savedInstanceState);
		// Registered only after creation succeeds. If an earlier hook throws, the field stays null
		// and the guard in the unregister step skips removal.
		registerAppDescriptionStorageManagerListener();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Re-published on resume because DynamicTheme holds one current description, which another
		// AppBaseActivity with a different app code sets in its own onPreCreateActivity.
		DynamicTheme.setCurrentAppDescription(appDescription);
	}

	@Override
	protected void onDestroy()
	{
		unregisterAppDescriptionStorageManagerListener();
		super.onDestroy();
	}

	private void loadInputParams()
	{
		// Get params from intent
		Bundle bundle = getIntent().getExtras();

		// Thrown exceptions are caught by CoreActivity.onCreate, which opens ErrorCoreActivity and
		// finishes this activity.
		if (bundle==null || !bundle.containsKey("app_code"))
			throw new RuntimeException("app_code is MANDATORY");
		appCode = bundle.getInt("app_code");

		// Get appDescription from appDescriptionStorageManager
		appDescription = AppDescriptionStorageManager.getInstance().get(appCode);
		if (appDescription==null)
			throw new RuntimeException("appDescription should be stored at this point!");
	}

	private void registerAppDescriptionStorageManagerListener()
	{
		appDescriptionStorageManagerListener = new AppDescriptionStorageManagerListener() {
			@Override
			public void onUpdateStarted(int updatedAppCode)
			{
				// Events for other app codes are ignored, so several open apps do not react to
				// each other's updates.
				if (updatedAppCode!=appCode)
					return;
				onAppDescriptionUpdateStarted();
			}
			@Override
			public void onUpdateFinished(int updatedAppCode)
			{
				if (updatedAppCode!=appCode)
					return;
				onAppDescriptionUpdateFinished();
			}
			@Override
			public void onUpdateError(int updatedAppCode)
			{
				if (updatedAppCode!=appCode)
					return;
				onAppDescriptionUpdateError();
			}
		};
		AppDescriptionStorageManager.getInstance().registerListener(appDescriptionStorageManagerListener);
	}

	private void unregisterAppDescriptionStorageManagerListener()
	{
		if (appDescriptionStorageManagerListener!=null)
			AppDescriptionStorageManager.getInstance().unregisterListener(appDescriptionStorageManagerListener);
	}

	protected void onAppDescriptionUpdateStarted()
	{
		// This method is designed to be overriden by children when needed
	}

	protected abstract void onAppDescriptionUpdateFinished();

	protected void onAppDescriptionUpdateError()
	{
		// This method is designed to be overriden by children when needed
	}

}
