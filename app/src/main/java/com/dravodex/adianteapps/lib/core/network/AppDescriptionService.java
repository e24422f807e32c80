/*
 * Background service that refreshes the stored description of one app, identified by its app code.
 * It marks any stored entry as UPDATING_DESCRIPTION, fetches the description from the server, and
 * then stores a new entry holding the description, its version and status IDLE. On failure the
 * stored entry, if there is one, is set back to IDLE so it does not stay in the updating state.
 * Client errors are reported as STATUS_ERROR through the result Bundle. Any other exception is
 * sent to analytics and rethrown, which BaseService also reports as STATUS_ERROR.
 */
package com.dravodex.adianteapps.lib.core.network;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.dravodex.adianteapps.lib.core.helper.GoogleAnalyticsHelper;
import com.dravodex.adianteapps.lib.core.model.AppDescription;
import com.dravodex.adianteapps.lib.core.model.AppDescriptionExtended;
import com.dravodex.adianteapps.lib.core.network.proxy.JsonServiceClient;
import com.dravodex.adianteapps.lib.core.network.proxy.ServiceCommonProxy;
import com.dravodex.adianteapps.lib.core.storagemanager.storage.AppDescriptionExtendedStorage;

import java.util.Date;

public class AppDescriptionService extends BaseService {
    //--------------------------------------------------------------------------
    // Static methods
    //--------------------------------------------------------------------------
    public static void start(int appCode, boolean firstTime, ResultReceiver resultReceiver) {
        // Packs the arguments under the keys onExecuteService reads back. The outcome arrives
        // later at resultReceiver, not as a return value.
        Bundle args = new Bundle();
        args.putInt("app_code", appCode);
        args.putBoolean("first_time", firstTime);
        startHelper(AppDescriptionService.class, args, resultReceiver);
    }

    //--------------------------------------------------------------------------
    // Implemented methods
    //--------------------------------------------------------------------------

    @Override
    protected Bundle onExecuteService(Bundle args) throws Throwable {
        int appCode = args.getInt("app_code");
        boolean firstTime = args.getBoolean("first_time");
        try {

            AppDescriptionExtended appDescExt = AppDescriptionExtendedStorage.get(appCode);

            // No entry may be stored yet for this app code, so the status is marked only if one
            // exists.
            if (appDescExt != null) {
                appDescExt.setStatus("UPDATING_DESCRIPTION");
                appDescExt.setStatusUpdatedAt(new Date());
                AppDescriptionExtendedStorage.put(appDescExt);
            }

            AppDescription appDescription = ServiceCommonProxy.appDescription2(appCode, firstTime);

            // The entry is rebuilt from the fetched description with status IDLE, which ends the
            // UPDATING_DESCRIPTION state set above.
            AppDescriptionExtendedStorage.put(new AppDescriptionExtended(appCode, appDescription, new Date(),
                    appDescription.getVersion(), "IDLE", new Date()));
            return Bundle.EMPTY;
        } catch (JsonServiceClient.JsonClientException sce) {
            // debeamos actualizar el estado
            AppDescriptionExtended appDescExt = AppDescriptionExtendedStorage.get(appCode);
            if (appDescExt != null) {
                appDescExt.setStatus("IDLE");
                appDescExt.setStatusUpdatedAt(new Date());
                AppDescriptionExtendedStorage.put(appDescExt);
            }
            // Returning a Bundle with STATUS set lets BaseService send STATUS_ERROR as the result
            // code without an exception.
            Bundle resultData = new Bundle();
            resultData.putInt(STATUS, BaseService.STATUS_ERROR);
            return resultData;

        } catch (Throwable e) {
            // The same exception is reported to two analytics accounts before the status is reset.
            // The rethrow then makes BaseService log it and send STATUS_ERROR.
            GoogleAnalyticsHelper.trackException(
                    GoogleAnalyticsHelper.getDraftsGoogleAnalyticsAccountId(),
                    "AppDescription ERROR: receive/store/parse", e, true);
            GoogleAnalyticsHelper.trackException(
                    GoogleAnalyticsHelper.getGoogleAnalyticsAccountId(),
                    "AppDescription ERROR: receive/store/parse", e, true);
            AppDescriptionExtended appDescExt = AppDescriptionExtendedStorage.get(appCode);
            // debeamos actualizar el estado
            if (appDescExt != null) {
                appDescExt.setStatus("IDLE");
                appDescExt.setStatusUpdatedAt(new Date());
                AppDescriptionExtendedStorage.put(appDescExt);
            }
            throw e;
        }
    }
}
