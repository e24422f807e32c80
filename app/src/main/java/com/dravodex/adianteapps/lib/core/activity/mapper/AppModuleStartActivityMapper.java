/*
 * Maps a module-type string from an app description to the activity class that shows that module.
 * getClassForModuleType rejects empty input and asks the private lookup for a fully qualified
 * class name. It then loads that class by reflection and narrows it to AppModuleStartBaseActivity.
 * Every failure path logs and returns null instead of throwing, so callers such as
 * ActivityLauncherHelper.launchModule must treat null as "no screen for this module".
 */
package com.dravodex.adianteapps.lib.core.activity.mapper;

import android.util.Log;

import com.dravodex.adianteapps.lib.core.activity.AppModuleStartBaseActivity;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;

public class AppModuleStartActivityMapper {

	/**
	 * The result is null for null or empty input, for an unknown type, and when loading or
	 * narrowing the class fails.
	 */
	public static Class<? extends AppModuleStartBaseActivity> getClassForModuleType(String moduleType) {
		Class<? extends AppModuleStartBaseActivity> ret = null;
		try {
			if (StringHelper.isNullOrEmpty(moduleType)) {
				return ret;
			}
			
			String classNameAsString = getFQClassNameForModuleType(moduleType);
			if (StringHelper.isNullOrEmpty(classNameAsString)) {
				return ret;
			}
			
			Class<?> activityClass = Class.forName(classNameAsString);
			// asSubclass throws ClassCastException when the named class does not extend
			// AppModuleStartBaseActivity; the Throwable catch below logs it and leaves ret null.
			ret = activityClass.asSubclass(AppModuleStartBaseActivity.class);
		} catch (ClassNotFoundException cnfe) {
			Log.e("AdianteApps", "AppModuleStartActivityMapper: Could not find class for moduleType: " + moduleType, cnfe);
		} catch (Throwable t) {
			// Also covers errors raised while Class.forName initializes the class, such as
			// ExceptionInInitializerError.
			Log.e("AdianteApps", "AppModuleStartActivityMapper: Could not find class for moduleType: " + moduleType, t);
		}
		return ret;
	}
	
	/**
	 * Matches are exact and case-sensitive, and several types share one activity: REMOTE_WEB,
	 * REMOTE_WEB_ECOMMERCE and POLLS all give RemoteWebActivity, while the four LINK_ types and
	 * YOUTUBE_HANGOUT_ONAIR give LinkActivity. Input must be non-null because the last test calls
	 * startsWith on it; getClassForModuleType checks this first.
	 */
	private static String getFQClassNameForModuleType(String moduleType) {
		
		if ("MENU".equals(moduleType)) {
			return "com.dravodex.adianteapps.lib.menu.activity.MenuActivity";
		} else if ("YOUTUBE".equals(moduleType)) {
			return "com.dravodex.adianteapps.lib.youtube.activity.YoutubeActivity";
		} else if ("YOUTUBE_HANGOUT_ONAIR".equals(moduleType)) {
			return "com.dravodex.adianteapps.lib.link.activity.LinkActivity";
		} else if ("SIMPLE_LOCATION".equals(moduleType)) {
			return "com.dravodex.adianteapps.lib.locations.activity.SimpleLocationActivity";
		} else if ("LOCATIONS".equals(moduleType)) {
			return "com.dravodex.adianteapps.lib.locations.activity.LocationsActivity";
		} else if ("RSS".equals(moduleType)) {
			return "com.dravodex.adianteapps.lib.rss.activity.RssActivity";
		} else if ("EVENTS".equals(moduleType)) {
			return "com.dravodex.adianteapps.lib.events.activity.EventsActivity";
		} else if ("REMOTE_WEB".equals(moduleType)) {
			return "com.dravodex.adianteapps.lib.remote_web.activity.RemoteWebActivity";
		} else if ("REMOTE_WEB_ECOMMERCE".equals(moduleType)) {
			return "com.dravodex.adianteapps.lib.remote_web.activity.RemoteWebActivity";
		} else if ("POLLS".equals(moduleType)) {
			return "com.dravodex.adianteapps.lib.remote_web.activity.RemoteWebActivity";
		} else if ("LINK_PHONE".equals(moduleType)) {
			return "com.dravodex.adianteapps.lib.link.activity.LinkActivity";
		} else if ("LINK_EMAIL".equals(moduleType)) {
			return "com.dravodex.adianteapps.lib.link.activity.LinkActivity";
		} else if ("LINK_WEB".equals(moduleType)) {
			return "com.dravodex.adianteapps.lib.link.activity.LinkActivity";
		} else if ("LINK_MODULE".equals(moduleType)) {
			return "com.dravodex.adianteapps.lib.link.activity.LinkActivity";
		} else if ("SONGS".equals(moduleType)) {
			return "com.dravodex.adianteapps.lib.songs.activity.SongsActivity";
		} else if ("INSTAPIC".equals(moduleType)) {
			return "com.dravodex.adianteapps.lib.instapic.activity.InstapicActivity";
		} else if ("IMAGES".equals(moduleType)) {
			return "com.dravodex.adianteapps.lib.images.activity.ImagesActivity";
		} else if ("HTML".equals(moduleType)) {
			return "com.dravodex.adianteapps.lib.html.activity.HtmlActivity";
		} else if (moduleType.startsWith("FULL_HTML")) {
			return "com.dravodex.adianteapps.lib.html.activity.HtmlActivity";
		}
		
		// Unknown types yield null, which getClassForModuleType returns unchanged.
		return null;
	}
	
}
