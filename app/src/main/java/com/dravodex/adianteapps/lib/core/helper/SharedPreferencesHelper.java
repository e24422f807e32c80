/*
 * Typed wrappers around the preferences object returned by Configuration, so callers read or write
 * one key per call. Each put opens an editor, writes a single key and commits synchronously. Dates
 * are kept as epoch milliseconds through the long accessors, and string lists as JSON array text.
 * Each get returns the caller's default when the key is absent, and the list reader also returns
 * it when the stored text does not parse.
 */
package com.dravodex.adianteapps.lib.core.helper;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/**
 * Utility class for storing and retrieving data from SharedPreferences easier.
 */
public class SharedPreferencesHelper {
    public static String getString(String name, String defaultValue) {
        return Configuration.getSharedPreferences().getString(name, defaultValue);
    }

    public static void putString(String name, String value) {
        SharedPreferences.Editor store = Configuration.getSharedPreferences().edit();
        store.putString(name, value);
        // commit blocks until the value is persisted, so a read right after this returns the new
        // value.
        store.commit();
    }

    public static boolean getBoolean(String name, boolean defaultValue) {
        return Configuration.getSharedPreferences().getBoolean(name, defaultValue);
    }

    public static void putBoolean(String name, boolean value) {
        SharedPreferences.Editor store = Configuration.getSharedPreferences().edit();
        store.putBoolean(name, value);
        store.commit();
    }

    public static int getInt(String name, int defaultValue) {
        return Configuration.getSharedPreferences().getInt(name, defaultValue);
    }

    public static void putInt(String name, int value) {
        SharedPreferences.Editor store = Configuration.getSharedPreferences().edit();
        store.putInt(name, value);
        store.commit();
    }

    public static long getLong(String name, long defaultValue) {
        return Configuration.getSharedPreferences().getLong(name, defaultValue);
    }

    public static void putLong(String name, long value) {
        SharedPreferences.Editor store = Configuration.getSharedPreferences().edit();
        store.putLong(name, value);
        store.commit();
    }

    public static float getFloat(String name, float defaultValue) {
        return Configuration.getSharedPreferences().getFloat(name, defaultValue);
    }

    public static void putFloat(String name, float value) {
        SharedPreferences.Editor store = Configuration.getSharedPreferences().edit();
        store.putFloat(name, value);
        store.commit();
    }

    public static Date getDate(String name, Date defaultValue) {
        // -1 marks a missing key, so a stored date whose time is exactly -1 ms also comes back as
        // defaultValue.
        long millis = getLong(name, -1);
        if (millis == -1) return defaultValue;
        return new Date(millis);
    }

    public static void putDate(String name, Date date) {
        // A null date throws here; nothing is written.
        putLong(name, date.getTime());
    }

    public static List<String> getStringArray(String name, List<String> defaultValue) {
        // Read directly rather than through getString, so a missing key is told apart by null.
        String listJson = Configuration.getSharedPreferences().getString(name, null);
        if (listJson == null) return defaultValue;
        try {
            List<String> list = new ArrayList<>();
            JSONArray jsonSet = new JSONArray(listJson);
            for (int i = 0; i < jsonSet.length(); i++) {
                // getString also turns non-string elements into text, e.g. 5 becomes "5".
                list.add(jsonSet.getString(i));
            }
            return list;
        } catch (Throwable t) {
            // Any parse failure drops the whole list and returns the default rather than a partial
            // result.
            return defaultValue;
        }
    }

    public static void putStringArray(String name, List<String> stringArray) {
        SharedPreferences.Editor store = Configuration.getSharedPreferences().edit();
        JSONArray jsonArray = new JSONArray();
        for (String string : stringArray) {
            jsonArray.put(string);
        }
        // Stored as one JSON text value, e.g. ["a","b"], which getStringArray parses back in the
        // same order.
        store.putString(name, jsonArray.toString());
        store.commit();
    }

    public static void removeKey(String key) {
        SharedPreferences.Editor store = Configuration.getSharedPreferences().edit();
        // Removes the key whatever type it was stored with, so later gets return their defaults.
        store.remove(key);
        store.commit();
    }

}
