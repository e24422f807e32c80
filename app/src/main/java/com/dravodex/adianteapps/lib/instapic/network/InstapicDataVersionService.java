/*
 * Runs a data version check for one app module as a BaseService job. start packs the module id and
 * version URL into a Bundle, and onExecuteService reads them back. It marks the stored
 * InstapicSkinListExtended as UPDATING_DATA_VERSION, asks the version service for the latest
 * version, then stores the reported version, timestamp and download type. Both the success and
 * failure paths set the record back to IDLE, and a failure is rethrown after that reset.
 */
package com.dravodex.adianteapps.lib.instapic.network;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.dravodex.adianteapps.lib.core.network.BaseService;
import com.dravodex.adianteapps.lib.core.network.proxy.ServiceCommonProxy;
import com.dravodex.adianteapps.lib.instapic.model.InstapicSkinListExtended;
import com.dravodex.adianteapps.lib.instapic.storagemanager.storage.InstapicSkinListExtendedStorage;

import java.util.Date;

/**
 * Handle with Threads for background process to be notified.
 * <p/>
 * Writes to the InstapicSkinListExtended on:
 * - status [UPDATING_DATA_VERSION -> IDLE] (on success or failure)
 * - lastUpdatedAtTimestamp and nextDataVersion (only success)
 * - downloadType (only success)
 * - lastUpdatedAt (only success)
 */
public class InstapicDataVersionService extends BaseService {

    public static void start(int appModuleId, String versionServiceUrl, ResultReceiver resultReceiver) {
        Bundle data = new Bundle();
        // These keys must match the ones read in onExecuteService.
        data.putInt("app_module_id", appModuleId);
        data.putString("version_service_url", versionServiceUrl);
        startHelper(InstapicDataVersionService.class, data, resultReceiver);
    }

    @Override
    protected Bundle onExecuteService(Bundle data) throws Throwable {
        int appModuleId = data.getInt("app_module_id");
        String versionServiceUrl = data.getString("version_service_url");

        Bundle resultData;
        try {

            // create or get expected record
            InstapicSkinListExtended instapicSkinListExtended = InstapicSkinListExtendedStorage.getListExtended(appModuleId);
            // With no stored record, both versions start at 0, which mustUpdate treats as needing
            // an update, and an empty timestamp is sent to the service.
            if (instapicSkinListExtended == null) {
                // Default values
                instapicSkinListExtended = new InstapicSkinListExtended(
                        appModuleId,
                        0,               // currentDataVersion
                        "",              // lastUpdatedAtTimestamp
                        InstapicSkinListExtended.DOWNLOAD_TYPE_FULL,
                        new Date(),
                        0,               // nextDataVersion
                        InstapicSkinListExtended.STATUS_UPDATING_DATA_VERSION,
                        new Date());
            }
            // The status is persisted before the network call so that isIdle reports a check in
            // progress; isIdle resets it after five minutes if it is never cleared.
            instapicSkinListExtended.setStatus(InstapicSkinListExtended.STATUS_UPDATING_DATA_VERSION);
            instapicSkinListExtended.setStatusUpdatedAt(new Date());
            InstapicSkinListExtendedStorage.putListExtended(instapicSkinListExtended);

            ServiceCommonProxy.ModuleDataVersionResult moduleDataVersionResult = ServiceCommonProxy.moduleDataVersion(
                    versionServiceUrl,
                    instapicSkinListExtended.getCurrentDataVersion(),
                    instapicSkinListExtended.getLastUpdatedAtTimestamp());


            // Re-reads the record from storage after the network call instead of reusing the
            // earlier object, building on the stored state.
            InstapicSkinListExtended foundInstapicSkinListExtended = InstapicSkinListExtendedStorage.getListExtended(appModuleId);
            if (foundInstapicSkinListExtended == null) {
                throw new Exception("instapicSkinListExtended should already exist in DB");
            }

            // The timestamp is replaced only when the reported version equals currentDataVersion.
            // For example, with current 3, a reported 3 updates the timestamp, while a reported 4
            // sets only nextDataVersion to 4 and keeps the old timestamp for the incremental
            // download.
            foundInstapicSkinListExtended.setNextDataVersion(moduleDataVersionResult.dataVersion, moduleDataVersionResult.currentTimestamp);
            foundInstapicSkinListExtended.setDownloadType(moduleDataVersionResult.downloadType);
            foundInstapicSkinListExtended.setLastUpdatedAt(new Date());

            InstapicSkinListExtendedStorage.putListExtended(foundInstapicSkinListExtended);

            // The result carries no data; success is signalled by returning normally.
            resultData = Bundle.EMPTY;

        } catch (Throwable e) {
            // Resets to IDLE so that later checks are not blocked until the isIdle timeout. If the
            // record is missing, this new exception replaces the original error.
            InstapicSkinListExtended foundInstapicSkinListExtended = InstapicSkinListExtendedStorage.getListExtended(appModuleId);
            if (foundInstapicSkinListExtended == null) {
                throw new Exception("instapicSkinListExtended should already exist in DB");
            }

            // 2. this code touches writes status=IDLE on the Instapic list extended
            foundInstapicSkinListExtended.setStatus(InstapicSkinListExtended.STATUS_IDLE);
            foundInstapicSkinListExtended.setStatusUpdatedAt(new Date());

            InstapicSkinListExtendedStorage.putListExtended(foundInstapicSkinListExtended);

            // rethrow error to User Interface
            throw e;
        }

        // Reads the record again so that the IDLE write keeps the version fields saved in the try
        // block.
        InstapicSkinListExtended foundInstapicSkinListExtended = InstapicSkinListExtendedStorage.getListExtended(appModuleId);
        if (foundInstapicSkinListExtended == null) {
            throw new Exception("instapicSkinListExtended should already exist in DB");
        }

        // 1. this code touches writes status=IDLE on the Instapic list extended
        foundInstapicSkinListExtended.setStatus(InstapicSkinListExtended.STATUS_IDLE);
        foundInstapicSkinListExtended.setStatusUpdatedAt(new Date());

        InstapicSkinListExtendedStorage.putListExtended(foundInstapicSkinListExtended);

        return resultData;
    }
}
