/*
 * Turns an app code into a running app. It reads the code from the intent extras, keeping 1 if
 * none is given, and looks up a stored AppDescription. When one is stored, it requests a
 * background update, launches the root module and finishes inside onPreCreateActivity, and the
 * later hooks see the non-null field and do nothing. Otherwise it shows a loading panel, registers
 * a storage-manager listener and requests an update. The finished event launches the root module,
 * and the error event swaps in an error panel whose retry button requests the update again. The
 * listener is removed in onDestroy.
 */
package com.dravodex.adianteapps.lib.core.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.drawable.DrawableUtils;
import com.dravodex.adianteapps.lib.core.helper.ActivityLauncherHelper;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.GoogleAnalyticsHelper;
import com.dravodex.adianteapps.lib.core.model.AppDescription;
import com.dravodex.adianteapps.lib.core.network.SendNotificationsAndroidDeviceInfoService;
import com.dravodex.adianteapps.lib.core.storagemanager.AppDescriptionStorageManager;
import com.dravodex.adianteapps.lib.core.theme.StyleSheet;

/**
 * Dedicated activity used just to launch an specific app.
 */
public class LaunchAppActivity extends CoreActivity {

	// Input parameters
	private int appCode = 1;

	// App data
	private AppDescription appDescription = null;

	// Ui
	private RelativeLayout messageContainer = null;
	/**
	 * These views stay null until buildUi runs, which happens only when no stored description
	 * exists. startUpdateApp and showErrorMessage check for that null.
	 */
	private LinearLayout containerLoading = null;
	private LinearLayout containerError = null;
	private Button retryButton = null;

	// Listeners
	private AppDescriptionStorageManager.AppDescriptionStorageManagerListener appDescriptionStorageManagerListener;

	/**
	 * Launches this activity
	 */
	public static void start(Activity context, int appCode) {
		Bundle bundle = new Bundle();
		bundle.putInt("app_code", appCode);
		CoreActivity.start(context, LaunchAppActivity.class, bundle);
		context.overridePendingTransition(R.anim.scale_up_from_center, android.R.anim.fade_out);
	}

	protected int getAppCode() {
		return appCode;
	}

	// **************************************************************************************************
	// ACTIVITY LIFECYCLE
	// **************************************************************************************************
	@Override
	protected void onPreCreateActivity(Bundle savedInstanceState) {
		super.onPreCreateActivity(savedInstanceState);
		updateAppCodeFromInputParams();
		// Only this assignment sets the field. The listener's onUpdateFinished uses a local
		// variable of the same name, so the field is non-null only on the stored-description path.
		appDescription = AppDescriptionStorageManager.getInstance().get(getAppCode());
		if (appDescription != null) {
			AppDescriptionStorageManager.getInstance().startUpdateApp(getAppCode()); // Update in silent mode
			// This launch happens before any layout is set, so the app opens without the loading
			// screen being shown.
			launchRootModuleAndFinish(appDescription);
			return;
		}
	}

	@Override
	protected void onCreateActivity(Bundle savedInstanceState) {
		// The stored-description path has already launched and finished, so no UI is built.
		if (appDescription != null) {
			return;
		}
		buildUi();
	}

	@Override
	protected void onPostCreateActivity(Bundle savedInstanceState) {
		super.onPostCreateActivity(savedInstanceState);
		if (appDescription != null) {
			return;
		}
		// The listener is registered before the update is requested, so it is in place for any
		// finished or error event that the request triggers.
		registerAppDescriptionStorageManagerListener();
		startUpdateApp();
    }

	@Override
	protected void onDestroy() {
		// The null check covers the stored-description path, where no listener was ever
		// registered.
		unregisterAppDescriptionStorageManagerListener();
		super.onDestroy();
	}

