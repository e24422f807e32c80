/*
 * Static facade over one singleton that owns the database helper. The singleton is created, with
 * the Context held by Configuration, when the class is initialised. putContents combines the
 * helper's separate insert and update calls into an upsert keyed by app module id.
 */
package com.dravodex.adianteapps.lib.html.storagemanager.storage;

import android.util.Log;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.html.model.HtmlContentsExtended;

/**
 * Gets and Puts html contents from local devices storage
 */
public class HtmlContentsExtendedStorage {

    private static HtmlContentsExtendedStorage _instance = new HtmlContentsExtendedStorage();

    /**
     * Runs during class initialisation, so Configuration must already hold a Context before any
     * static method here is first called. A failure is logged and rethrown as a RuntimeException.
     */
    private HtmlContentsExtendedStorage() {
        try {
            htmlDbHelper = new HtmlContentsExtendedDbHelper(Configuration.getContext());
        } catch (Throwable t) {
            Log.e("AdianteApps", "Error initializing HtmlDbHelper", t);
            throw new RuntimeException(t);
        }
    }

    private HtmlContentsExtendedDbHelper htmlDbHelper = null;

    public static HtmlContentsExtended getContents(int appModuleId) {
        return _instance.htmlDbHelper.find(appModuleId);
    }

    public static void putContents(HtmlContentsExtended htmlContentsExtended) {
        // Looks the row up first because a plain insert cannot overwrite an existing id. The
        // lookup and the write are two separate database calls.
        if (getContents(htmlContentsExtended.getAppModuleId()) == null) {
            _instance.htmlDbHelper.insertContents(htmlContentsExtended);
        } else {
            _instance.htmlDbHelper.updateContents(htmlContentsExtended);
        }
    }
}
