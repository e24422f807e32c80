/*
 * Background job that fetches a module's HTML contents and data version from the data service and
 * stores them in the module's record. It follows the same status steps as the version job.
 * DOWNLOADING_CONTENTS is stored before the request, creating the record if needed. IDLE is stored
 * after the request whether it succeeds or fails, and failures are rethrown once the status is
 * reset.
 */
package com.dravodex.adianteapps.lib.html.network;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.dravodex.adianteapps.lib.core.network.BaseService;
import com.dravodex.adianteapps.lib.html.model.HtmlContents;
import com.dravodex.adianteapps.lib.html.model.HtmlContentsExtended;
import com.dravodex.adianteapps.lib.html.network.proxy.ServiceHtmlProxy;
import com.dravodex.adianteapps.lib.html.storagemanager.storage.HtmlContentsExtendedStorage;

import java.util.Date;

public class HtmlDownloadService extends BaseService {
    public static void start(int appModuleId, String dataServiceUrl, ResultReceiver receiver) {
        Bundle serviceExtras = new Bundle();
        serviceExtras.putInt("app_module_id", appModuleId);
        serviceExtras.putString("data_service_url", dataServiceUrl);

        startHelper(HtmlDownloadService.class, serviceExtras, receiver);
    }

    @Override
    protected Bundle onExecuteService(Bundle extras) throws Throwable {
        // Reads the extras written by start; the keys here must match those.
        int appModuleId = extras.getInt("app_module_id");
        String dataServiceUrl = extras.getString("data_service_url");

        try {
            // Get htmlContentsExtended from DB. If not, create.
            HtmlContentsExtended htmlContentsExtended = HtmlContentsExtendedStorage.getContents(appModuleId);
            if (htmlContentsExtended == null) {
                HtmlContents htmlContents = new HtmlContents(0, "");
                htmlContentsExtended = new HtmlContentsExtended(appModuleId, htmlContents, new Date(), 0, HtmlContentsExtended.STATUS_DOWNLOADING_CONTENTS, new Date());
            }
            // Update status to DOWNLOADING_CONTENTS
            htmlContentsExtended.setStatus(HtmlContentsExtended.STATUS_DOWNLOADING_CONTENTS);
            htmlContentsExtended.setStatusUpdatedAt(new Date());
            // Stored before downloading, so areContentsDownloading reports true for up to five
            // minutes while the request runs.
            HtmlContentsExtendedStorage.putContents(htmlContentsExtended);

            // Download
            HtmlContents htmlContents = ServiceHtmlProxy.download(dataServiceUrl);
            // Update htmlContents, lastUpdatedAt
            htmlContentsExtended = HtmlContentsExtendedStorage.getContents(appModuleId);
            if (htmlContentsExtended == null) {
                throw new Exception("htmlContentsExtended should already exist in DB");
            }
            // The freshly read record gets the downloaded contents, which replaces the cached data
            // version too, so mustUpdate compares against the new version. nextDataVersion stays
            // as it was.
            htmlContentsExtended.setHtmlContents(htmlContents);
            htmlContentsExtended.setLastUpdatedAt(new Date());
            HtmlContentsExtendedStorage.putContents(htmlContentsExtended);
        } catch (Throwable e) {
            // Set status to Idle
            HtmlContentsExtended htmlContentsExtended = HtmlContentsExtendedStorage.getContents(appModuleId);
            if (htmlContentsExtended == null) {
                throw new Exception("htmlContentsExtended should already exist in DB");
            }
            // Any failure, from storage or the download, ends here. The record goes back to IDLE
            // so a retry can start at once instead of after five minutes, and then the throwable
            // is rethrown.
            htmlContentsExtended.setStatus(HtmlContentsExtended.STATUS_IDLE);
            htmlContentsExtended.setStatusUpdatedAt(new Date());
            HtmlContentsExtendedStorage.putContents(htmlContentsExtended);
            throw e;
        }

        // Set status to Idle
        HtmlContentsExtended htmlContentsExtended = HtmlContentsExtendedStorage.getContents(appModuleId);
        if (htmlContentsExtended == null) {
            throw new Exception("htmlContentsExtended should already exist in DB");
        }
        htmlContentsExtended.setStatus(HtmlContentsExtended.STATUS_IDLE);
        htmlContentsExtended.setStatusUpdatedAt(new Date());
        HtmlContentsExtendedStorage.putContents(htmlContentsExtended);

        return Bundle.EMPTY;
    }
}