	// **************************************************************************************************
	// INPUT PARAMETERS
	// **************************************************************************************************
	private void updateAppCodeFromInputParams() {
		if (getIntent() != null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null && extras.containsKey("app_code")) {
				appCode = extras.getInt("app_code");
			}
		}
	}

	// **************************************************************************************************
	// BUSINESS LOGIC
	// **************************************************************************************************
	private void launchRootModuleAndFinish(AppDescription appDescription) {
		// Only ActivityLauncherHelperException from launchModule is caught. In that case an error
		// screen opens, and this activity still finishes.
		try {
			// If is STANDALONE mode, configure push notifications
	        if ("STANDALONE".equals(Configuration.getClientType())) {
	        	// The result receiver's Handler binds to the calling thread's Looper, so
	        	// onReceiveResult runs on that thread. Any result code other than 1 is logged as a
	        	// registration error.
	        	SendNotificationsAndroidDeviceInfoService.start(appDescription.getAndroidSenderId(), appDescription.getAppCode(), new ResultReceiver(new Handler()) {
		            @Override
		            protected void onReceiveResult(int resultCode, Bundle resultData) {
		                if (resultCode != 1) {
		                    Log.e("AdianteApps", "Push notifications: Error registering push notifications");
		                    return;
		                }
		            }
		        });
				// If is STANDALONE mode, set the analytics code extracted from the server
				GoogleAnalyticsHelper.setGoogleAnalyticsAccountId(appDescription.getGoogleAnalyticsTrackingId());
	        }
			// Push and analytics setup come first, and only in STANDALONE mode. The root module is
			// then launched for this activity's app code.
			ActivityLauncherHelper.launchModule(this, getAppCode(), appDescription.getRootModule().getId(), true);
	        finishWithoutTransition();
		} catch (ActivityLauncherHelper.ActivityLauncherHelperException e) {
			Log.e("AdianteApps", "Could not launch app: "+appDescription.getTitle(), e);
			ErrorCoreActivity.start(this, e);
			finishWithoutTransition();
		}
	}

	// **************************************************************************************************
	// BUILD UI
	// **************************************************************************************************
	private void buildUi() {
		setContentView(R.layout.launch_app_activity);
		messageContainer = (RelativeLayout) findViewById(R.id.launch_app_message_container);
		// Alpha 153 of 255 gives black at 60% opacity behind the loading and error messages.
		DrawableUtils.setViewBackgroundDrawable(messageContainer, StyleSheet.roundedCornersDrawable(Color.argb(153,0,0,0), 6));
		containerLoading = (LinearLayout) messageContainer.findViewById(R.id.launch_app_container_loading);
		((TextView) messageContainer.findViewById(R.id.launch_app_loading_text)).setTextColor(Color.WHITE);
		containerError = (LinearLayout) messageContainer.findViewById(R.id.launch_app_container_error);
		((TextView) messageContainer.findViewById(R.id.launch_app_error_text)).setTextColor(Color.WHITE);
		retryButton = (Button) findViewById(R.id.launch_app_retry_button);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startUpdateApp();
			}
		});
		StyleSheet.configureRoundedCornersButton(retryButton, Color.parseColor("#FF888888"), Color.BLACK);
		retryButton.setTextColor(Color.WHITE);
	}

	/**
	 * The panel is reset to loading before each request, including retries. If buildUi has not
	 * run, it returns without requesting anything.
	 */
	private void startUpdateApp() {
		if (containerLoading == null || containerError == null) {
			return;
		}
		containerLoading.setVisibility(View.VISIBLE);
		containerError.setVisibility(View.GONE);
		AppDescriptionStorageManager.getInstance().startUpdateApp(getAppCode());
	}

	/**
	 * This swaps the panels so only the error text and the retry button show.
	 */
	private void showErrorMessage() {
		if (containerLoading == null || containerError == null) {
			return;
		}
		containerLoading.setVisibility(View.GONE);
		containerError.setVisibility(View.VISIBLE);
	}

	// ************************************************************************************************************
	// STORAGEMANAGER LISTENERS
	// ************************************************************************************************************
	private void registerAppDescriptionStorageManagerListener() {
		// Each callback carries an app code, and only events matching this activity's code are
		// acted on.
		appDescriptionStorageManagerListener = new AppDescriptionStorageManager.AppDescriptionStorageManagerListener() {
			@Override
			public void onUpdateStarted(int appCode) {
				if (appCode == getAppCode()) {
				}
			}
			@Override
			public void onUpdateFinished(int appCode) {
				// The description is read again from storage after the update finishes and then
				// passed on to launch the root module.
				if (appCode == getAppCode()) {
					AppDescription appDescription = AppDescriptionStorageManager.getInstance().get(getAppCode());
					launchRootModuleAndFinish(appDescription);
				}
			}
			@Override
			public void onUpdateError(int appCode) {
				// The error panel stays until the retry button calls startUpdateApp, which
				// switches back to loading.
				if (appCode == getAppCode()) {
					showErrorMessage();
				}
			}
		};
		AppDescriptionStorageManager.getInstance().registerListener(appDescriptionStorageManagerListener);
	}

	private void unregisterAppDescriptionStorageManagerListener() {
		if (appDescriptionStorageManagerListener != null) {
			AppDescriptionStorageManager.getInstance().unregisterListener(appDescriptionStorageManagerListener);
		}
	}

}
