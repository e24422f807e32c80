package com.dravodex.adianteapps.lib.instapic.network;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.dravodex.adianteapps.lib.core.network.BaseService;
import com.dravodex.adianteapps.lib.instapic.model.InstapicSkinListExtended;
import com.dravodex.adianteapps.lib.instapic.network.proxy.ServiceInstapicProxy;
import com.dravodex.adianteapps.lib.instapic.storagemanager.storage.InstapicSkinListExtendedStorage;

import java.util.Date;

/**
 * Handle data download within the InstapicSkinListExtended context.
 * <p/>
 * Writes to the InstapicSkinListExtended on:
 * - status [DOWNLOADING_DATA -> IDLE] (on success or failure)
 * - currentDataVersion, lastUpdatedAtTimestamp, nextDataVersion and lastUpdatedAt (only success)
 */
public class InstapicDownloadService extends BaseService {

    /**
     * Passes the module id and URL to the service in a Bundle; the keys must match those read in
     * onExecuteService.
     */
    public static void start(int appModuleId, String dataServiceUrl, ResultReceiver resultReceiver) {
        Bundle data = new Bundle();
        data.putInt("app_module_id", appModuleId);
        data.putString("data_service_url", dataServiceUrl);
        startHelper(InstapicDownloadService.class, data, resultReceiver);
    }

    @Override
    protected Bundle onExecuteService(Bundle data) throws Throwable {
        int appModuleId = data.getInt("app_module_id");
        String dataServiceUrl = data.getString("data_service_url");

        Bundle resultData;
        try {

            // get expected record
            // or create a new one if it does not exists (this is the first access ever)
            InstapicSkinListExtended instapicSkinListExtended = InstapicSkinListExtendedStorage.getListExtended(appModuleId);
            if (instapicSkinListExtended == null) {
                // Default values
                instapicSkinListExtended = new InstapicSkinListExtended(
                        appModuleId,
                        0,                                                  // currentDataVersion
                        "",                                                 // lastUpdatedAtTimestamp
                        InstapicSkinListExtended.DOWNLOAD_TYPE_FULL,
                        new Date(),
                        0,                                                  // nextDataVersion
                        InstapicSkinListExtended.STATUS_DOWNLOADING_DATA,
                        new Date());
            }
            // DOWNLOADING_DATA is saved before any download so isDataDownloading can see it and
            // expire it after 5 minutes.
            instapicSkinListExtended.setStatus(InstapicSkinListExtended.STATUS_DOWNLOADING_DATA);
            instapicSkinListExtended.setStatusUpdatedAt(new Date());
            InstapicSkinListExtendedStorage.putListExtended(instapicSkinListExtended);

            String downloadType = InstapicSkinListExtended.DOWNLOAD_TYPE_FULL;
            // Incremental only when the server reported a newer version than stored and asked for
            // it; equal or lower, including a first run with both at 0, means a full download.
            if (instapicSkinListExtended.getNextDataVersion() > instapicSkinListExtended.getCurrentDataVersion()
                    && InstapicSkinListExtended.DOWNLOAD_TYPE_INCREMENTAL.equals(instapicSkinListExtended.getDownloadType())) {
                downloadType = InstapicSkinListExtended.DOWNLOAD_TYPE_INCREMENTAL;
            }

            if (downloadType.equals(InstapicSkinListExtended.DOWNLOAD_TYPE_FULL)) {
                // ensure that the table is empty
                InstapicSkinListExtendedStorage.removeAllInstapicSkins(appModuleId);
            }

            // download data loop (from offset==0 to offset==totalItems)
            int downloadOffset = 0;
            int totalItems;
            ServiceInstapicProxy.DownloadResult downloadResult = null;
            // Pages are requested by offset until offset reaches totalItems, e.g. 120 items in
            // pages of 50 take three calls with offsets 0, 50 and 100. A page with no items ends
            // the loop even while offset is below totalItems.
            do {
                downloadResult = ServiceInstapicProxy.download(
                        dataServiceUrl,
                        downloadType,
                        instapicSkinListExtended.getCurrentDataVersion(),
                        instapicSkinListExtended.getLastUpdatedAtTimestamp(),
                        downloadOffset);

                // Each page is stored as it arrives, so a failure partway leaves earlier pages
                // saved while the version fields stay unchanged.
                InstapicSkinListExtendedStorage.putInstapicSkins(appModuleId, downloadResult.instapicSkinList);

                totalItems = downloadResult.totalItems;
                downloadOffset = downloadOffset + downloadResult.instapicSkinList.size();
            } while (downloadOffset < totalItems && downloadResult.instapicSkinList.size() > 0);


            // The record is reloaded after the download loop so values saved meanwhile are kept
            // except for the fields set here.
            InstapicSkinListExtended foundInstapicSkinListExtended = InstapicSkinListExtendedStorage.getListExtended(appModuleId);
            if (foundInstapicSkinListExtended == null) {
                throw new Exception("instapicSkinListExtended should already exist in DB");
            }
            if (downloadResult == null) {
                // this should never happen
                throw new Exception("downloadResult should hold result for last invoke of ServiceInstapicProxy.download");
            }

            // Only the final page's version and timestamp are stored; current and next versions
            // are made equal, so mustUpdate returns false until a newer version is reported.
            foundInstapicSkinListExtended.setCurrentDataVersion(downloadResult.dataVersion);
            foundInstapicSkinListExtended.setLastUpdatedAtTimestamp(downloadResult.currentTimestamp);
            foundInstapicSkinListExtended.setNextDataVersion(downloadResult.dataVersion);
            foundInstapicSkinListExtended.setLastUpdatedAt(new Date());

            InstapicSkinListExtendedStorage.putListExtended(foundInstapicSkinListExtended);

            resultData = Bundle.EMPTY;

        } catch (Throwable e) {
            // On any failure the status is still returned to IDLE before rethrowing; if the record
            // is missing, a new exception replaces the original one.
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

        // On success the status is reset in a separate load and save after the try block, so IDLE
        // is written once on each path.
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
