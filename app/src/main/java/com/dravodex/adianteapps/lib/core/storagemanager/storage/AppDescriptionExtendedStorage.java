/*
 * Puts a process-wide cache of extended app descriptions in front of
 * AppDescriptionExtendedDbHelper. get checks a SparseArray by code and falls back to a database
 * lookup, caching only non-null results. put writes through to the database, deletes a superseded
 * JSON file and then refreshes the cache. getAll skips the cache and reads straight from the
 * database. The singleton is built when the class loads, so Configuration must already supply a
 * context at that point.
 */
package com.dravodex.adianteapps.lib.core.storagemanager.storage;

import android.util.Log;
import android.util.SparseArray;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.model.AppDescriptionExtended;

import java.util.ArrayList;

public class AppDescriptionExtendedStorage {
	/**
	 * Built eagerly in a static initializer. If the constructor throws its RuntimeException, the
	 * first use of this class fails with ExceptionInInitializerError.
	 */
	private static AppDescriptionExtendedStorage _instance = new AppDescriptionExtendedStorage();
	
	private AppDescriptionExtendedDbHelper appDescriptionExtendedDbHelper = null;
	private SparseArray<AppDescriptionExtended> appDescriptionExtendedCache = null;

	private AppDescriptionExtendedStorage() {
		try {
			appDescriptionExtendedDbHelper = new AppDescriptionExtendedDbHelper(Configuration.getContext());
			appDescriptionExtendedCache = new SparseArray<AppDescriptionExtended>();
		}
		catch (Throwable err) {
			Log.e("AdianteApps", "Error initializing AppDescriptionExtendedStorage", err);
			throw new RuntimeException(err);
		}
	}
	
	public static AppDescriptionExtended get(int code) {
		AppDescriptionExtended appDescriptionExtended;
		// The lookup and the database read both happen while holding the cache's lock, so two
		// threads that miss on the same code cannot both query and both cache.
		synchronized(_instance.appDescriptionExtendedCache) {
			appDescriptionExtended = _instance.appDescriptionExtendedCache.get(code);
			if (appDescriptionExtended == null) {
				appDescriptionExtended = _instance.appDescriptionExtendedDbHelper.find(code);
				// Null results are not cached, so a missing row or a missing JSON file is looked
				// up in the database again on every get.
				if (appDescriptionExtended != null) {
					_instance.appDescriptionExtendedCache.put(code, appDescriptionExtended);
				}
			}
		}
		return appDescriptionExtended;
	}
	
	/**
	 * One put at a time, so the check for an old entry, the database write and the cache agree.
	 */
	public static synchronized void put(AppDescriptionExtended appDescriptionExtended) {
		// DB Storage
		AppDescriptionExtended oldAppDescriptionExtended = get(appDescriptionExtended.getAppCode());
		String oldJSONFile = null;
		if (oldAppDescriptionExtended == null) {
			_instance.appDescriptionExtendedDbHelper.insert(appDescriptionExtended);
		} else {
			// The old file is marked for deletion only when its name differs from the new one.
			// With the same name, deleting it would remove the file the new record points to.
			if (oldAppDescriptionExtended.getAppDescription().getJsonFileName() != null &&
					!oldAppDescriptionExtended.getAppDescription().getJsonFileName().equals(appDescriptionExtended.getAppDescription().getJsonFileName())) {
				oldJSONFile = oldAppDescriptionExtended.getAppDescription().getJsonFileName();
			}
			// Deleting only after the update means the row no longer names the old file by the
			// time that file is removed.
			_instance.appDescriptionExtendedDbHelper.update(appDescriptionExtended);
			// Delete old JSON version
			if (oldJSONFile != null) {
				try {
					FileStorage.delete(oldJSONFile);
				} catch (Throwable err) {
					Log.e("AdianteApps", "Error removing previous version of JSON AppDescription", err);
				}
			}
		}
		
		// Cache
		synchronized(_instance.appDescriptionExtendedCache) {
			_instance.appDescriptionExtendedCache.put(appDescriptionExtended.getAppCode(), appDescriptionExtended);
		}
	}
	
	/**
	 * Records returned here are fresh objects that are not shared with the cache, and the list can
	 * contain nulls.
	 */
	public static ArrayList<AppDescriptionExtended> getAll(int start, int limit) {
		return _instance.appDescriptionExtendedDbHelper.all(start, limit);
	}
}
