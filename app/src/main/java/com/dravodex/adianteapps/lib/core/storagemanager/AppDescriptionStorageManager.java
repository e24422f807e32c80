/*
 * Singleton front for stored app descriptions. Reads go straight to AppDescriptionExtendedStorage,
 * and updates run through two services whose results come back through ResultReceivers.
 * startUpdateApp fetches the full description the first time an app code is seen. Otherwise it
 * checks the version first and fetches the description only when the stored record must update and
 * is idle. Listeners on the instance hear the start, finish or error of each description fetch,
 * but nothing about version checks. asyncGetAppDescriptions pages stored descriptions on a
 * CustomAsyncTask and reports to a listener given per call.
 */
package com.dravodex.adianteapps.lib.core.storagemanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.dravodex.adianteapps.lib.core.helper.CustomAsyncTask;
import com.dravodex.adianteapps.lib.core.model.AppDescription;
import com.dravodex.adianteapps.lib.core.model.AppDescriptionExtended;
import com.dravodex.adianteapps.lib.core.network.AppDescriptionService;
import com.dravodex.adianteapps.lib.core.network.AppVersionService;
import com.dravodex.adianteapps.lib.core.network.BaseService;
import com.dravodex.adianteapps.lib.core.storagemanager.storage.AppDescriptionExtendedStorage;

import java.util.ArrayList;
import java.util.List;

public class AppDescriptionStorageManager {

    /**
     * Created when the class loads, so the null check in getInstance only guards a case this class
     * never produces itself.
     */
    private static AppDescriptionStorageManager _instance = new AppDescriptionStorageManager();
    private ArrayList<AppDescriptionStorageManagerListener> listeners;

    public interface AppDescriptionStorageManagerListener {
        void onUpdateStarted(int appCode);
        void onUpdateFinished(int appCode);
        void onUpdateError(int appCode);
    }

    public interface GetAppDescriptionsListener {
        void onGetAppDescritionsOk(int taskId, List<AppDescription> appDescriptions);
        void onGetAppDescriptionsError(int taskId);
    }

    /**
     * Carries the page request into the task and back to onOk or onError, which answer through its
     * listener.
     */
    private static class GetAppDescriptionsTaskInput {
        public int offset;
        public int limit;
        public GetAppDescriptionsListener getAppDescriptionsListener;
    }

    private static class GetAppDescriptionsTaskOutput {
        public List<AppDescription> appDescriptionList;
    }

    private AppDescriptionStorageManager() {
        listeners = new ArrayList<AppDescriptionStorageManagerListener>();
    }

    public static AppDescriptionStorageManager getInstance() {
        if (_instance == null) {
            _instance = new AppDescriptionStorageManager();
        }
        return _instance;
    }

    /**
     * Returns null when nothing is stored for appCode, the same as a stored record whose
     * description is null.
     */
    public AppDescription get(int appCode) {
        AppDescriptionExtended appDescriptionExtended = AppDescriptionExtendedStorage.get(appCode);
        if (appDescriptionExtended == null) {
            return null;
        }

        return appDescriptionExtended.getAppDescription();
    }

    /**
     * An app code with no stored record yields true, like a record whose status is
     * "UPDATING_DESCRIPTION". Any other status yields false.
     */
    public boolean isAppDescriptionUpdating(int appCode) {
        AppDescriptionExtended appDescriptionExtended = AppDescriptionExtendedStorage.get(appCode);
        if (appDescriptionExtended == null) {
            return true;
        } else {
            return "UPDATING_DESCRIPTION".equals(appDescriptionExtended.getStatus());
        }
    }

    public void registerListener(AppDescriptionStorageManagerListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AppDescriptionStorageManagerListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * No record starts a full fetch with firstTime true. An idle record starts only a version
     * check. A record that is not idle starts nothing, so calling again during an update does not
     * start a second one.
     */
    public void startUpdateApp(final int appCode) {
        AppDescriptionExtended appDescriptionExtended = AppDescriptionExtendedStorage.get(appCode);
        if (appDescriptionExtended == null) {
            startAppDescriptionService(true, appCode);
        } else {
            if (appDescriptionExtended.isIdle()) {
                startAppVersionService(appCode);
            }
        }
    }

    private void startAppVersionService(final int appCode) {
        AppVersionService.start(appCode, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // On failure no listener is told, and the stored record keeps whatever state it
                // had.
                if (resultCode != BaseService.STATUS_OK) {
                    //silently ignore the error. No updates will be possible
                    return;
                }

                // The record is read again because the decision rests on stored state, not on
                // resultData. A fetch follows only if the record both must update and is still
                // idle, and it is started with firstTime false.
                AppDescriptionExtended appDescriptionExtended = AppDescriptionExtendedStorage.get(appCode);
                if (appDescriptionExtended.mustUpdate() && appDescriptionExtended.isIdle()) {
                    startAppDescriptionService(false, appCode);
                }
            }
        });
    }

    private void startAppDescriptionService(boolean firstTime, final int appCode) {
        // Listeners are told before the service starts, so onUpdateStarted comes ahead of the
        // finish or error for the same fetch.
        reportListenersUpdateStarted(appCode);

        AppDescriptionService.start(appCode, firstTime, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Any status other than STATUS_OK counts as failure. Each fetch ends in exactly
                // one of onUpdateError or onUpdateFinished.
                if (resultCode != BaseService.STATUS_OK) {
                    reportListenersUpdateError(appCode);
                    return;
                }

                reportListenersUpdateFinished(appCode);
            }
        });
    }

    /**
     * Each report goes through a copy of the list, since a listener may unregister itself when
     * called.
     */
    private void reportListenersUpdateStarted(int appCode) {
        for (AppDescriptionStorageManagerListener listener : new ArrayList<AppDescriptionStorageManagerListener>(listeners)) {
            listener.onUpdateStarted(appCode);
        }
    }

    private void reportListenersUpdateFinished(int appCode) {
        for (AppDescriptionStorageManagerListener listener : new ArrayList<AppDescriptionStorageManagerListener>(listeners)) {
            listener.onUpdateFinished(appCode);
        }
    }

    private void reportListenersUpdateError(int appCode) {
        for (AppDescriptionStorageManagerListener listener : new ArrayList<AppDescriptionStorageManagerListener>(listeners)) {
            listener.onUpdateError(appCode);
        }
    }

    /**
     * Reads one page of stored records. onOk or onError then passes the outcome to the listener in
     * the input, tagged with the task id that asyncGetAppDescriptions returned.
     */
    private static class GetAppDescriptionsTask extends CustomAsyncTask<GetAppDescriptionsTaskInput, GetAppDescriptionsTaskOutput> {
        @Override
        protected GetAppDescriptionsTaskOutput executeInBackground(GetAppDescriptionsTaskInput input) throws Throwable {
            GetAppDescriptionsTaskOutput output = new GetAppDescriptionsTaskOutput();
            output.appDescriptionList = new ArrayList<AppDescription>();

            // Example: offset 20 and limit 10 pass straight to storage, with no check of range or
            // sign.
            List<AppDescriptionExtended> appDescriptionExtendedList = AppDescriptionExtendedStorage.getAll(input.offset, input.limit);
            List<AppDescription> appDescriptionList = new ArrayList<AppDescription>();
            // A null result from storage gives an empty list instead of an error; entries without
            // a description (null for a row whose file is gone) are left out.
            if (appDescriptionExtendedList != null) {
                for (AppDescriptionExtended extended : appDescriptionExtendedList) {
                    if (extended != null && extended.getAppDescription() != null) {
                        appDescriptionList.add(extended.getAppDescription());
                    }
                }
            }

            output.appDescriptionList = appDescriptionList;
            return output;
        }

        @Override
        protected void onError(int taskId, GetAppDescriptionsTaskInput input, Throwable throwable) {
            // A storage failure reaches the listener as an error carrying only the task id. The
            // Throwable is not passed on.
            input.getAppDescriptionsListener.onGetAppDescriptionsError(taskId);
        }

        @Override
        protected void onOk(int taskId, GetAppDescriptionsTaskInput input, GetAppDescriptionsTaskOutput output) {
            input.getAppDescriptionsListener.onGetAppDescritionsOk(taskId, output.appDescriptionList);
        }
    }

    /**
     * A null listener throws at once, before any task starts, rather than failing later in onOk or
     * onError. The returned task id is the one both callbacks carry, so a caller running several
     * pages can tell the results apart.
     */
    public static int asyncGetAppDescriptions(final int offset, final int limit, final GetAppDescriptionsListener getAppDescriptionsListener) {
        if (getAppDescriptionsListener == null) {
            throw new RuntimeException("getAppDescriptionsListener cannot be null");
        }

        GetAppDescriptionsTaskInput input = new GetAppDescriptionsTaskInput();
        input.offset = offset;
        input.limit = limit;
        input.getAppDescriptionsListener = getAppDescriptionsListener;
        return new GetAppDescriptionsTask().executeAsync(input);
    }
}
