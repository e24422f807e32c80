/*
 * Routes navigation requests coming from module screens. URLs with the applink scheme are handled
 * inside the app, while other URLs and the phone, email, map and share requests leave through
 * Android intents. Internal links flow from launchExternalOrInternalUrl through
 * handleInternalLinkUrl and launchInternalLinkUrl to applink_navigate_to or applink_navigate_back.
 * navigate_to ends in launchModule, which reads the stored AppDescription for the app code and
 * picks the activity class through AppModuleStartActivityMapper. External launches catch their own
 * failures and show a toast when no app can handle the intent.
 */
package com.dravodex.adianteapps.lib.core.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.activity.AppModuleStartBaseActivity;
import com.dravodex.adianteapps.lib.core.activity.LaunchAppActivity;
import com.dravodex.adianteapps.lib.core.activity.mapper.AppModuleStartActivityMapper;
import com.dravodex.adianteapps.lib.core.model.AppDescription;
import com.dravodex.adianteapps.lib.core.storagemanager.AppDescriptionStorageManager;

import java.net.URI;

public class ActivityLauncherHelper {

	/**
	 * Compared with equals against URI.getScheme, which keeps the case as written, so only
	 * lowercase "applink" counts as internal.
	 */
	public static String INTERNAL_LINKS_PROTOCOL = "applink";
	
	/**
	 * A null or empty URL does nothing; an internal link that was handled stops here, and anything
	 * else is opened in another app.
	 */
	public static void launchExternalOrInternalUrl(Activity currentActivity, int appCode, int rootModuleId, String url) {
		if (StringHelper.isNullOrEmpty(url)) {
			return;
		}

		if (handleInternalLinkUrl(currentActivity, appCode, rootModuleId, url)) {
			return;
		}
		
		launchUrlOnExternalApp(currentActivity, url);
	}
	
	/**
	 * Returns true only when the URL uses the applink scheme and was dispatched. Any throwable is
	 * logged and yields false, including a URISyntaxException from a malformed URL or a failure
	 * during dispatch; launchExternalOrInternalUrl then tries the same URL externally.
	 */
	public static boolean handleInternalLinkUrl(Activity currentActivity, int appCode, int rootModuleId, String url) {
		try {
			// internal links: applink://navigate_to?module_id=8001
			URI uri = new URI(url);

			if (!INTERNAL_LINKS_PROTOCOL.equals(uri.getScheme())) {
				return false;
			}
			
			return launchInternalLinkUrl(currentActivity, appCode, rootModuleId, uri);
		} catch (Throwable t) {
			Log.e("AdianteApps", "Could not open url " + url, t);
		}
		return false;
	}
	
	public static boolean launchInternalLinkUrl(Activity currentActivity, int appCode, int rootModuleId, URI uri) {
		// internal links: applink://navigate_to?module_id=8001 or applink://navigate_back
		
		if ("navigate_to".equalsIgnoreCase(uri.getAuthority())) {
			applink_navigate_to(currentActivity, appCode, uri);
		} else if ("navigate_back".equalsIgnoreCase(uri.getAuthority())) {
			applink_navigate_back(currentActivity, appCode, rootModuleId);
		}
		
		return true;
	}
	
	public static void applink_navigate_to(Activity currentActivity, int appCode, URI uri) {
		// internal links: applink://navigate_to?module_id=8001
		Uri realUri = Uri.parse(uri.toString());
		String moduleIdAsString = realUri.getQueryParameter("module_id");
		if (StringHelper.isNullOrEmpty(moduleIdAsString)) {
			// Falls back to the upper-case parameter name when the lower-case one is absent or
			// empty.
			moduleIdAsString = realUri.getQueryParameter("MODULE_ID");
		}
		if (!StringHelper.isNullOrEmpty(moduleIdAsString)) {
			// A non-numeric id throws NumberFormatException here, outside the try; it reaches
			// handleInternalLinkUrl's catch and becomes false.
			int moduleId = Integer.parseInt(moduleIdAsString);
			try {
				// Launch failures are dropped here after launchModule has logged them, so the link
				// still counts as handled.
				launchModule(currentActivity, appCode, moduleId, false);
			} catch (Throwable t) {
				
			}
		}
	}
	
