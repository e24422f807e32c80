/*
 * Holds one location record as a JSON object and reads each field from that object on demand
 * instead of copying values into fields. parse checks the required keys up front and throws a
 * checked ModelException, while safeParse and singleLocationConstructor build from a JSON string
 * and throw unchecked exceptions on malformed text. For Java serialization the JSON travels as a
 * string and is rebuilt on read. The distances, category and incremental type are set later by
 * callers and are not part of the JSON.
 */
package com.dravodex.adianteapps.lib.locations.model;

import android.graphics.Bitmap;
import android.util.Log;

import com.dravodex.adianteapps.lib.core.helper.LocationUtil;
import com.dravodex.adianteapps.lib.core.model.BaseModel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Location extends BaseModel implements Serializable {
	private static final long serialVersionUID = -5042019954431546441L;

	// Incremental update types
	public static final String INCREMENTAL_TYPE_MODIFY = "MODIFY";
	public static final String INCREMENTAL_TYPE_ADD = "ADD";
	public static final String INCREMENTAL_TYPE_REMOVE = "REMOVE";

	/**
	 * Left out of default serialization; locationJsonString carries its content instead, filled in
	 * writeObject and parsed back in readObject.
	 */
	private transient JSONObject locationJson;
	private String locationJsonString;
	/**
	 * Stays empty until calculateDistanceToUser runs with a non-null user location.
	 */
	private String readableDistanceToUser = "";
	/**
	 * Stays 0 until calculateDistanceToReference is called.
	 */
	private float numericDistanceToReferenceMeters;
	/**
	 * Null unless setAuxIncrementalType is called; only the REMOVE value is tested by this class.
	 */
	private String auxIncrementalType;
	private Category category = null;

	/**
	 * Private so instances come only from the factory methods, each of which sets locationJson
	 * before returning.
	 */
	private Location() { }
	
	private void writeObject(ObjectOutputStream os) throws IOException {
		// Refreshes the string snapshot just before the default write, so the stream holds the
		// JSON as it is at this moment.
		locationJsonString = locationJson.toString();
		os.defaultWriteObject();
	}
	
	private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
		is.defaultReadObject();
		
		try {
			// If the stored string cannot be parsed, the error is logged and locationJson stays
			// null after deserialization.
			locationJson = new JSONObject(locationJsonString);
		} catch (JSONException e) {
			Log.e("AdianteApps", "Error deserializing Location", e);
		}
	}
	
	public static Location parse(JSONObject locationJson) throws ModelException {
        try {
            // These calls run only for their exceptions: a missing key or a value that cannot be
            // converted throws JSONException, rethrown as ModelException, and the returned values
            // are discarded. description and category_id are not checked because their getters
            // tolerate absence.
            locationJson.getString("id");
            locationJson.getString("title");
            locationJson.getString("address");
            locationJson.getDouble("latitude");
            locationJson.getDouble("longitude");
        } catch (JSONException e) {
            throw new ModelException(e);
        }

		Location newLocation = new Location();
		// Keeps the caller's JSONObject itself, not a copy, so later changes to that object show
		// through the getters.
		newLocation.locationJson = locationJson;

		return newLocation;
	}
	
	/**
	 * Creates a Location from its JSON string representation.
	 * 
	 * @param locationJsonString The location as a JSON string
	 * @return An Location instance
	 */
	public static Location safeParse(String locationJsonString) {
		Location newLocation = new Location();
		
		try {
			newLocation.locationJson = new JSONObject(locationJsonString);
		} catch (JSONException e) {
			throw new RuntimeException("Location json string should be correct!");
		}
		
		return newLocation;
	}
	
	public static Location singleLocationConstructor(String locationTitle, String locationAddress, String locationDescription, double latitude, double longitude) {
		if(null == locationTitle)
			throw new RuntimeException("title must be module title");
		if(null == locationAddress)
			throw new RuntimeException("address must be location address");
		String id = "";
		if(null == locationDescription)
			locationDescription = "";
		
		// JSONObject.quote escapes the strings; latitude and longitude are written as quoted
		// strings, e.g. 10.5 becomes "10.5", which getDouble converts back to a number. The keys
		// are unquoted and rely on the lenient org.json parser.
		return safeParse("{id: " + JSONObject.quote(id) + ",title: " +JSONObject.quote(locationTitle) +",address: " +JSONObject.quote(locationAddress)+",description: " +JSONObject.quote(locationDescription) + ",latitude: \"" + latitude + "\", longitude: \"" + longitude + "\"}");
	}

    public String getId() {
        try {
            return locationJson.getString("id");
        } catch (JSONException e) {
            throw new RuntimeException("id is required in JSON location");
        }
    }

    public String getTitle() {
        try {
            return locationJson.getString("title");
        } catch (JSONException e) {
            throw new RuntimeException("title is required in JSON location");
        }
    }

    public String getDescription() {
        try {
            // description is optional; a missing value yields an empty string rather than an
            // exception.
            return locationJson.getString("description");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getAddress() {
        try {
            return locationJson.getString("address");
        } catch (JSONException e) {
            throw new RuntimeException("address is required in JSON location");
        }
    }

    public double getLatitude() {
        try {
            return locationJson.getDouble("latitude");
        } catch (JSONException e) {
            throw new RuntimeException("latitude is required in JSON location");
        }
    }

    public double getLongitude() {
        try {
            return locationJson.getDouble("longitude");
        } catch (JSONException e) {
            throw new RuntimeException("longitude is required in JSON location");
        }
    }

    public String getCategoryId() {
        try {
            return locationJson.getString("category_id");
        } catch (JSONException e) {
            // category_id is optional; a missing value yields null.
            return null;
        }
    }

	public String getLocationJsonString() {
		return locationJson.toString();
	}

	public void setAuxIncrementalType(String newIncrementalType) {
		auxIncrementalType = newIncrementalType;
	}

	public boolean isIncrementalTypeRemove() {
		if (null == auxIncrementalType)
			return false;
		// True only after the type was set to "REMOVE"; MODIFY, ADD or an unset type give false.
		return INCREMENTAL_TYPE_REMOVE.equals(auxIncrementalType);
	}

	/**
	 * Calculates the distance in meters from this location to the given reference coordinates.
	 *
	 * @param referenceLatitude The reference latitude
	 * @param referenceLongitude The reference longitude
	 */
	public void calculateDistanceToReference(double referenceLatitude, double referenceLongitude) {
		// Throwaway Location objects with an empty provider name; only their coordinates matter to
		// distanceTo.
		android.location.Location referenceLocation = new android.location.Location("");
		referenceLocation.setLatitude(referenceLatitude);
		referenceLocation.setLongitude(referenceLongitude);

		android.location.Location location = new android.location.Location("");
		location.setLatitude(getLatitude());
		location.setLongitude(getLongitude());

		// distanceTo returns the distance in meters as a float, which is stored rather than
		// returned.
		numericDistanceToReferenceMeters = location.distanceTo(referenceLocation);
	}

	/**
	 * Calculates the user's distance to this location.
	 *
	 * @param currentUserLocation The user's current location
	 */
	public void calculateDistanceToUser(android.location.Location currentUserLocation) {
		if (null == currentUserLocation)
			return;

		this.readableDistanceToUser = LocationUtil.getReadableDistance(currentUserLocation, getLatitude(), getLongitude());
	}

	/**
	 * The user's distance to this location
	 *
	 * @return The text that *can be* displayed to the user
	 */
	public String getReadableDistanceToUser() {
		return this.readableDistanceToUser;
	}

	/**
	 * The distance from this location to the reference coordinates
	 *
	 * @return The distance in meters
	 */
	public float getNumericDistanceToReferenceMeters() {
		return numericDistanceToReferenceMeters;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public Category getCategory() {
		return this.category;
	}

	/**
	 * The marker bitmap of this location's category, or the default one if it has no category.
	 *
	 * @return The marker
	 */
	public Bitmap getMarkerBitmap() {
		// Falls back to the default marker when no category was assigned with setCategory.
		if (null == getCategory())
			return Category.getDefaultMarkerBitmap();
		else
			return getCategory().getMarkerBitmap();
	}
}
