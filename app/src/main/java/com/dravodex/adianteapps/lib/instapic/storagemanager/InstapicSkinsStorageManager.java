/*
 * Coordinates, for each app module, the locally stored skin list and the background services that
 * refresh it. Reads run as CustomAsyncTask jobs against InstapicSkinListExtendedStorage. Downloads
 * start through InstapicDataVersionService or InstapicDownloadService, with a ResultReceiver that
 * turns their result codes into listener callbacks. List results and update progress go to every
 * registered listener, while skin-detail results go only to the listener passed with that request.
 * The stored list's status and data version decide whether a refresh does a full download, a
 * version check first, or nothing.
 */
package com.dravodex.adianteapps.lib.instapic.storagemanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.dravodex.adianteapps.lib.core.helper.CustomAsyncTask;
import com.dravodex.adianteapps.lib.core.network.BaseService;
import com.dravodex.adianteapps.lib.instapic.model.InstapicSkin;
import com.dravodex.adianteapps.lib.instapic.model.InstapicSkinListExtended;
import com.dravodex.adianteapps.lib.instapic.network.InstapicDataVersionService;
import com.dravodex.adianteapps.lib.instapic.network.InstapicDownloadService;
import com.dravodex.adianteapps.lib.instapic.storagemanager.storage.InstapicSkinListExtendedStorage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class InstapicSkinsStorageManager {
    /**
     * Created once when the class loads; the private constructor keeps any other instance from
     * being made.
     */
    private static InstapicSkinsStorageManager _instance = new InstapicSkinsStorageManager();
    public static InstapicSkinsStorageManager getInstance() {
        if (_instance == null) {
            _instance = new InstapicSkinsStorageManager() ;
        }
        return _instance;
    }

    /**
     * Callbacks are broadcast to all registered listeners, so each one should filter by
     * appModuleId and, for the get calls, by requestId.
     */
    public interface InstapicSkinsStorageManagerListener {
        void onGetInstapicSkinsOk(int requestId, int appModuleId, List<InstapicSkin> instapicSkinList, boolean thereAreMore);
        void onGetInstapicSkinsError(int requestId, int  appModuleId);
        void onUpdateDataStarted(int appModuleId);
        void onUpdateDataFinished(int appModuleId);
        void onUpdateDataError(int appModuleId);
    }

    public interface GetInstapicSkinDetailsListener {
        void onGetInstapicSkinDetailsOk(int requestId, InstapicSkin instapicSkin);
        void onGetInstapicSkinDetailsError(int requestId);
    }

    /**
     * Guarded by the synchronized register, unregister and report methods; a listener added twice
     * is stored once.
     */
    private HashSet<InstapicSkinsStorageManagerListener> listeners = new HashSet<InstapicSkinsStorageManagerListener>();

    private InstapicSkinsStorageManager() {
    }

    public synchronized void registerListener(InstapicSkinsStorageManagerListener listener) {
        listeners.add(listener);
    }

    public synchronized void unregisterListener(InstapicSkinsStorageManagerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Each report method runs its callbacks while holding this object's lock and iterating the
     * set, so a callback must not register or unregister listeners, or the set would change
     * mid-iteration.
     */
    private synchronized void reportListenersUpdateDataStarted(int appModuleId) {
        for (InstapicSkinsStorageManagerListener listener:listeners) {
            listener.onUpdateDataStarted(appModuleId);
        }
    }

    private synchronized void reportListenersUpdateDataFinished(int appModuleId) {
        for (InstapicSkinsStorageManagerListener listener:listeners) {
            listener.onUpdateDataFinished(appModuleId);
        }
    }

    private synchronized void reportListenersUpdateDataError(int appModuleId) {
        for (InstapicSkinsStorageManagerListener listener:listeners) {
            listener.onUpdateDataError(appModuleId);
        }
    }

    private synchronized void reportListenersGetInstapicSkinsOk(int requestId, int appModuleId, List<InstapicSkin> instapicSkinList, boolean thereAreMore) {
        for (InstapicSkinsStorageManagerListener listener:listeners) {
            listener.onGetInstapicSkinsOk(requestId, appModuleId, instapicSkinList, thereAreMore);
        }
    }

    private synchronized void reportListenersGetInstapicSkinsError(int requestId, int appModuleId) {
        for (InstapicSkinsStorageManagerListener listener:listeners) {
            listener.onGetInstapicSkinsError(requestId, appModuleId);
        }
    }

    /**
     * A stored list whose current data version is still 0 counts as not downloaded;
     * startDownloadData uses the same test to choose a full download.
     */
    public boolean hasDataDownloaded(int appModuleId) {
        InstapicSkinListExtended instapicSkinListExtended = InstapicSkinListExtendedStorage.getListExtended(appModuleId);
        if (instapicSkinListExtended != null) {
            return instapicSkinListExtended.getCurrentDataVersion() != 0;
        } else {
            return false;
        }
    }

    /**
     * Set by asyncGetInstapicSkins before the task runs and only read afterwards.
     */
    private class GetInstapicSkinsTaskInput {
        int appModuleId;
        int offset;
        int limit;
    }

    private class GetInstapicSkinsTaskOutput {
        List<InstapicSkin> instapicSkinList;
        boolean thereAreMore;
    }

    /**
     * Pages through the stored skins of one module; the module id is also used as the list id in
     * the skins table.
     */
    private class GetInstapicSkinsTask extends CustomAsyncTask<GetInstapicSkinsTaskInput, GetInstapicSkinsTaskOutput> {
        @Override
        protected GetInstapicSkinsTaskOutput executeInBackground(GetInstapicSkinsTaskInput input) throws Throwable {
            GetInstapicSkinsTaskOutput getInstapicSkinsTaskOutput = new GetInstapicSkinsTaskOutput();
            getInstapicSkinsTaskOutput.instapicSkinList = new ArrayList<InstapicSkin>();
            getInstapicSkinsTaskOutput.thereAreMore = false;
            InstapicSkinListExtended instapicSkinListExtended = InstapicSkinListExtendedStorage.getListExtended(input.appModuleId);
            // With no stored list for the module the task still succeeds, reporting an empty list
            // and thereAreMore false through onOk rather than an error.
            if (instapicSkinListExtended == null) {
                return getInstapicSkinsTaskOutput;
            }
            InstapicSkinListExtendedStorage.GetInstapicSkinsResult result = InstapicSkinListExtendedStorage.getInstapicSkins(input.appModuleId, input.offset, input.limit);
            if (result == null) {
                return getInstapicSkinsTaskOutput;
            }
            getInstapicSkinsTaskOutput.instapicSkinList = result.instapicSkinList;
            getInstapicSkinsTaskOutput.thereAreMore = result.thereAreMore;

            return getInstapicSkinsTaskOutput;
        }

        @Override
        protected void onOk(int requestId, GetInstapicSkinsTaskInput input, GetInstapicSkinsTaskOutput output) {
            // Output goes to every listener, not only to the caller of asyncGetInstapicSkins.
            reportListenersGetInstapicSkinsOk(requestId, input.appModuleId, output.instapicSkinList, output.thereAreMore);
        }

        @Override
        protected void onError(int requestId, GetInstapicSkinsTaskInput input, Throwable e) {
            reportListenersGetInstapicSkinsError(requestId, input.appModuleId);
        }
    }

    /**
     * Queues a read of up to limit skins, skipping the first offset rows; the result arrives
     * through the listener callbacks, and the int returned is whatever executeAsync gives for this
     * task.
     */
    public int asyncGetInstapicSkins(int appModuleId, int offset, int limit) {
        GetInstapicSkinsTaskInput input = new GetInstapicSkinsTaskInput();
        input.appModuleId = appModuleId;
        input.offset = offset;
        input.limit = limit;

        GetInstapicSkinsTask getInstapicSkinsTask = new GetInstapicSkinsTask();
        return getInstapicSkinsTask.executeAsync(input);
    }

    /**
     * Reports the stored list's own downloading flag; with no stored list it answers false.
     */
    public boolean isDataDownloading(int appModuleId) {
        InstapicSkinListExtended instapicSkinListExtended = InstapicSkinListExtendedStorage.getListExtended(appModuleId);
        if (instapicSkinListExtended != null) {
            return instapicSkinListExtended.isDataDownloading();
        } else {
            return false;
        }
    }

    public int getInstapicSkinsCount(int appModuleId) {
        return InstapicSkinListExtendedStorage.getInstapicSkinsCount(appModuleId);
    }

    /**
     * Chooses a refresh path from the stored list. If no list is stored, or the list is idle with
     * data version 0, it does a full download from dataServiceUrl. If the list is idle with a
     * nonzero version, say 5, it runs a version check at versionServiceUrl that may lead to a
     * download. Any non-idle state starts nothing, so repeated calls while a download runs are
     * ignored.
     */
    public void startDownloadData(final int appModuleId, final String versionServiceUrl, final String dataServiceUrl) {
        InstapicSkinListExtended instapicSkinListExtended = InstapicSkinListExtendedStorage.getListExtended(appModuleId);
        if (instapicSkinListExtended == null) {
            starDownloadDataService(appModuleId, dataServiceUrl);
        } else if (instapicSkinListExtended.isIdle()) {
            if (instapicSkinListExtended.getCurrentDataVersion() == 0) {
                starDownloadDataService(appModuleId, dataServiceUrl);
            } else {
                startModuleDataVersionService(appModuleId, versionServiceUrl, dataServiceUrl);
            }
        } else {
            // not idle: nothing is started
        }
    }



    private class GetInstapicSkinDetailsTaskInput {
        int appModuleId;
        int position;
        GetInstapicSkinDetailsListener getInstapicSkinDetailsListener;
    }

    private class GetInstapicSkinDetailsTaskOutput {
        InstapicSkin instapicSkin;
    }

    /**
     * Looks up one skin by its position within the module's list.
     */
    private class GetInstapicSkinDetailsTask extends CustomAsyncTask<GetInstapicSkinDetailsTaskInput, GetInstapicSkinDetailsTaskOutput> {
        @Override
        protected GetInstapicSkinDetailsTaskOutput executeInBackground(GetInstapicSkinDetailsTaskInput input) throws Throwable {
            GetInstapicSkinDetailsTaskOutput getInstapicSkinDetailsTaskOutput = new GetInstapicSkinDetailsTaskOutput();
            getInstapicSkinDetailsTaskOutput.instapicSkin = null;

            // Null when no skin has that position; that null is still delivered through
            // onGetInstapicSkinDetailsOk.
            getInstapicSkinDetailsTaskOutput.instapicSkin = InstapicSkinListExtendedStorage.getInstapicSkin(input.appModuleId, input.position);

            return getInstapicSkinDetailsTaskOutput;
        }

        @Override
        protected void onOk(int requestId, GetInstapicSkinDetailsTaskInput input, GetInstapicSkinDetailsTaskOutput output) {
            input.getInstapicSkinDetailsListener.onGetInstapicSkinDetailsOk(requestId, output.instapicSkin);
        }

        @Override
        protected void onError(int requestId, GetInstapicSkinDetailsTaskInput input, Throwable e) {
            input.getInstapicSkinDetailsListener.onGetInstapicSkinDetailsError(requestId);
        }
    }

    public int asyncGetInstapicSkinDetails(int appModuleId, int position, GetInstapicSkinDetailsListener getInstapicSkinDetailsListener) {
        // Checked here because onOk and onError both call the listener without a null test.
        if (getInstapicSkinDetailsListener == null) {
            throw new RuntimeException("getInstapicSkinDetailsListener cannot be null");
        }
        GetInstapicSkinDetailsTaskInput input = new GetInstapicSkinDetailsTaskInput();
        input.appModuleId = appModuleId;
        input.position = position;
        input.getInstapicSkinDetailsListener = getInstapicSkinDetailsListener;

        GetInstapicSkinDetailsTask getInstapicSkinDetailsTask = new GetInstapicSkinDetailsTask();
        return getInstapicSkinDetailsTask.executeAsync(input);
    }

    /**
     * Checks the server's data version first and downloads only if the stored list says an update
     * is needed.
     */
    private void startModuleDataVersionService(final int appModuleId, String versionServiceUrl, final String dataServiceUrl) {
        // new Handler() binds to the calling thread's Looper, so this method and
        // starDownloadDataService must run on a thread that has one; ResultReceiver then delivers
        // onReceiveResult on that thread.
        Handler handler = new Handler();
        ResultReceiver resultReceiver  = new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // 1 = service finished OK
                if (resultCode == BaseService.STATUS_OK) {
                    // Re-reads the stored list when the result arrives instead of using the state
                    // from when the check started, so the decision sees the list as it is stored
                    // now.
                    InstapicSkinListExtended instapicSkinListExtended = InstapicSkinListExtendedStorage.getListExtended(appModuleId);
                    if (instapicSkinListExtended != null) {
                        if (instapicSkinListExtended.mustUpdate()) {
                            // The idle test is repeated because another refresh may have started
                            // while the check ran; a non-OK version result ends here without
                            // notifying any listener.
                            if (instapicSkinListExtended.isIdle()) {
                                starDownloadDataService(appModuleId, dataServiceUrl);
                            }
                        }
                    }
                }
            }
        };

        InstapicDataVersionService.start(appModuleId, versionServiceUrl, resultReceiver);
    }

    private void starDownloadDataService(final int appModuleId, String dataServiceUrl) {
        // Listeners hear the start before the service is launched, so it reaches them ahead of the
        // matching finished or error call.
        reportListenersUpdateDataStarted(appModuleId);
        Handler handler = new Handler();
        ResultReceiver resultReceiver  = new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // 1 = service finished OK
                if (resultCode == BaseService.STATUS_OK) {
                    reportListenersUpdateDataFinished(appModuleId);
                } else {
                    reportListenersUpdateDataError(appModuleId);
                }
            }
        };

        InstapicDownloadService.start(appModuleId, dataServiceUrl, resultReceiver);
    }
}