	/**
	 * Goes back by finishing the current activity, except when the rootModuleId passed in equals
	 * the app's root module id; in that case the screen stays open. A missing description only
	 * logs.
	 */
	public static void applink_navigate_back(Activity currentActivity, int appCode, int rootModuleId) {
		AppDescription appDescription = AppDescriptionStorageManager.getInstance().get(appCode);
		if (appDescription == null) {
			Log.e("AdianteApps", "ActivityLauncherHelper.launchModule: appDescription SHOULD exist at this point");
		} else {
			int newRootModuleId = appDescription.getRootModule().getId();
			if (newRootModuleId != rootModuleId) {
				currentActivity.finish();
			}
		}
	}
	
	public static void launchUrlOnExternalApp(Activity currentActivity, String url) {
		if (StringHelper.isNullOrEmpty(url)) {
			return;
		}

		try {
			// ACTION_VIEW lets the system pick a handler app from the URI scheme, for example a
			// browser for https.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse(url));
			currentActivity.startActivity(browserIntent);
			// Called right after startActivity so the custom animation applies to this transition.
			currentActivity.overridePendingTransition(R.anim.scale_up_from_center, android.R.anim.fade_out);
		} catch (ActivityNotFoundException anfe) {
			// ActivityNotFoundException means no installed app handles the intent; the user sees a
			// toast rather than nothing.
			Toast.makeText(currentActivity, R.string.no_suitable_app, Toast.LENGTH_LONG).show();
			Log.e("AdianteApps", "No app to open url " + url, anfe);
		} catch (Throwable t) {
			Log.e("AdianteApps", "Could not open url " + url, t);
		}
	}
	
	public static void showRouteOnExternalApp(Activity currentActivity, 
			double startLatitude, 
			double startLongitude, 
			double endLatitude, 
			double endLongitude 
		) 
	{
		String routeUrl = "https://maps.google.com/maps?";
		routeUrl += "saddr=" + startLatitude + "," + startLongitude;
		routeUrl += "&daddr=" + endLatitude + "," + endLongitude;
		launchUrlOnExternalApp(currentActivity, routeUrl);
	}
	
	public static void dialPhoneOnExternalApp(Activity currentActivity, String phoneNumber) {
		if (StringHelper.isNullOrEmpty(phoneNumber)) {
			return;
		}

		try {
			// ACTION_DIAL opens the dialer with the number filled in; the user still has to place
			// the call.
			Intent otherAppIntent = new Intent(Intent.ACTION_DIAL);
			otherAppIntent.setData(Uri.parse("tel:" + phoneNumber));
			currentActivity.startActivity(otherAppIntent);
			currentActivity.overridePendingTransition(R.anim.scale_up_from_center, android.R.anim.fade_out);
		} catch (ActivityNotFoundException anfe) {
			Toast.makeText(currentActivity, R.string.no_suitable_app, Toast.LENGTH_LONG).show();
			Log.e("AdianteApps", "No app to dial phone " + phoneNumber, anfe);
		} catch (Throwable t) {
			Log.e("AdianteApps", "Could not dial phone " + phoneNumber, t);
		}
	}
	
