/*
 * Holds one app-wide Context in a static singleton and uses it to answer resource, display, locale
 * and stored-setting queries through static methods. setContext must run first, because every
 * method that goes through getInstance throws a RuntimeException until a context is set. Screen
 * figures come from the context's DisplayMetrics and the default Display, and screenDpi is worked
 * out once and kept. Device id, client type, app code and free-form strings are committed
 * synchronously to one private SharedPreferences file and mirrored in static fields or a map, so
 * later reads skip the file. Analytics trackers are created once per account id and reused.
 */
package com.dravodex.adianteapps.lib.core.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Store configurable properties
 */
public class Configuration {

    /**
     * Values written under the "client_type" preference key; STANDALONE is also what getClientType
     * reports when nothing is stored.
     */
    public static final String CLIENT_TYPE_STANDALONE = "STANDALONE";
    public static final String CLIENT_TYPE_ADIANTE_DRAFTS = "ADIANTE_DRAFTS";
    public static final String CLIENT_TYPE_ADIANTE_DRAFTS_PREMIUM = "ADIANTE_DRAFTS_PREMIUM";

    /**
     * Length of larger screen portion (width or height)
     * for the screen size to be detected as HDPI
     */
    private static final int HDPI_PIXEL_SIZE_THRESHOLD = 600;

    /**
     * Created eagerly. Only its context field ever changes, so every caller shares this one
     * instance.
     */
    private static Configuration _instance = new Configuration();

    private Context context = null;
    /**
     * Zero means not yet computed. getScreenDpi fills it once and never recomputes it, even if
     * setContext later swaps the context.
     */
    private static int screenDpi = 0;

    /**
     * Keyed by analytics account id and filled lazily by getGoogleAnalyticsTracker.
     */
    private HashMap<String, Tracker> _trackers = new HashMap<>();
    private static String _deviceId = null;

    /**
     * Every preference read and write in this class, and getSharedPreferences(), uses this one
     * private file.
     */
    private final static String PREFERENCES_NAME = "AdianteAppsGlobalPreferences";

    public static final String TAG = "AdianteApps";

    private Configuration() {
        //NOP
    }

    /**
     * A null context means setContext was never called or was given null. Throwing here gives a
     * clear message instead of a NullPointerException deeper in the caller.
     */
    private static Configuration getInstance() {
        if (_instance.context == null) {
            Log.e(TAG, "Configuration._instance.context is null");
            throw new RuntimeException("It is required to call setContext prior to retrieving config items");
        }

        return _instance;
    }

    /**
     * Stores the reference as given. Passing null makes later getInstance calls throw again.
     */
    public static void setContext(final Context context) {
        _instance.context = context;
    }

    public static Context getContext() {
        return getInstance().context;
    }

    /**
     * Unlike the name-based overload, nothing is caught here, so an unknown id throws to the
     * caller.
     */
    public static String getString(final int resourceId) {
        return getInstance().context.getString(resourceId);
    }

    /**
     * getIdentifier returns 0 for an unknown name, and getString(0) then throws, so a missing
     * resource ends in the catch and yields "". A missing context is caught the same way, so
     * "no_such_name" or an unset context both give "".
     */
    public static String getString(final String resourceName) {
        try {
            final int id = getInstance().context.getResources()
                    .getIdentifier(resourceName, "string", getInstance().context.getPackageName());

            return getString(id);
        } catch (Throwable e) {
            Log.e(TAG, "Could not find string resource with name " + resourceName, e);
            return "";
        }
    }

    @SuppressLint("NewApi")
    public static Drawable getDrawable(final int resourceId) {
        // From API 22 up, Context.getDrawable is used. Older levels take the deprecated
        // Resources.getDrawable call.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) ? getInstance().context.getDrawable(resourceId) : getInstance().context
                .getResources()
                .getDrawable(resourceId);
    }

    /**
     * Same lookup as getString(String). An unknown name or a missing context returns an empty,
     * transparent ColorDrawable rather than null, so callers can use the result without a null
     * check.
     */
    public static Drawable getDrawable(final String resourceName) {
        try {
            final int id = getInstance().context.getResources()
                    .getIdentifier(resourceName, "drawable", getInstance().context.getPackageName());

            return getDrawable(id);
        } catch (Throwable e) {
            Log.e(TAG, "Could not find drawable resource with name " + resourceName, e);
            return new ColorDrawable();
        }
    }

    /**
     * Sorts the real density into three buckets: up to 120 gives DENSITY_LOW, up to 160 gives
     * DENSITY_MEDIUM, and anything above, such as 320 or 480, gives DENSITY_HIGH (240).
     */
    public static int getScreenDpi() {
        if (Configuration.screenDpi == 0) {
            final DisplayMetrics metrics = getInstance().context.getResources().getDisplayMetrics();
            final int densityDpi = metrics.densityDpi;

            if (densityDpi <= DisplayMetrics.DENSITY_LOW) {
                Configuration.screenDpi = DisplayMetrics.DENSITY_LOW;
            } else if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
                Configuration.screenDpi = DisplayMetrics.DENSITY_MEDIUM;
            } else {
                Configuration.screenDpi = DisplayMetrics.DENSITY_HIGH;
            }
        }

