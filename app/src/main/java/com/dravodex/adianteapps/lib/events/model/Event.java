/*
 * Wraps one event's JSON object and reads each field from it on demand instead of copying values
 * into fields. parse checks that the required keys exist before wrapping, while safeParse only
 * needs the string to be valid JSON. Java serialization goes through eventJsonString: writeObject
 * fills it from the JSON before the default write, and readObject rebuilds the JSON after the
 * default read. Id, title and date getters throw RuntimeException when their key is absent, while
 * description and location getters fall back to "" or 0. auxIncrementalType is set by callers
 * after parsing and is not stored in the JSON.
 */
package com.dravodex.adianteapps.lib.events.model;

import android.util.Log;

import com.dravodex.adianteapps.lib.core.model.BaseModel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Event implements Serializable {
    private static final long serialVersionUID = 5092735365931344470L;

    /* Handle JSON direct serialization (declared transient) */
    private transient JSONObject eventJson;
    /**
     * Filled only by writeObject, so between serializations it is null or stale;
     * getEventJsonString reads the live JSON instead.
     */
    private String eventJsonString;

    /**
     * Private so instances come only from parse or safeParse, which both set eventJson.
     */
    private Event() {
    }

    private void writeObject(ObjectOutputStream output) throws IOException {
        // Save the JSON Object as a string in eventJsonString field
        this.eventJsonString = this.eventJson.toString();
        // eventJsonString must be assigned before defaultWriteObject, or the stream would carry an
        // old or null string.
        output.defaultWriteObject();
    }

    private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {
        input.defaultReadObject();

        // Recreate the JSON object from the saved string
        try {
            // On a parse failure the exception is logged and swallowed, leaving eventJson null.
            this.eventJson = new JSONObject(this.eventJsonString);
        } catch (JSONException e) {
            Log.e("AdianteApps", "Error deserializing Location", e);
        }
    }

    /**
     * Parse a JSONObject producing a valid Event
     * @throws com.dravodex.adianteapps.lib.core.model.BaseModel.ModelException Parse fails if eventJson lacks a required field
     */
    public static Event parse(JSONObject eventJson) throws BaseModel.ModelException {
        /* Sanity checks */
        try {
            // The returned values are discarded; these calls only prove that all four keys are
            // present, since getString throws JSONException on a missing key.
            eventJson.getString("id");
            eventJson.getString("title");
            eventJson.getString("description");
            eventJson.getString("event_datetime");
        } catch (JSONException e) {
            throw new BaseModel.ModelException(e);
        }

        /* Instantiate POJO */
        Event event = new Event();
        // The caller's JSONObject is kept by reference, not copied.
        event.eventJson = eventJson;
        return event;
    }

    /**
     * Unlike parse, no required keys are checked; any valid JSON object is accepted and a missing
     * id or title only shows up when its getter throws. Invalid JSON becomes an unchecked
     * RuntimeException.
     */
    public static Event safeParse(String eventJsonString) {
        Event event = new Event();
        try {
            event.eventJson = new JSONObject(eventJsonString);
        } catch (JSONException e) {
            throw new RuntimeException("Event json string should be correct!");
        }
        return event;
    }

    public String getId() {
        try {
            return eventJson.getString("id");
        } catch (JSONException e) {
            throw new RuntimeException("id is required in JSON event");
        }
    }

    public String getTitle() {
        try {
            return eventJson.getString("title");
        } catch (JSONException e) {
            throw new RuntimeException("title is required in JSON event");
        }
    }

    public String getDescription() {
        try {
            return eventJson.getString("description");
        } catch (JSONException e) {
            return "";
        }
    }

    private String getEventDateTimeUtcString() {
        try {
            return eventJson.getString("event_datetime");
        } catch (JSONException e) {
            throw new RuntimeException("event_datetime is required in JSON event");
        }
    }

    public Date getEventDatetime() {
        try {
            // A new formatter is built on each call. The pattern needs a literal Z after whole
            // seconds, so a value with fractional seconds or a numeric offset does not match and
            // throws.
            SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            // The Z in the pattern is only literal text, so without this the time would be read in
            // the device's zone.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(getEventDateTimeUtcString());
        } catch (ParseException e) {
            throw new RuntimeException("event_datetime is malformed: " + getEventDateTimeUtcString(), e);
        }
    }

    /*----------------------------------------*
     *           Location functions           *
     *----------------------------------------*/

    public boolean hasLocation() {
        try {
            // True only when all three keys are present and the coordinates convert to double; one
            // missing key makes the event location-less even though the getters below fall back
            // one by one.
            eventJson.getString("address");
            eventJson.getDouble("latitude");
            eventJson.getDouble("longitude");
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public String getAddress() {
        try {
            return eventJson.getString("address");
        } catch (JSONException e) {
            return "";
        }
    }

    public double getLatitude() {
        try {
            return eventJson.getDouble("latitude");
        } catch (JSONException e) {
            // 0 is also a real coordinate, so callers should test hasLocation rather than compare
            // with 0.
            return 0;
        }
    }

    public double getLongitude() {
        try {
            return eventJson.getDouble("longitude");
        } catch (JSONException e) {
            return 0;
        }
    }

    public String getEventJsonString() {
        // Re-serializes the current JSON on each call.
        return this.eventJson.toString();
    }

    /*----------------------------------------*
     *          Incremental functions         *
     *----------------------------------------*/
    public static final String INCREMENTAL_TYPE_ADD = "ADD";
    public static final String INCREMENTAL_TYPE_MODIFY = "MODIFY";
    public static final String INCREMENTAL_TYPE_REMOVE = "REMOVE";

    /**
     * Not part of the JSON and not transient, so it survives Java serialization but is lost in a
     * getEventJsonString and safeParse round trip.
     */
    private String auxIncrementalType;

    public void setAuxIncrementalType(String type) {
        this.auxIncrementalType = type;
    }

    /**
     * null, ADD or MODIFY give false; only the exact REMOVE string gives true.
     */
    public boolean isIncrementalTypeRemove() {
        if (this.auxIncrementalType == null) {
            return false;
        } else {
            return (INCREMENTAL_TYPE_REMOVE.equals(this.auxIncrementalType));
        }
    }
}
