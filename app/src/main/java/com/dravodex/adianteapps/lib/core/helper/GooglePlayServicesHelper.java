package com.dravodex.adianteapps.lib.core.helper;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.dravodex.adianteapps.lib.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GooglePlayServicesHelper {

	/**
	 * Check that Google Play services is available
	 */
	public static boolean isGooglePlayServicesAvailable() {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(Configuration.getContext()) == ConnectionResult.SUCCESS;
	}
	
	/**
	 * Check that Google Play services is available, and also that Maps v2 is
	 */
	public static boolean isMapsV2Available() {
		// Check that Google Play services is available
		if (! isGooglePlayServicesAvailable()) {
			Log.e(Configuration.TAG, "GooglePlayServices NOT available");

			// Analytics
			GoogleAnalyticsHelper.trackException(GoogleAnalyticsHelper.getDraftsGoogleAnalyticsAccountId(), "GooglePlayServices NOT available", new Exception(), false);
			GoogleAnalyticsHelper.trackException(GoogleAnalyticsHelper.getGoogleAnalyticsAccountId(), "GooglePlayServices NOT available", new Exception(), false);

			return false;
		}
		
		// Check Maps v2 exception (OpenGl not having needed capabilities)
		final int openGLVersion = getOpenGLVersionFromPackageManager(Configuration.getContext());
		// Maps v2 needs OpenGL ES 2 or higher.
		if (openGLVersion < 2) {
			Log.e(Configuration.TAG, "OpenGL version: " + openGLVersion);

			// Analytics
			GoogleAnalyticsHelper.trackException(GoogleAnalyticsHelper.getDraftsGoogleAnalyticsAccountId(), "OpenGL version: " + openGLVersion, new Exception(), false);
			GoogleAnalyticsHelper.trackException(GoogleAnalyticsHelper.getGoogleAnalyticsAccountId(), "OpenGL version: " + openGLVersion, new Exception(), false);

            return false;
        }

        return true;
    }
	
	public static void showNoMapsV2LongToastMessage(final Context context) {
		// The long toast is shown twice to keep the message on screen longer.
		for (int i = 0; i < 2; i++) {
			Toast.makeText(context, R.string.maps_v2_not_available, Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Returns 1 whenever the version cannot be determined.
     */
    private static int getOpenGLVersionFromPackageManager(final Context context) {
		final PackageManager pm = context.getPackageManager();
		if (pm == null) {
			return 1;
		}

		final FeatureInfo[] infos = pm.getSystemAvailableFeatures();
		if ((infos == null) ||
			(infos.length <= 0)) {
			return 1;
		}

		for (final FeatureInfo info : infos) {
			// only looking for the unnamed OpenGL feature
			if (info.name == null) {
				if (info.reqGlEsVersion != 0x0) {
					return getOpenGLMajorVersion(info.reqGlEsVersion);
				}

				return 1;
			}
		}

		return 1;
	}

	/**
	 * Strips lower 16-bit and then returns the major version
	 * @param glEsVersion OpenGL version number
	 * @return OpenGL major version
	 */
	private static int getOpenGLMajorVersion(final int glEsVersion) {
		// For example, 0x00020000 gives major version 2.
		final int kClearMinorWord = 0xFFFF0000;
		final int kMajorVersionBitShift = 16;
		long major =
				(glEsVersion & kClearMinorWord) >>  kMajorVersionBitShift;
		return (int) major;
	}

}
