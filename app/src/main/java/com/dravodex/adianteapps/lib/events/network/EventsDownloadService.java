/*
 * Downloads a module's events page by page into storage and then records the version that was
 * downloaded. Like the version service, it marks the module's row DOWNLOADING_DATA and saves it
 * before any network work. The next version and download type stored by EventsDataVersionService
 * choose between an incremental and a full download, and a full one first clears the stored
 * events. After the paging loop the row is reloaded and its current and next versions are both set
 * from the last page, with that page's timestamp. The finally block returns the status to IDLE.
 */
package com.dravodex.adianteapps.lib.events.network;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.dravodex.adianteapps.lib.core.network.BaseService;
import com.dravodex.adianteapps.lib.events.model.EventListExtended;
import com.dravodex.adianteapps.lib.events.network.proxy.ServiceEventsProxy;
import com.dravodex.adianteapps.lib.events.storagemanager.storage.EventListExtendedStorage;

import java.util.Date;

public class EventsDownloadService extends BaseService {
    public static void start(int moduleId, String dataServiceUrl, ResultReceiver receiver) {
        // Build parameters bundle
        Bundle parameters = new Bundle();
        // These keys must match the ones read back in onExecuteService.
        parameters.putInt("app_module_id", moduleId);
        parameters.putString("data_service_url", dataServiceUrl);
        // Prepare and execute service request
        BaseService.startHelper(EventsDownloadService.class, parameters, receiver);
    }

    @Override
    protected Bundle onExecuteService(Bundle parameters) throws Throwable {
        // Parse request parameters
        int moduleId = parameters.getInt("app_module_id");
        String dataServiceUrl = parameters.getString("data_service_url");
        try {

            EventListExtended eventListExtended = EventListExtendedStorage.getListExtended(moduleId);
            if (eventListExtended == null) {
                // New row: next and current are both 0, so the check below picks a full download.
                eventListExtended = new EventListExtended(moduleId, 0, "", EventListExtended.DOWNLOAD_TYPE_FULL, new Date(), 0, EventListExtended.STATUS_DOWNLOADING_DATA, new Date());
            }
            eventListExtended.setStatus(EventListExtended.STATUS_DOWNLOADING_DATA);
            eventListExtended.setStatusUpdatedAt(new Date());
            // Saved before the network work so the DOWNLOADING_DATA status is in storage while the
            // download runs.
            EventListExtendedStorage.putListExtended(eventListExtended);

            String downloadType = EventListExtended.DOWNLOAD_TYPE_FULL;
            // Incremental only when a newer version is known and the version check asked for it;
            // an equal or lower next version triggers a full re-download.
            if (eventListExtended.getNextDataVersion() > eventListExtended.getCurrentDataVersion()
                    && EventListExtended.DOWNLOAD_TYPE_INCREMENTAL.equals(eventListExtended.getDownloadType())) {
                downloadType = EventListExtended.DOWNLOAD_TYPE_INCREMENTAL;
            }

            // EVENT DOWNLOAD
            if (EventListExtended.DOWNLOAD_TYPE_FULL.equals(downloadType)) {
                // The list is cleared before the first page, so if a later page fails, the module
                // keeps only the pages stored so far.
                EventListExtendedStorage.removeAllEvents(moduleId);
            }

            ServiceEventsProxy.DownloadResult downloadResult = null;

            int offset = 0;
            // Pages by item count. An empty page ends the download even while offset is below
            // totalItems, which would otherwise repeat the same request forever.
            do {
                // Each request sends the same version and timestamp read before the loop, and only
                // the offset changes: pages of 20 with totalItems 45 give offsets 0, 20 and 40,
                // and the loop stops at 45.
                downloadResult = ServiceEventsProxy.download(dataServiceUrl, downloadType,
                        eventListExtended.getCurrentDataVersion(), eventListExtended.getLastUpdatedAtTimestamp(), offset);

                // Each page is stored before the next request, so earlier pages stay stored if a
                // later request throws.
                EventListExtendedStorage.putEvents(moduleId, downloadResult.eventList);

                offset += downloadResult.eventList.size();
            } while (offset < downloadResult.totalItems && downloadResult.eventList.size() > 0);

            // Save download result to EventListExtendedStorage
            eventListExtended = EventListExtendedStorage.getListExtended(moduleId);
            if (eventListExtended == null) {
                throw new Exception("eventListExtended should already exist in DB");
            }
            if (downloadResult == null) {
                throw new Exception("downloadResult should hold result for last invoke of ServiceEventsProxy.download");
            }

            // Version and timestamp come from the last page only. Setting current and next to the
            // same value makes mustUpdate false, unless that value is 0, until a later version
            // check reports a different version.
            eventListExtended.setCurrentDataVersion(downloadResult.dataVersion);
            eventListExtended.setLastUpdatedAtTimestamp(downloadResult.currentTimestamp);
            eventListExtended.setNextDataVersion(downloadResult.dataVersion);
            eventListExtended.setLastUpdatedAt(new Date());
            EventListExtendedStorage.putListExtended(eventListExtended);

            // Return empty Bundle
            return Bundle.EMPTY;
        } finally {
            // If the try block threw, that exception still propagates after this block, unless
            // this block throws its own.
            EventListExtended eventListExtended = EventListExtendedStorage.getListExtended(moduleId);
            if (eventListExtended == null) {
                throw new Exception("eventListExtended should already exist in DB");
            }
            eventListExtended.setStatus(EventListExtended.STATUS_IDLE);
            eventListExtended.setStatusUpdatedAt(new Date());
            EventListExtendedStorage.putListExtended(eventListExtended);
        }
    }
}
