/*
 * Reads values from a JSONObject by a path of field names, stepping into nested objects one name
 * at a time, and returns each value only when it has the expected type. A null object is replaced
 * by an empty one, so every lookup on it gives null. The typed getters all go through getPath with
 * the dot separator. They return null for a missing path, for a step in the path that is not an
 * object, or for a value of another type.
 */
package com.dravodex.adianteapps.lib.core.model.json;

import com.dravodex.adianteapps.lib.core.helper.StringHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONObjectWrapper {


    //---------------------------------------------------------------------
    // Variables
    //---------------------------------------------------------------------
    private JSONObject jsonObject;


    //---------------------------------------------------------------------
    // Constructors
    //---------------------------------------------------------------------
    public JSONObjectWrapper(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
        if (this.jsonObject == null)
            this.jsonObject = new JSONObject();
    }

    //---------------------------------------------------------------------
    // Public Methods
    //---------------------------------------------------------------------
    public Object getPath(String path, String regex) {
        if (StringHelper.isNullOrEmpty(path) ||
                StringHelper.isNullOrEmpty(regex))
            return null;
        JSONObject o = jsonObject;
        // regex is passed to String.split, so a literal dot must be given escaped. For
        // snippet.thumbnails.high.url the fields are snippet, thumbnails, high and url.
        String[] fields = path.split(regex);
        for (int i = 0; i < fields.length; i++) {
            Object found = o.opt(fields[i]);
            // The last field's value is returned whatever its type. Every earlier field must hold
            // a JSONObject for the walk to go on.
            if (i == fields.length - 1) {
                return found;
            } else {
                if (found == null)
                    return null;
                if (!(found instanceof JSONObject))
                    return null;
                o = (JSONObject) found;
            }

        }
        // This line is reached only when split yields no fields. For example, the path "." splits
        // into empty pieces that are all dropped.
        return null;
    }

    public Object getPath(String path) {
        return getPath(path, "\\.");
    }

    public String getString(String path) {
        Object obj = getPath(path);
        if (obj != null) {
            // Non-string values, such as numbers, give null instead of being converted.
            if (obj instanceof String)
                return (String) obj;
        }
        return null;
    }

    public Double getDouble(String path) {
        Object obj = getPath(path);
        if (obj != null) {
            // Double, Float, Integer and Long are widened to Double, and a string is parsed, so
            // "2.5" gives 2.5 and "abc" gives null. Any other type gives null.
            if (obj instanceof Double)
                return (Double) obj;
            if (obj instanceof Float)
                return ((Float) obj).doubleValue();
            if (obj instanceof Integer)
                return ((Integer) obj).doubleValue();
            if (obj instanceof Long)
                return ((Long) obj).doubleValue();
            if (obj instanceof String)
                try {
                    return Double.parseDouble((String) obj);
                } catch (Throwable e) {
                    return null;
                }
        }
        return null;
    }

    public JSONArray getJsonArray(String path) {
        Object obj = getPath(path);
        if (obj != null) {
            if (obj instanceof JSONArray)
                return (JSONArray) obj;
        }
        return null;
    }
}
