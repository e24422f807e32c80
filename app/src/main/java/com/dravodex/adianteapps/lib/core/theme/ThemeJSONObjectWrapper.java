/*
 * Loads a theme from a JSON file in the app's assets and wraps it so callers can read its string
 * values as Android colors. readFromJsonAsset builds the wrapper, and getColor turns a stored
 * color string into a color int, returning null instead of throwing.
 */
package com.dravodex.adianteapps.lib.core.theme;

import android.graphics.Color;
import android.util.Log;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.model.json.JSONObjectWrapper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class ThemeJSONObjectWrapper extends JSONObjectWrapper {
	public static ThemeJSONObjectWrapper readFromJsonAsset(String assetName) {
		StringBuilder jsonString = new StringBuilder();
		BufferedReader reader = null;
		try {
			InputStream themeJsonStream = Configuration.getContext().getAssets().open(assetName);
			reader = new BufferedReader(new InputStreamReader(themeJsonStream));
			String line;
			// readLine strips line terminators, so the lines are joined with no separator before
			// parsing.
			while ((line = reader.readLine()) != null) {
				jsonString.append(line);
			}
			return new ThemeJSONObjectWrapper(new JSONObject(jsonString.toString()));
		} catch (Throwable e) {
			// A missing asset, a read error or malformed JSON all end here, and the caller still
			// gets a wrapper, built around null.
			Log.e("AdianteApps", "Error loading JSON theme from assets", e);
			return new ThemeJSONObjectWrapper(null);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Throwable ex) {
					// ignore
				}
			}
		}
	}
	
	public ThemeJSONObjectWrapper(JSONObject jsonObject) {
		super(jsonObject);
	}

	public Integer getColor(String key) {
		String colorValueString = getString(key);
		if (colorValueString == null) {
			return null;
		}
		try {
			// Color.parseColor throws IllegalArgumentException for text it does not recognize;
			// that case maps to null, as a missing key does above.
			return Color.parseColor(colorValueString);
		} catch (Throwable t) {
			return null;
		}
	}
	
	
}
