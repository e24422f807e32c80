/*
 * Background job that asks the version service for the module's latest data version and records it
 * as nextDataVersion, without downloading contents. It first marks the stored record
 * UPDATING_DATA_VERSION, creating the record if absent. On both success and failure it sets the
 * record back to IDLE before finishing. Failures are rethrown after that reset.
 */
package com.dravodex.adianteapps.lib.html.network;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.dravodex.adianteapps.lib.core.network.BaseService;
import com.dravodex.adianteapps.lib.core.network.proxy.ServiceCommonProxy;
import com.dravodex.adianteapps.lib.html.model.HtmlContents;
import com.dravodex.adianteapps.lib.html.model.HtmlContentsExtended;
import com.dravodex.adianteapps.lib.html.storagemanager.storage.HtmlContentsExtendedStorage;

import java.util.Date;

public class HtmlDataVersionService extends BaseService {
    /**
     * Packs the module id and URL into extras under the keys onExecuteService reads back; the two
     * sets of keys must stay in step.
     */
    public static void start(int appModuleId, String versionServiceUrl, ResultReceiver receiver) {
        Bundle serviceExtras = new Bundle();
        serviceExtras.putInt("app_module_id", appModuleId);
        serviceExtras.putString("version_service_url", versionServiceUrl);

        startHelper(HtmlDataVersionService.class, serviceExtras, receiver);
    }

    @Override
    protected Bundle onExecuteService(Bundle extras) throws Throwable {
        int appModuleId = extras.getInt("app_module_id");
        String versionServiceUrl = extras.getString("version_service_url");

        try {
            // Get htmlContentsExtended from DB. If not, create.
            HtmlContentsExtended htmlContentsExtended = HtmlContentsExtendedStorage.getContents(appModuleId);
            if (htmlContentsExtended == null) {
                HtmlContents htmlContents = new HtmlContents(0, "");
                htmlContentsExtended = new HtmlContentsExtended(appModuleId, htmlContents, new Date(), 0, HtmlContentsExtended.STATUS_UPDATING_DATA_VERSION, new Date());
            }
            // Update status to UPDATING_DATA_VERSION
            htmlContentsExtended.setStatus(HtmlContentsExtended.STATUS_UPDATING_DATA_VERSION);
            htmlContentsExtended.setStatusUpdatedAt(new Date());
            // The status is saved before the network call, so other checks see the job as running
            // while the call is in progress.
            HtmlContentsExtendedStorage.putContents(htmlContentsExtended);

            // Perform the data version call, get nextDataVersion
            int nextDataVersion;
            ServiceCommonProxy.ModuleDataVersionResult dataVersionResult = ServiceCommonProxy.moduleDataVersion(versionServiceUrl, 0, "");
            nextDataVersion = dataVersionResult.dataVersion;

            // Update nextDataVersion
            htmlContentsExtended = HtmlContentsExtendedStorage.getContents(appModuleId);
            if (htmlContentsExtended == null) {
                throw new Exception("htmlContentsExtended should already exist in DB");
            }
            htmlContentsExtended.setNextDataVersion(nextDataVersion);
            htmlContentsExtended.setLastUpdatedAt(new Date());
            HtmlContentsExtendedStorage.putContents(htmlContentsExtended);
        } catch (Throwable e) {
            // Set status to Idle
            HtmlContentsExtended htmlContentsExtended = HtmlContentsExtendedStorage.getContents(appModuleId);
            if (htmlContentsExtended == null) {
                throw new Exception("htmlContentsExtended should already exist in DB");
            }
            // Any failure, including a failed storage write, resets the record to IDLE, so it does
            // not stay busy until the five-minute expiry; the throwable is then rethrown.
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
        // The success-path reset sits outside the try, so a failure here is not followed by a
        // second reset in the catch.
        htmlContentsExtended.setStatus(HtmlContentsExtended.STATUS_IDLE);
        htmlContentsExtended.setStatusUpdatedAt(new Date());
        HtmlContentsExtendedStorage.putContents(htmlContentsExtended);

        return Bundle.EMPTY;
    }
}
