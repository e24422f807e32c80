/*
 * Background job that downloads the image list from the data endpoint into storage and then
 * records which version it now holds. `start` packs its arguments into a `Bundle` for
 * `BaseService.startHelper`, and `onExecuteService` reads them back by the same keys. The job
 * loads or creates the state, marks it DOWNLOADING_DATA and stores it, then picks FULL or
 * INCREMENTAL from what the version check stored. For FULL it clears the stored images first. It
 * pages through results by item offset, writing each page as it arrives, then takes the version
 * and timestamp from the last page and finally resets the status to IDLE.
 */
package com.dravodex.adianteapps.lib.images.network;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.dravodex.adianteapps.lib.core.network.BaseService;
import com.dravodex.adianteapps.lib.images.model.ImageListExtended;
import com.dravodex.adianteapps.lib.images.network.proxy.ServiceImagesProxy;
import com.dravodex.adianteapps.lib.images.storagemanager.storage.ImageListExtendedStorage;

import java.util.Date;

public class ImagesDownloadService extends BaseService {

    /**
     * The bundle keys must match the ones read in `onExecuteService`.
     */
    public static void start(int appModuleId, String dataServiceUrl, ResultReceiver resultReceiver) {

        Bundle bundle = new Bundle();
        bundle.putInt("app_module_id", appModuleId);
        bundle.putString("data_service_url", dataServiceUrl);

        BaseService.startHelper(ImagesDownloadService.class, bundle, resultReceiver);
    }

    @Override
    protected Bundle onExecuteService(Bundle bundle) throws Throwable {
        int appModuleId = bundle.getInt("app_module_id");
        String dataServiceUrl = bundle.getString("data_service_url");

        try {
            ImageListExtended imageListExtended = ImageListExtendedStorage.getListExtended(appModuleId);
            // A fresh state has current and next version both 0, so the selection below always
            // picks FULL for it.
            if (imageListExtended == null) {
                imageListExtended = new ImageListExtended(appModuleId, 0, "", ImageListExtended.DOWNLOAD_TYPE_FULL, new Date(), 0,
                        ImageListExtended.STATUS_DOWNLOADING_DATA, new Date());
            }

            imageListExtended.setStatus(ImageListExtended.STATUS_DOWNLOADING_DATA);
            imageListExtended.setStatusUpdatedAt(new Date());
            // Stored before any network work, so `isDataDownloading` on the stored state answers
            // true until the `finally` block, or for up to five minutes.
            ImageListExtendedStorage.putListExtended(imageListExtended);

            String downloadType = ImageListExtended.DOWNLOAD_TYPE_FULL;
            // Incremental only when the server reports a newer version and asked for it; an equal
            // or lower version, including the first run at 0 versus 0, forces a full reload.
            if (imageListExtended.getNextDataVersion() > imageListExtended.getCurrentDataVersion()
                    && ImageListExtended.DOWNLOAD_TYPE_INCREMENTAL.equals(imageListExtended.getDownloadType())) {
                downloadType = ImageListExtended.DOWNLOAD_TYPE_INCREMENTAL;
            }

            // The clear happens before the first page is fetched, so a failure partway through
            // leaves only the pages already stored.
            if (ImageListExtended.DOWNLOAD_TYPE_FULL.equals(downloadType)) {
                ImageListExtendedStorage.removeAllImages(appModuleId);
            }

            // Fetch page by page until all reported items have been received
            ServiceImagesProxy.DownloadResult downloadResult = null;
            // Taken again from each response; the latest value wins.
            int totalItems;
            // Counts items received so far, not pages.
            int offset = 0;
            // Example: totalItems 45 with pages of 20 requests offsets 0, 20, 40 and stops at 45.
            // An empty page before the total is reached ends it too.
            do {
                // Each request sends the same version and timestamp; only the offset changes.
                downloadResult =
                        ServiceImagesProxy.download(dataServiceUrl, downloadType, imageListExtended.getCurrentDataVersion(),
                                imageListExtended.getLastUpdatedAtTimestamp(), offset);

                // Each page is written as soon as it arrives, before the next request.
                ImageListExtendedStorage.putImages(appModuleId, downloadResult.imageList);

                totalItems = downloadResult.totalItems;
                offset += downloadResult.imageList.size();

            } while (offset < totalItems && downloadResult.imageList.size() > 0);

            imageListExtended = ImageListExtendedStorage.getListExtended(appModuleId);
            if (imageListExtended == null) throw new Exception("imageListExtended should already exist in DB");
            // The loop body always runs at least once, so this check only guards the compiler's
            // view of the variable.
            if (downloadResult == null) throw new Exception("downloadResult should hold result for last invoke of ServiceImagesProxy.download");
            // Current and next are both set to the last page's version, so `mustUpdate` is false
            // afterwards unless that version is 0. Example: a last page at version 7 leaves
            // current 7 and next 7.
            imageListExtended.setCurrentDataVersion(downloadResult.dataVersion);
            imageListExtended.setLastUpdatedAtTimestamp(downloadResult.currentTimestamp);
            imageListExtended.setNextDataVersion(downloadResult.dataVersion);
            imageListExtended.setLastUpdatedAt(new Date());
            ImageListExtendedStorage.putListExtended(imageListExtended);

        } finally {
            // Always return the list to idle, whether the download succeeded or not
            ImageListExtended imageListExtended = ImageListExtendedStorage.getListExtended(appModuleId);
            if (imageListExtended == null) throw new Exception("imageListExtended should already exist in DB");
            imageListExtended.setStatus(ImageListExtended.STATUS_IDLE);
            imageListExtended.setStatusUpdatedAt(new Date());
            ImageListExtendedStorage.putListExtended(imageListExtended);
        }

        // Reached only on success; the caller gets only completion, and the images are in storage.
        return Bundle.EMPTY;
    }
}
