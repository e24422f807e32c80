/*
 * Background job that asks the version endpoint whether newer image data exists and records the
 * answer in the stored list state, without fetching any images. `start` packs its arguments into a
 * `Bundle` for `BaseService.startHelper`, and `onExecuteService` later reads them back by the same
 * keys. The job loads or creates the state, marks it UPDATING_DATA_VERSION and stores it, then
 * queries the server with the current version and timestamp. It reloads the state, stores the
 * reported version, download type and check time, and finally resets the status to IDLE.
 */
package com.dravodex.adianteapps.lib.images.network;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.dravodex.adianteapps.lib.core.network.BaseService;
import com.dravodex.adianteapps.lib.core.network.proxy.ServiceCommonProxy;
import com.dravodex.adianteapps.lib.images.model.ImageListExtended;
import com.dravodex.adianteapps.lib.images.storagemanager.storage.ImageListExtendedStorage;

import java.util.Date;

public class ImagesDataVersionService extends BaseService {

    /**
     * The bundle keys must match the ones read in `onExecuteService`.
     */
    public static void start(int appModuleId, String versionServiceUrl, ResultReceiver resultReceiver) {
        Bundle bundle = new Bundle();
        bundle.putInt("app_module_id", appModuleId);
        bundle.putString("version_service_url", versionServiceUrl);
        BaseService.startHelper(ImagesDataVersionService.class, bundle, resultReceiver);
    }

    @Override
    protected Bundle onExecuteService(Bundle bundle) throws Throwable {
        int appModuleId = bundle.getInt("app_module_id");
        String versionServiceUrl = bundle.getString("version_service_url");

        try {
            ImageListExtended imageListExtended = ImageListExtendedStorage.getListExtended(appModuleId);
            // First run: the new state starts at version 0 with an empty timestamp and FULL type.
            if (imageListExtended == null) {
                imageListExtended = new ImageListExtended(appModuleId, 0, "", ImageListExtended.DOWNLOAD_TYPE_FULL, new Date(), 0,
                        ImageListExtended.STATUS_UPDATING_DATA_VERSION, new Date());
            }

            imageListExtended.setStatus(ImageListExtended.STATUS_UPDATING_DATA_VERSION);
            imageListExtended.setStatusUpdatedAt(new Date());
            // Stored before the network call, so code reading the stored state sees it as busy
            // until the `finally` block, or until the five-minute stale rule frees it.
            ImageListExtendedStorage.putListExtended(imageListExtended);

            ServiceCommonProxy.ModuleDataVersionResult moduleDataVersionResult =
                    ServiceCommonProxy.moduleDataVersion(versionServiceUrl, imageListExtended.getCurrentDataVersion(),
                            imageListExtended.getLastUpdatedAtTimestamp());

            // Works on the stored copy as it is after the request, not on the one loaded before
            // it.
            imageListExtended = ImageListExtendedStorage.getListExtended(appModuleId);
            if (imageListExtended == null) throw new Exception("imageListExtended should already exist in DB");
            // Through the two-argument setter, the timestamp advances only when the server's
            // version equals the current one.
            imageListExtended.setNextDataVersion(moduleDataVersionResult.dataVersion, moduleDataVersionResult.currentTimestamp);
            imageListExtended.setDownloadType(moduleDataVersionResult.downloadType);
            imageListExtended.setLastUpdatedAt(new Date());
            ImageListExtendedStorage.putListExtended(imageListExtended);

            // The caller gets only completion; the results are in storage.
            return Bundle.EMPTY;
        } finally {
            // Always return the list to idle, whether the request succeeded or not
            ImageListExtended imageListExtended = ImageListExtendedStorage.getListExtended(appModuleId);
            if (imageListExtended == null) throw new Exception("imageListExtended should already exist in DB");
            imageListExtended.setStatus(ImageListExtended.STATUS_IDLE);
            imageListExtended.setStatusUpdatedAt(new Date());
            ImageListExtendedStorage.putListExtended(imageListExtended);
        }
    }

}