        return Configuration.screenDpi;
    }

    @SuppressLint("NewApi")
    public static void getDisplaySize(final Point point) {
        if (point == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            //noinspection deprecation
            point.x = getDisplay().getWidth();
            //noinspection deprecation
            point.y = getDisplay().getHeight();
        } else {
            getDisplay().getSize(point);
        }
    }

    /**
     * Converts each side with fromPixelsToDip. For example, 1080 x 1920 px at densityDpi 480
     * (ratio 3) gives 360 x 640 dip.
     */
    public static PointF getDisplaySizeDip() {
        final Point point = new Point();
        getDisplaySize(point);

        final PointF pointF = new PointF();
        pointF.x = fromPixelsToDip(point.x);
        pointF.y = fromPixelsToDip(point.y);

        return pointF;
    }

    /**
     * Only small screens, with both sides under 600 px, can be reported as low density. Larger
     * ones return false here.
     */
    public static boolean isDensityLow() {
        final Point point = new Point();
        getDisplaySize(point);
        if ((point.x < HDPI_PIXEL_SIZE_THRESHOLD) && (point.y < HDPI_PIXEL_SIZE_THRESHOLD)) {
            return getScreenDpi() == DisplayMetrics.DENSITY_LOW;
        }

        return false;
    }

    public static boolean isDensityMedium() {
        final Point point = new Point();
        getDisplaySize(point);

        if ((point.x < HDPI_PIXEL_SIZE_THRESHOLD) && (point.y < HDPI_PIXEL_SIZE_THRESHOLD)) {
            return getScreenDpi() == DisplayMetrics.DENSITY_MEDIUM;
        }

        return false;
    }

    /**
     * Unlike the low and medium checks, any screen with a side of 600 px or more returns true here
     * whatever its dpi. For example, 720 x 1280 at 160 dpi is "high".
     */
    public static boolean isDensityHigh() {
        final Point point = new Point();
        getDisplaySize(point);

        if ((point.x < HDPI_PIXEL_SIZE_THRESHOLD) && (point.y < HDPI_PIXEL_SIZE_THRESHOLD)) {
            return getScreenDpi() == DisplayMetrics.DENSITY_HIGH;
        }

        return true;
    }

    /**
     * Low is checked before high, so a small medium-density screen matches neither and keeps the
     * default. For example, 480 x 800 at 160 dpi gives "MDPI".
     */
    public static String getScreenDensityString() {
        String ret = "MDPI";
        if (isDensityLow()) {
            ret = "LDPI";
        } else if (isDensityHigh()) {
            ret = "HDPI";
        }

        return ret;
    }

    public static boolean isOrientationLandscape() {
        // Fully qualified because this class's own name hides android.content.res.Configuration.
        final android.content.res.Configuration configuration = getInstance().context.getResources().getConfiguration();
        return (configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Looks up the WindowManager from the stored context on every call; nothing is cached.
     */
    public static Display getDisplay() {
        return ((WindowManager) getInstance().context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
    }

    /**
     * applyDimension multiplies by the display density, and the cast truncates toward zero. For
     * example, 10 dip at density 1.5 gives 15, and 3 dip gives 4.5, which becomes 4.
     */
    public static int fromDipToPixels(final int dip) {
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dip,
            getInstance().context.getResources()
                    .getDisplayMetrics());
    }

    /**
     * The inverse of fromDipToPixels, built from densityDpi / 160 and not rounded. For example,
     * 100 px at 240 dpi gives about 66.67 dip.
     */
    public static float fromPixelsToDip(final int pixels) {
    	/*
    	 * densityDpi / 160 gives the device pixel ratio
    	 */
        return pixels / (getInstance().context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * On the first call it generates a random UUID, commits it under "device_id" and caches it
     * statically. The id then stays the same until the app's preferences are cleared.
     */
    public static String getDeviceId() {
        if (_deviceId != null) {
            return _deviceId;
        }

        final SharedPreferences prefs = getInstance().context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String deviceId = prefs.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();

            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("device_id", deviceId);
            editor.commit();
        }

        _deviceId = deviceId;
        return _deviceId;
    }

    /**
     * Null until setClientType or a successful getClientType read fills it. The is* checks below
     * read this field directly.
     */
    private static String _clientType = null;

    public static void setClientType(final String clientType) {
        final SharedPreferences prefs = getInstance().context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putString("client_type", clientType);
        editor.commit();

        _clientType = clientType;
    }

    /**
     * When nothing is stored, it returns CLIENT_TYPE_STANDALONE without caching it, so each call
     * reads the preferences again until a value is set.
     */
    public static String getClientType() {
        if (_clientType != null) {
            return _clientType;
        }

        final SharedPreferences prefs = getInstance().context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        final String clientType = prefs.getString("client_type", null);
        if (clientType == null) {
            return CLIENT_TYPE_STANDALONE;
        }

        _clientType = clientType;
        return _clientType;
    }

    /**
     * Like the two checks below, this compares only the cached field. It returns false until
     * setClientType, or a getClientType call that found a stored value, has filled _clientType.
     */
    public static boolean isDrafts() {
        return CLIENT_TYPE_ADIANTE_DRAFTS.equals(_clientType);
    }

    public static boolean isDraftsOrDraftsPremium() {
        return (CLIENT_TYPE_ADIANTE_DRAFTS.equals(_clientType) || CLIENT_TYPE_ADIANTE_DRAFTS_PREMIUM.equals(_clientType));
    }

    public static boolean isStandalone() {
        return CLIENT_TYPE_STANDALONE.equals(_clientType);
    }

    /**
     * Zero doubles as "not loaded", so a value of 0 is never treated as cached.
     */
    private static int _standaloneAppCode = 0;

    public static void setStandaloneAppCode(final int standaloneAppCode) {
        final SharedPreferences prefs = getInstance().context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("standalone_app_code", standaloneAppCode);
        editor.commit();

        _standaloneAppCode = standaloneAppCode;
    }

    /**
     * A missing key or a stored 0 yields 1. That result is not cached, so the preferences are read
     * again on each call.
     */
    public static int getStandaloneAppCode() {
        if (_standaloneAppCode != 0) {
            return _standaloneAppCode;
        }

        final SharedPreferences prefs = getInstance().context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        final int appCode = prefs.getInt("standalone_app_code", 0);
        if (appCode == 0) {
            return 1;
        }

        _standaloneAppCode = appCode;
        return _standaloneAppCode;
    }

    /**
     * Mirrors strings written or read through the two methods below. Entries are never evicted,
     * and once a key is cached, changes made directly through getSharedPreferences() are not seen
     * for that key.
     */
    private static HashMap<String, String> configurationCache = new HashMap<String, String>();

    /**
     * Commits synchronously, then updates the cache. A null value removes the key from
     * SharedPreferences and caches null, so a later get falls back to defaultValue.
     */
    public static void setConfigurationString(final String key, final String value) {
        final SharedPreferences prefs = getInstance().context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();

        configurationCache.put(key, value);
    }

    /**
     * Checks the cache first, then the preferences. A missing key returns defaultValue without
     * caching it, so a later set is still picked up.
     */
    public static String getConfigurationString(final String key, final String defaultValue) {
        String value = configurationCache.get(key);
        if (value != null) {
            return value;
        }

        final SharedPreferences prefs = getInstance().context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        value = prefs.getString(key, null);
        if (value == null) {
            return defaultValue;
        }

        configurationCache.put(key, value);
        return value;
    }

    /*
     * DEVICE LOCALE
     */

    public static Locale getDeviceLocale() {
        final Locale locale = Locale.getDefault();
        if (locale == null) {
            return Locale.US;
        }

        return locale;
    }

    public static String getLanguage() {
        // "es"
        String lang = Locale.getDefault().getLanguage();
        // A root or unset locale has an empty language, which is reported as "en".
        if ((lang == null) || "".equals(lang.trim())) {
            lang = "en";
        }

        return lang;
    }

    public static String getCountry() {
        // "ES"
        String country = Locale.getDefault().getCountry();
        // A missing country falls back to "ES". The result is upper-cased, so "us" and "US" both
        // satisfy countryUsesImperialSystem.
        if (StringHelper.isNullOrEmpty(country)) {
            country = "ES";
        }

        return country.toUpperCase();
    }

    public static boolean countryUsesImperialSystem() {
        // United States (US)
        return ("US".equals(getCountry()));
    }

    /*
     * GOOGLE ANALYTICS
     */

    public static Tracker getGoogleAnalyticsTracker(final String accountId) {
        // Creates one Tracker per account id on first request through GoogleAnalytics, then reuses
        // it from the instance map.
        Tracker tracker = getInstance()._trackers.get(accountId);
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(getContext()).newTracker(accountId);

            // Store tracker
            getInstance()._trackers.put(accountId, tracker);
        }

        return tracker;
    }

    /*
     * SHARED PREFERENCES
     */

    public static SharedPreferences getSharedPreferences() {
        // This is the same file the setters above write, so keys such as "device_id" and
        // "client_type" are visible here.
        return getInstance().context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * As stored on the R.string.app_name resource
     * @return the app_name string resource
     */
    public static String getApplicationTitle() {
        return getString("app_name");
    }

    /**
     * Any hyphens in the slug become underscores, so a slug "my-app" becomes "my_app".
     */
    public static String getApplicationTitleAsDirectory() {
        final String title = getApplicationTitle();
        return StringHelper.slugify(title)
                .replace("-", "_");
    }

    public static String getClientPlatform() {
        return "ANDROID";
    }

}
