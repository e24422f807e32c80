package com.dravodex.adianteapps.lib.core.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.Configuration;

/**
 * Base of all activities: wraps creation in pre/create/post hooks and sends any failure to the
 * error screen.
 */
public abstract class CoreActivity extends FragmentActivity {

	public static void start(Activity originActivity, Class<? extends CoreActivity> destinationActivityClass, Bundle parameters)
	{
		Intent intent = new Intent(originActivity, destinationActivityClass);
		// Empty parameters are not attached as extras at all.
		if (parameters != null && !parameters.equals(Bundle.EMPTY))
			intent.putExtras(parameters);
		try
		{
			originActivity.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Log.e("AdianteApps", "Activity " + destinationActivityClass.getName() + " could NOT be started. Perhaps is not defined in AndroidManifest.xml", e);
			ErrorCoreActivity.start(originActivity, e);
		}
		// This runs even when the start failed and the error screen was opened.
		originActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Any exception from a hook, including missing mandatory extras, ends in ErrorCoreActivity
		// instead of a crash.
		try
		{
			// Refresh the application context
			Configuration.setContext(getApplicationContext());
			// Activity configurations
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Lifecycle hooks
			onPreCreateActivity(savedInstanceState);
			onCreateActivity(savedInstanceState);
			onPostCreateActivity(savedInstanceState);
		}
		catch (Throwable e)
		{
			Log.e("AdianteApps", "Error creating activity", e);
			ErrorCoreActivity.start(this, e);
			finishWithoutTransition();
		}
	}

	/**
	 * Finishes the activity with the slide-out transition.
	 * Children overriding it must call super.finish()
	 */
	@Override
	public void finish()
	{
		super.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	/**
	 * Finishes the activity without the overridden transition
	 */
	public void finishWithoutTransition()
	{
		// This skips this class's finish override, so no slide transition is set.
		super.finish();
	}

	/**
	 * A simple method to close the virtual keyboard (in case is opened)
	 */
	public void dismissKeyboard()
	{
		View view = this.getCurrentFocus();
		if (view != null)
		{
			InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	protected void onPreCreateActivity(Bundle savedInstanceState)
	{
		// Initializations to perform before creating the activity
		// This method is designed to be overriden by children when needed
	}

	protected abstract void onCreateActivity(Bundle savedInstanceState);

	protected void onPostCreateActivity(Bundle savedInstanceState)
	{
		// Initializations to perform after creating the activity
		// This method is designed to be overriden by children when needed
	}

}
