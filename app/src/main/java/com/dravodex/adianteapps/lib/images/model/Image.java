/*
 * Holds one image record as its `JSONObject` and reads each field from that object on demand
 * instead of copying it into fields. `parse` checks that `id`, `thumb_url`, `url` and `position`
 * are present before wrapping the object. `safeParse` only needs the string to be valid JSON. Java
 * serialization carries the JSON as a string, because the object field is transient: `writeObject`
 * snapshots the string and `readObject` rebuilds the object. Callers can attach an incremental
 * marker, which is compared against "REMOVE".
 */
package com.dravodex.adianteapps.lib.images.model;

import android.util.Log;

import com.dravodex.adianteapps.lib.core.model.BaseModel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Image implements Serializable {
    private static final long serialVersionUID = 3699622793618912890L;

    public static final String INCREMENTAL_TYPE_ADD = "ADD";
    public static final String INCREMENTAL_TYPE_REMOVE = "REMOVE";
    public static final String INCREMENTAL_TYPE_MODIFY = "MODIFY";

    /**
     * Skipped by default serialization; `imageJsonString` carries its content through the stream
     * instead.
     */
    private transient JSONObject imageJson;

    private String imageJsonString;
    private String auxIncrementalType;

    private Image() {
    }

    /**
     * The string has to be refreshed before `defaultWriteObject`, or the stream would hold
     * whatever string was set at an earlier write.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        imageJsonString = imageJson.toString();
        out.defaultWriteObject();
    }

    /**
     * If the stored string does not parse, the error is only logged and `imageJson` stays null on
     * the restored instance.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            imageJson = new JSONObject(imageJsonString);
        } catch (JSONException e) {
            Log.e("AdianteApps", "Error deserializing Location", e);
        }
    }

    /**
     * The reads are checks only and their values are discarded. A missing key, or a `position`
     * that cannot be read as an int, becomes a `ModelException`. The model keeps the very
     * `JSONObject` passed in.
     */
    public static Image parse(JSONObject json) throws BaseModel.ModelException {
        try {
            json.getString("id");
            json.getString("thumb_url");
            json.getString("url");
            json.getInt("position");
        } catch (JSONException e) {
            throw new BaseModel.ModelException(e);
        }

        Image model = new Image();
        model.imageJson = json;
        return model;
    }

    /**
     * No field checks: an object missing `id` or `url` is accepted here and only fails later, when
     * its getter runs.
     */
    public static Image safeParse(String jsonString) {
        Image model = new Image();
        try {
            model.imageJson = new JSONObject(jsonString);
        } catch (JSONException e) {
            throw new RuntimeException("Image json string should be correct!");
        }
        return model;
    }

    public String getId() {
        try {
            return imageJson.getString("id");
        } catch (JSONException e) {
            throw new RuntimeException("id is required in JSON event");
        }
    }

    public int getPosition() {
        try {
            return imageJson.getInt("position");
        } catch (JSONException e) {
            throw new RuntimeException("position is required in JSON event");
        }
    }

    /**
     * `title` is optional; if it is absent, the result is an empty string rather than an
     * exception.
     */
    public String getTitle() {
        try {
            return imageJson.getString("title");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getThumbUrl() {
        try {
            return imageJson.getString("thumb_url");
        } catch (JSONException e) {
            throw new RuntimeException("thumb_url is required in JSON event");
        }
    }

    public String getUrl() {
        try {
            return imageJson.getString("url");
        } catch (JSONException e) {
            throw new RuntimeException("url is required in JSON event");
        }
    }

    public String getImageJsonString() {
        return imageJson.toString();
    }

    public void setAuxIncrementalType(String auxIncrementalType) {
        this.auxIncrementalType = auxIncrementalType;
    }

    /**
     * True only for the exact marker "REMOVE"; an unset marker, "ADD" or "MODIFY" gives false.
     */
    public boolean isIncrementalTypeRemove() {
        if (auxIncrementalType == null) {
            return false;
        }
        return INCREMENTAL_TYPE_REMOVE.equals(auxIncrementalType);
    }
}
