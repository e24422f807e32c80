/*
 * Shows a pushed message in a dialog-like screen beneath the app's title and launcher icon. The
 * static start method passes the message as an intent extra. onCreate finishes at once when that
 * extra is missing; otherwise it reads the title and icon from Configuration and builds the
 * layout. The screen closes on its OK button and also whenever it is paused.
 */
package com.dravodex.adianteapps.lib.core.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.drawable.DrawableUtils;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.theme.StyleSheet;

/*
 * Activity para lanzar un mensaje por notificacion.
 */
public class ShowNotificationActivity extends Activity {

	/**
	 * These are filled in onCreate before buildUi reads them. The empty-string defaults remain
	 * only if an exception interrupts that sequence.
	 */
	Drawable appIcon = null;
	String appTitle = "";
	String message = "";

	/**
	 * Lanza el mensaje
	 */
	public static void start(Context context, String message) {
		Bundle bundle = new Bundle();
		bundle.putString("message", message);
		Intent intent = new Intent(context, ShowNotificationActivity.class);
		intent.putExtras(bundle);
		// Outside an activity (a service or a receiver) the activity needs a task of its own
		if (!(context instanceof Activity)) {
			// Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK
			// throws, so the flag is added for services and receivers.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// ActivityNotFoundException is raised when the activity is not declared in the
			// manifest. It is logged, and the caller carries on.
			Log.e("AdianteApps", "Activity " + ShowNotificationActivity.class.getName() + " could NOT be started. Perhaps is not defined in AndroidManifest.xml", e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The context is set first because the Configuration lookups below for the title and icon
		// come after it.
		Configuration.setContext(getApplicationContext());
		try {
			// Get input paramaters
			if ((getIntent() == null) || (getIntent().getExtras() == null) || (getIntent().getExtras().getString("message") == null)) {
				// A missing intent, missing extras or a null message closes the activity before
				// any layout is set.
				finish();
				return;
			}
			message = getIntent().getExtras().getString("message");
			// Extract info from Configuration
			appTitle = Configuration.getApplicationTitle();
			// The icon is looked up by the resource name ic_launcher.
			appIcon = Configuration.getDrawable("ic_launcher");
			// Build UI
			buildUi();
		} catch (Throwable e) {
			// Catching Throwable also covers failures inside buildUi. The user then sees the
			// generic error layout instead of a crash.
			Log.e("AdianteApps", "Error creating module activity", e);
			setContentView(R.layout.error_generic);
		}
	}

	// **************************************************************************************************
	// BUILD UI
	// **************************************************************************************************
	public void buildUi() {
		setContentView(R.layout.show_notification);

		LinearLayout mainContainer = (LinearLayout) findViewById(R.id.show_notification_main_container);
		// Alpha 200 of 255 is about 78% opaque black, which dims whatever lies behind the message
		// box.
		mainContainer.setBackgroundColor(Color.argb(200, 0, 0, 0));

		LinearLayout messageContainer = (LinearLayout) findViewById(R.id.show_notification_message_container);
		// Opaque white rounded box; the title is dark gray 40 and the message a lighter gray 80.
		Drawable messageContainerDrawable = StyleSheet.roundedCornersDrawable(Color.argb(255, 255, 255, 255), 10);
		DrawableUtils.setViewBackgroundDrawable(messageContainer, messageContainerDrawable);

		ImageView iconImageView = (ImageView) findViewById(R.id.show_notification_icon_image);
		iconImageView.setImageDrawable(appIcon);

		TextView appTitleTextView = (TextView) findViewById(R.id.show_notification_app_title);
		appTitleTextView.setTextColor(Color.argb(255, 40, 40, 40));
		appTitleTextView.setText(appTitle);

		TextView messageTextView = (TextView) findViewById(R.id.show_notification_message);
		messageTextView.setTextColor(Color.argb(255, 80, 80, 80));
		messageTextView.setText(message);

		Button button = (Button) findViewById(R.id.show_notification_ok_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		StyleSheet.configureRoundedCornersButton(button, Color.parseColor("#FF888888"), Color.BLACK);
		button.setTextColor(Color.WHITE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause dismisses the message as soon as it loses the foreground, for example
		// on pressing home, so it does not reappear when the user returns.
		finish();
	}
}
