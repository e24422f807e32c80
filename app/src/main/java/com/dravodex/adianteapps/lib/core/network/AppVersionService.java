/*
 * Background service that asks the server for the latest version of one app and records it as the
 * next version of that app's stored entry. The entry's status goes to UPDATING_VERSION before the
 * request and back to IDLE afterwards, both on success and on each failure path. A client error
 * returns a Bundle carrying STATUS_ERROR. Any other exception is rethrown, which BaseService also
 * reports as STATUS_ERROR.
 */
package com.dravodex.adianteapps.lib.core.network;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.dravodex.adianteapps.lib.core.model.AppDescriptionExtended;
import com.dravodex.adianteapps.lib.core.network.proxy.JsonServiceClient;
import com.dravodex.adianteapps.lib.core.network.proxy.ServiceCommonProxy;
import com.dravodex.adianteapps.lib.core.storagemanager.storage.AppDescriptionExtendedStorage;

import java.util.Date;

public class AppVersionService extends BaseService {
    //--------------------------------------------------------------------------
    // Static methods
    //--------------------------------------------------------------------------
    public static void start(int appCode, ResultReceiver resultReceiver) {
        Bundle args = new Bundle();
        args.putInt("app_code", appCode);
        startHelper(AppVersionService.class, args, resultReceiver);
    }

    //--------------------------------------------------------------------------
    // Implemented methods
    //--------------------------------------------------------------------------

    @Override
    protected Bundle onExecuteService(Bundle args) throws Throwable {

        int appCode = args.getInt("app_code");
        try {

            //  actualizamos el estado a recibiendo version
            {
                // An entry must already be stored for appCode, because the value read here is used
                // without a null check.
                AppDescriptionExtended appDescExt = AppDescriptionExtendedStorage.get(appCode);
                appDescExt.setStatus("UPDATING_VERSION");
                appDescExt.setStatusUpdatedAt(new Date());
                AppDescriptionExtendedStorage.put(appDescExt);
            }

            int newVersion = ServiceCommonProxy.appVersion(appCode);

            //  actualizamos el estado al nuevo estado
            {
                // The entry is read again after the request instead of reusing the earlier object,
                // so the write applies to what is stored at that moment.
                AppDescriptionExtended appDescExt = AppDescriptionExtendedStorage.get(appCode);
                // The server's number is stored as the next version. The description itself is not
                // fetched by this service.
                appDescExt.setNextVersion(newVersion);
                appDescExt.setStatus("IDLE");
                appDescExt.setStatusUpdatedAt(new Date());
                AppDescriptionExtendedStorage.put(appDescExt);
            }

            return Bundle.EMPTY;
        } catch (JsonServiceClient.JsonClientException e) {
            // debeamos actualizar el estado
            {
                AppDescriptionExtended appDescExt = AppDescriptionExtendedStorage.get(appCode);
                appDescExt.setStatus("IDLE");
                appDescExt.setStatusUpdatedAt(new Date());
                AppDescriptionExtendedStorage.put(appDescExt);
            }

            // Returning STATUS here makes BaseService send STATUS_ERROR while the service still
            // ends normally.
            Bundle resultData = new Bundle();
            resultData.putInt(STATUS, BaseService.STATUS_ERROR);
            return resultData;

        } catch (Throwable e) {
            // debeamos actualizar el estado
            {
                AppDescriptionExtended appDescExt = AppDescriptionExtendedStorage.get(appCode);
                appDescExt.setStatus("IDLE");
                appDescExt.setStatusUpdatedAt(new Date());
                AppDescriptionExtendedStorage.put(appDescExt);
            }
            // Rethrown after the reset so that BaseService logs it and sends STATUS_ERROR to the
            // callback.
            throw e;
        }
    }
}
