/*
 * Holds a short app summary (code, title, icon URL) backed by a JSON object and makes it
 * Java-serializable. Because the JSON object is transient, writeObject copies its text into a
 * string field before default serialization. readObject then rebuilds the object from that string.
 */
package com.dravodex.adianteapps.lib.core.model;

import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDescriptionSummary extends BaseModel implements Serializable {

	/**
	 * Changing this value makes previously serialized summaries unreadable.
	 */
	private static final long serialVersionUID = 7395050626144874324L;
	private transient JSONObject appDescriptionSummaryJson;
	private String appDescriptionSummaryJsonString;

	private AppDescriptionSummary() {
	
	}
	
	private void writeObject(ObjectOutputStream oos) throws IOException {
		// Requires the JSON to be set, as it is for any summary made by parse.
		appDescriptionSummaryJsonString = appDescriptionSummaryJson.toString();
	    oos.defaultWriteObject();
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
		
		try {
	    	// If the stored text fails to parse, the error is only logged and the JSON stays null,
	    	// so later getters throw NullPointerException.
	    	appDescriptionSummaryJson = new JSONObject(appDescriptionSummaryJsonString);
	    } catch (JSONException e) {
	        Log.e("AdianteApps", "Error deserializing Location", e); //$NON-NLS-1$
	    }
	}
	
	/**
	 * Checks only that code, title and icon_url exist with the right types, then keeps the
	 * caller's JSON object as is.
	 */
	public static AppDescriptionSummary parse(JSONObject appDescriptionSummaryJson) throws ModelException {
		
		try {
			appDescriptionSummaryJson.getInt("code");
			appDescriptionSummaryJson.getString("title");
			appDescriptionSummaryJson.getString("icon_url");
		} catch (JSONException e) {
			throw new ModelException(e);
		}
		
		AppDescriptionSummary appDescriptionSummary =  new AppDescriptionSummary();
		appDescriptionSummary.appDescriptionSummaryJson = appDescriptionSummaryJson;
		
		return appDescriptionSummary;
	}

	public int getAppCode() {
		try {
			return appDescriptionSummaryJson.getInt("code");
		} catch (JSONException e) {
			throw new RuntimeException("code node is required in JSON app_description_summary");
		}
	}
	
	public String getTitle() {
		try {
			return appDescriptionSummaryJson.getString("title");
		} catch (JSONException e) {
			throw new RuntimeException("Version is required in JSON app_description_summary");
		}
	}
	
	public String getIconUrl() {
		try {
			return appDescriptionSummaryJson.getString("icon_url");
		} catch (JSONException e) {
			throw new RuntimeException("icon_url is required in JSON app_description_summary");
		}
	}
}