	public static void sendEmailOnExternalApp(Activity currentActivity, String[] emailDestinationAddresses, String subject, String text) {
		// Nothing happens without at least one recipient.
		if (emailDestinationAddresses == null || emailDestinationAddresses.length == 0) {
			return;
		}
		
		try {
			Intent otherAppIntent = new Intent(Intent.ACTION_SEND);
			otherAppIntent.setType("plain/text");
			otherAppIntent.putExtra(Intent.EXTRA_EMAIL, emailDestinationAddresses);
			// Subject and body extras are added only when non-empty.
			if (!StringHelper.isNullOrEmpty(subject)) {
				otherAppIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			}
			if (!StringHelper.isNullOrEmpty(text)) {
				otherAppIntent.putExtra(Intent.EXTRA_TEXT, text);
			}
			currentActivity.startActivity(otherAppIntent);
			currentActivity.overridePendingTransition(R.anim.scale_up_from_center, android.R.anim.fade_out);
		} catch (ActivityNotFoundException anfe) {
			Toast.makeText(currentActivity, R.string.no_suitable_app, Toast.LENGTH_LONG).show();
			Log.e("AdianteApps", "No app to send email", anfe);
		} catch (Throwable t) {
			Log.e("AdianteApps", "Could not send email", t);
		}
	}

	
	
	public static void shareText(final Activity currentActivity, final String shareText)  
	{
		try {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			// createChooser makes the system show an app picker titled with the share_using
			// string; any failure shows the cannot_share toast.
			currentActivity.startActivity(Intent.createChooser(sendIntent, Configuration.getString(R.string.share_using)));
		} catch (Throwable t) {
			Toast.makeText(currentActivity, R.string.cannot_share, Toast.LENGTH_SHORT).show();
		}
	}	
	
	public static void shareImage(final Activity currentActivity, final Uri imageUri)  
	{
		try {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("image/*");
			// The image travels as a URI in EXTRA_STREAM, not as bytes, and goes through the same
			// chooser and error toast as shareText.
			sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
			currentActivity.startActivity(Intent.createChooser(sendIntent, Configuration.getString(R.string.share_using)));
		} catch (Throwable t) {
			Toast.makeText(currentActivity, R.string.cannot_share, Toast.LENGTH_SHORT).show();
		}
	}	
	
	
	public static void launchApp(Activity currentActivity, int appCode) {
		LaunchAppActivity.start(currentActivity, appCode);
	}
	
	/**
	 * A missing AppDescription or an unmapped module type is logged and returns normally. Any
	 * other throwable is logged and rethrown, wrapped in ActivityLauncherHelperException.
	 * isRootModule selects startAsRootModule instead of start.
	 */
	public static void launchModule(Activity currentActivity, int appCode, int appModuleId, boolean isRootModule) throws ActivityLauncherHelperException {
		try {
			AppDescription appDescription = AppDescriptionStorageManager.getInstance().get(appCode);
			if (appDescription == null) {
				Log.e("AdianteApps", "ActivityLauncherHelper.launchModule: appDescription SHOULD exist at this point");
				return;
			}
			
			String moduleType = appDescription.getAppModule(appModuleId).getModuleType();
			Class<? extends AppModuleStartBaseActivity> clazz = AppModuleStartActivityMapper.getClassForModuleType(moduleType);
			
			if (clazz == null) {
				Log.e("AdianteApps", "ActivityLauncherHelper.launchModule: No activity for module type " + moduleType);
				return;
			}
			
			if (isRootModule) {
				AppModuleStartBaseActivity.startAsRootModule(currentActivity, clazz, appCode, appModuleId, null);
			} else {
				AppModuleStartBaseActivity.start(currentActivity, clazz, appCode, appModuleId, null);
			}
		} catch (Throwable t) {
			Log.e("AdianteApps", "Could NOT launch module [appCode: " + appCode + "; appModuleId: " + appModuleId + "]", t);
			throw new ActivityLauncherHelperException(t);
		}
	}
	
	/**
	 * Checked wrapper that carries the original failure as its cause, so callers of launchModule
	 * must handle it.
	 */
	public static class ActivityLauncherHelperException extends Exception {
		private static final long serialVersionUID = -3027524979756884077L;
		
		public ActivityLauncherHelperException() {
			super();
		}
		
		public ActivityLauncherHelperException(Throwable t) {
			super(t);
		}
	}

}
