/*
 * Shared entry point for reading a module's cached HTML and starting an update of it.
 * startUpdateContents chooses between a version check and a direct download based on the stored
 * record. The version check's receiver then starts a download only when mustUpdate holds and the
 * record is idle. Listeners hear when a download starts and whether it finished or failed; a
 * version check on its own reports nothing to them.
 */
package com.dravodex.adianteapps.lib.html.storagemanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.dravodex.adianteapps.lib.core.network.BaseService;
import com.dravodex.adianteapps.lib.html.model.HtmlContents;
import com.dravodex.adianteapps.lib.html.model.HtmlContentsExtended;
import com.dravodex.adianteapps.lib.html.network.HtmlDataVersionService;
import com.dravodex.adianteapps.lib.html.network.HtmlDownloadService;
import com.dravodex.adianteapps.lib.html.storagemanager.storage.HtmlContentsExtendedStorage;

import java.util.ArrayList;

public class HtmlStorageManager {
    private static HtmlStorageManager _instance = new HtmlStorageManager();

    /**
     * Listeners are called in registration order. A listener registered twice is called twice, and
     * each unregister call removes one entry.
     */
    private ArrayList<HtmlStorageManagerListener> listeners = new ArrayList<>();

    public static HtmlStorageManager getInstance() {
        if (_instance == null) {
            _instance = new HtmlStorageManager();
        }
        return _instance;
    }

    private HtmlStorageManager() {
    }

    /**
     * Same test as the cached-data branch of startUpdateContents: a record with contents whose
     * data version is not 0.
     */
    public boolean hasDataDownloaded(int appModuleId) {
        HtmlContentsExtended htmlContentsExtended = HtmlContentsExtendedStorage.getContents(appModuleId);
        if (htmlContentsExtended == null) {
            return false;
        }
        if (htmlContentsExtended.getHtmlContents() == null) {
            return false;
        }
        if (htmlContentsExtended.getHtmlContents().getDataVersion() == 0) {
            return false;
        }
        return true;
    }

    public HtmlContents getContents(int appModuleId) {
        HtmlContentsExtended htmlContentsExtended = HtmlContentsExtendedStorage.getContents(appModuleId);
        if (htmlContentsExtended == null) {
            return null;
        }
        return htmlContentsExtended.getHtmlContents();
    }

    /**
     * Goes through the record's own check, so a download status older than five minutes reads as
     * false.
     */
    public boolean areContentsDownloading(int appModuleId) {
        HtmlContentsExtended htmlContentsExtended = HtmlContentsExtendedStorage.getContents(appModuleId);
        if (htmlContentsExtended == null) {
            return false;
        }
        return htmlContentsExtended.areContentsDownloading();
    }

    public void registerListener(HtmlStorageManagerListener listener) {
        this.listeners.add(listener);
    }

    public void unregisterListener(HtmlStorageManagerListener listener) {
        this.listeners.remove(listener);
    }

    public interface HtmlStorageManagerListener {
        void onContentsUpdateStarted(int appModuleId);
        void onContentsUpdateFinished(int appModuleId);
        void onContentsUpdateError(int appModuleId);
    }

    /**
     * A module with cached data checks the version first; one without cached data downloads
     * directly, unless a download is already running.
     */
    public void startUpdateContents(final int appModuleId, final String versionServiceUrl, final String dataServiceUrl) {
        // Traced cases: a record with version 5 and status IDLE starts a version check. A record
        // with version 0 and a DOWNLOADING_CONTENTS status set two minutes ago does nothing. No
        // record at all starts a download. A busy status older than five minutes is reset by
        // isIdle and the update goes ahead.
        HtmlContentsExtended htmlContentsExtended = HtmlContentsExtendedStorage.getContents(appModuleId);
        if (
            htmlContentsExtended != null &&
            htmlContentsExtended.getHtmlContents() != null &&
            htmlContentsExtended.getHtmlContents().getDataVersion() != 0
        ) {
            // isIdle resets a stale status only on this in-memory copy, which is not stored here;
            // the service stores its own status when it starts.
            if (!htmlContentsExtended.isIdle()) {
                return;
            }
            if (htmlContentsExtended.shouldCheckDataVersion()) {
                startModuleDataVersionService(appModuleId, versionServiceUrl, dataServiceUrl);
            }
        } else if (htmlContentsExtended == null || htmlContentsExtended.isIdle()) {
            startContentsDownloadService(appModuleId, dataServiceUrl);
        }
    }

    private void startModuleDataVersionService(final int appModuleId, final String versionServiceUrl, final String dataServiceUrl) {
        // The no-argument Handler binds to the calling thread's Looper, so the callbacks run on
        // that thread and the caller must be on a thread that has a Looper.
        HtmlDataVersionService.start(appModuleId, versionServiceUrl, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode != BaseService.STATUS_OK) {
                    // silently fail version check
                    return;
                }
                // This read happens after the job has stored nextDataVersion and reset the status
                // to IDLE, so mustUpdate sees the new version.
                HtmlContentsExtended htmlContentsExtended = HtmlContentsExtendedStorage.getContents(appModuleId);
                if (htmlContentsExtended == null) {
                    // Shouldn't happen
                    return;
                }
                if (htmlContentsExtended.mustUpdate()) {
                    // Skip if another update is already in progress
                    if (!htmlContentsExtended.isIdle()) {
                        return;
                    }
                    startContentsDownloadService(appModuleId, dataServiceUrl);
                }
            }
        });
    }

    private void startContentsDownloadService(final int appModuleId, final String dataServiceUrl) {
        // Listeners hear of the start before the job is queued; the receiver then reports finished
        // on STATUS_OK and error on any other code.
        reportListenersContentsUpdateStarted(appModuleId);

        HtmlDownloadService.start(appModuleId, dataServiceUrl, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode != BaseService.STATUS_OK) {
                    reportListenersContentsUpdateError(appModuleId);
                    return;
                }
                reportListenersContentsUpdateFinished(appModuleId);
            }
        });
    }

    private void reportListenersContentsUpdateStarted(int appModuleId) {
        for (HtmlStorageManagerListener listener : this.listeners) {
            listener.onContentsUpdateStarted(appModuleId);
        }
    }

    private void reportListenersContentsUpdateFinished(int appModuleId) {
        for (HtmlStorageManagerListener listener : this.listeners) {
            listener.onContentsUpdateFinished(appModuleId);
        }
    }

    private void reportListenersContentsUpdateError(int appModuleId) {
        for (HtmlStorageManagerListener listener : this.listeners) {
            listener.onContentsUpdateError(appModuleId);
        }
    }
}
