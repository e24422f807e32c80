/*
 * Loads typefaces from assets by name and caches each result in a lazily created singleton map, so
 * each name is resolved at most once. A name that cannot be loaded maps to a default typeface, and
 * that fallback is cached too, so a failed asset lookup is never retried.
 */
package com.dravodex.adianteapps.lib.core.helper;

import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

public class FontHelper {
	private static FontHelper _instance;

	private HashMap<String, Typeface> fontCache = null;

	private FontHelper() {
		fontCache = new HashMap<String, Typeface>();
	}

	private static FontHelper getInstance() {
		if (_instance == null) {
			_instance = new FontHelper();
		}

		return _instance;
	}

    public static Typeface getFont(final String name) {
        // Null or empty names return Typeface.DEFAULT without touching the cache.
        if (StringHelper.isNullOrEmpty(name)) {
            return Typeface.DEFAULT;
        }

        final FontHelper instance = getInstance();
        Typeface typeface = instance.fontCache.get(name);
        if (typeface != null) {
            return typeface;
        }

        typeface = null;
        try {
            // The name maps to a path, so "Serif-Bold" loads fonts/Serif-Bold.ttf from assets.
            typeface = Typeface.createFromAsset(Configuration.getContext().getAssets(), "fonts/" + name + ".ttf");
        } catch (Throwable e) {
            Log.w(Configuration.TAG, "Font " + name + " does NOT exist on assets", e);
        }

        if (typeface == null) {
            // The check is case-insensitive: "Serif-Bold" falls back to DEFAULT_BOLD and "Serif"
            // to DEFAULT.
            boolean isBold = name.toLowerCase().contains("bold");

            if (!isBold) {
                typeface = Typeface.DEFAULT;
            } else {
                typeface = Typeface.DEFAULT_BOLD;
            }
        }

        instance.fontCache.put(name, typeface);

        return typeface;
    }

}
