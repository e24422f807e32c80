/*
 * Asks a module's version endpoint which data version is available and records the answer in that
 * module's EventListExtended row. start packs the module id and URL into a Bundle for BaseService,
 * and onExecuteService loads or creates the row, marks it UPDATING_DATA_VERSION and saves it. It
 * then calls the proxy with the current version and timestamp, reloads the row and stores the next
 * version, download type and update time. The finally block sets the status back to IDLE on
 * success and on failure.
 */
package com.dravodex.adianteapps.lib.events.network;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.dravodex.adianteapps.lib.core.network.BaseService;
import com.dravodex.adianteapps.lib.core.network.proxy.ServiceCommonProxy;
import com.dravodex.adianteapps.lib.events.model.EventListExtended;
import com.dravodex.adianteapps.lib.events.storagemanager.storage.EventListExtendedStorage;

import java.util.Date;

public class EventsDataVersionService extends BaseService {

    public static void start(int appModuleId, String versionServiceUrl, ResultReceiver receiver) {
        // Build parameters bundle
        Bundle parameters = new Bundle();
        // These keys must match the ones read back in onExecuteService.
        parameters.putInt("app_module_id", appModuleId);
        parameters.putString("version_service_url", versionServiceUrl);
        // Prepare and execute service request
        BaseService.startHelper(EventsDataVersionService.class, parameters, receiver);
    }

    @Override
    protected Bundle onExecuteService(Bundle parameters) throws Throwable {
        // Parse request parameters
        int moduleId = parameters.getInt("app_module_id");
        String dataVersionServiceUrl = parameters.getString("version_service_url");
        try {

            EventListExtended eventListExtended = EventListExtendedStorage.getListExtended(moduleId);
            if (eventListExtended == null) {
                // First run for this module: version 0 and an empty timestamp, so mustUpdate will
                // report true.
                eventListExtended = new EventListExtended(moduleId, 0, "", EventListExtended.DOWNLOAD_TYPE_FULL, new Date(), 0, EventListExtended.STATUS_UPDATING_DATA_VERSION, new Date());
            }
            eventListExtended.setStatus(EventListExtended.STATUS_UPDATING_DATA_VERSION);
            eventListExtended.setStatusUpdatedAt(new Date());
            // Saved before the network call so the UPDATING_DATA_VERSION status is in storage
            // while the request runs.
            EventListExtendedStorage.putListExtended(eventListExtended);

            ServiceCommonProxy.ModuleDataVersionResult dataVersionResult;
            dataVersionResult = ServiceCommonProxy.moduleDataVersion(
                dataVersionServiceUrl, eventListExtended.getCurrentDataVersion(), eventListExtended.getLastUpdatedAtTimestamp());

            // Save ServiceCommonProxy Result to EventListExtendedStorage
            eventListExtended = EventListExtendedStorage.getListExtended(moduleId);
            // Reloaded after the request, so the fields below are applied to the latest stored row
            // rather than the copy read before the call.
            if (eventListExtended == null) {
                throw new Exception("eventListExtended should already exist in DB");
            }
            // Stores the timestamp only when the reported version equals the current one; see
            // setNextDataVersion.
            eventListExtended.setNextDataVersion(dataVersionResult.dataVersion, dataVersionResult.currentTimestamp);
            eventListExtended.setDownloadType(dataVersionResult.downloadType);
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
