package com.dravodex.adianteapps.lib.events.storagemanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.dravodex.adianteapps.lib.core.helper.CustomAsyncTask;
import com.dravodex.adianteapps.lib.core.network.BaseService;
import com.dravodex.adianteapps.lib.events.model.Event;
import com.dravodex.adianteapps.lib.events.model.EventListExtended;
import com.dravodex.adianteapps.lib.events.network.EventsDataVersionService;
import com.dravodex.adianteapps.lib.events.network.EventsDownloadService;
import com.dravodex.adianteapps.lib.events.storagemanager.storage.EventListExtendedStorage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventsStorageManager {

    public static final int GET_EVENTS_MODE_FUTURE = 1;
    public static final int GET_EVENTS_MODE_PAST = 2;

    public interface EventsStorageManagerListener {
        void onUpdateDataStarted(int appModuleId);
        void onUpdateDataFinished(int appModuleId);
        void onUpdateDataError(int appModuleId);
        void onGetFutureEventsOk(int taskId, int appModuleId, List<Event> eventList, boolean thereAreMoreEvents);
        void onGetFutureEventsError(int taskId, int appModuleId);
    }

    /**
     * Input bundle for one background read; getEventsMode holds one of the GET_EVENTS_MODE_*
     * constants.
     */
    private class GetEventsTaskInput {
        int appModuleId;
        Date referenceDate;
        int getEventsMode;
        int offset;
        int limit;
    }

    private class GetEventsTaskOutput {
        List<Event> eventList;
        boolean thereAreMore;
    }

    private class GetEventsTask extends CustomAsyncTask<GetEventsTaskInput, GetEventsTaskOutput> {

        @Override
        protected GetEventsTaskOutput executeInBackground(GetEventsTaskInput input) throws Throwable {

            GetEventsTaskOutput output = new GetEventsTaskOutput();
            output.eventList = new ArrayList<>();
            output.thereAreMore = false;

            // No stored list row for the module means nothing was downloaded yet, so an empty list
            // with thereAreMore false is reported as success, not as an error.
            EventListExtended eventListExtended = EventListExtendedStorage.getListExtended(input.appModuleId);
            if (eventListExtended == null) return output;


            // Moves the reference date back one day so that events of the previous 24 hours are included
            Date requestDate = new Date(input.referenceDate.getTime() - 1000L * 60L * 60L * 24L);

            // Passes appModuleId as the list id, so events are stored keyed by the module id.
            EventListExtendedStorage.GetEventsResult result = EventListExtendedStorage.getEvents(
                    input.appModuleId,
                    requestDate,
                    input.getEventsMode,
                    input.offset,
                    input.limit
            );

            if (result == null) return output;

            output.eventList = result.eventList;
            output.thereAreMore = result.thereAreMore;

            return output;
        }

        @Override
        protected void onError(int taskId, GetEventsTaskInput input, Throwable e) {
            // Both outcomes are reported under the future-events callbacks even though the task
            // accepts a past mode; the caller matches results by the returned taskId.
            reportListenersGetFutureEventsError(taskId, input.appModuleId);
        }

        @Override
        protected void onOk(int taskId, GetEventsTaskInput input, GetEventsTaskOutput output) {
            reportListenersGetFutureEventsOk(taskId, input.appModuleId, output.eventList, output.thereAreMore);
        }
    }

    /**
     * Created eagerly at class load, so the null check in getInstance only matters if the field is
     * cleared.
     */
    private static EventsStorageManager _instance = new EventsStorageManager();

    public static EventsStorageManager getInstance() {

        if (null == _instance) {
            _instance = new EventsStorageManager();
        }

        return _instance;
    }

    private ArrayList<EventsStorageManagerListener> listeners;

    private EventsStorageManager() {
        listeners = new ArrayList<>();
    }

    public boolean hasDataDownloaded(int appModuleId) {

        EventListExtended eventListExtended = EventListExtendedStorage.getListExtended(appModuleId);
        if (eventListExtended == null) return false;

        // A data version of 0 is the marker for a list row that exists but has never completed a
        // download.
        return (eventListExtended.getCurrentDataVersion() != 0);

    }

    public int asyncGetFutureEvents(int appModuleId, Date referenceDate, int offset, int limit) {

        GetEventsTaskInput input = new GetEventsTaskInput();

        input.appModuleId = appModuleId;
        input.referenceDate = referenceDate;
        input.getEventsMode = GET_EVENTS_MODE_FUTURE;
        input.offset = offset;
        input.limit = limit;

        // Returns the task id that will be passed back in onGetFutureEventsOk or
        // onGetFutureEventsError, so callers with several pending requests can tell the replies
        // apart.
        return new GetEventsTask().executeAsync(input);
    }

    public boolean isDataDownloading(int appModuleId) {

        EventListExtended eventListExtended = EventListExtendedStorage.getListExtended(appModuleId);
        if (eventListExtended == null) return false;

        return eventListExtended.isDataDownloading();
    }

    /**
     * Launches the update process of the module data. This process checks, with the remote
     * service, the version of the current application data and, if there is one newer version
     * of the data in that service, a new update is requested.
     * This method run asynchronously, so that THE CALLER IS NOT BLOCKED while the connection is operating.
     * If there are events subscribers, they are notified about the current process status.
     * Once the process has finished, if there have been no errors, the updated data is down on the local DB.
     * @param appModuleId
     * @param appModuleDataVersionServiceUrl
     * @param appModuleDataDownloadServiceUrl
     */
    public void startDownloadData(int appModuleId, String appModuleDataVersionServiceUrl, String appModuleDataDownloadServiceUrl) {

        // Runs a database query on the calling thread before any service is started.
        EventListExtended eventListExtended = EventListExtendedStorage.getListExtended(appModuleId);

        if (eventListExtended == null) {
            // There is no cached data. Make a full update
            starDownloadDataService(appModuleId, appModuleDataDownloadServiceUrl);
        } else {
            // Checks that there is not other process running
            if (eventListExtended.isIdle()) {
                // The module had no update process running. Check if we can launch a new one
                if (eventListExtended.getCurrentDataVersion() == 0) {
                    // The data has not been downloaded yet. A full update is requested.
                    starDownloadDataService(appModuleId, appModuleDataDownloadServiceUrl);
                } else {
                    // There is an old version of the data in the local cache, and it should be checked if there is a newer one in the server.
                    startModuleDataVersionService(appModuleId, appModuleDataVersionServiceUrl, appModuleDataDownloadServiceUrl);
                }
            }
        }
    }

    private void startModuleDataVersionService(final int appModuleId, String appModuleDataVersionServiceUrl, final String appModuleDataDownloadServiceUrl) {

        // The Handler is bound to the looper of the calling thread, so this must be called from a
        // thread with a looper, and results are delivered on it.
        EventsDataVersionService.start(appModuleId, appModuleDataVersionServiceUrl, new ResultReceiver(new Handler()) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {

                switch (resultCode) {

                    // Only result code 1 is acted on; any other code from the version check is
                    // ignored silently, and listeners never hear about it.
                    case BaseService.STATUS_OK:

                        // Checks if data must be updated
                        EventListExtended eventListExtended = EventListExtendedStorage.getListExtended(appModuleId);
                        // The list is re-read because the version service may have changed it;
                        // isIdle is rechecked so a download started meanwhile is not duplicated.
                        if (eventListExtended != null && eventListExtended.mustUpdate() && eventListExtended.isIdle()) {

                            starDownloadDataService(appModuleId, appModuleDataDownloadServiceUrl);
                        }

                        break;

                }
            }
        });
    }

    private void starDownloadDataService(final int appModuleId, final String appModuleDataDownloadServiceUrl) {

        // Reports to listeners
        reportListenersUpdateDataStarted(appModuleId);

        // Launches a new service instance
        EventsDownloadService.start(appModuleId, appModuleDataDownloadServiceUrl, new ResultReceiver(new Handler()) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {

                switch (resultCode) {

                    case BaseService.STATUS_OK:
                        // The service finished successfully

                        reportListenersUpdateDataFinished(appModuleId);

                        break;

                    default:
                        // Every code other than 1 counts as failure.
                        reportListenersUpdateDataError(appModuleId);
                        break;
                }
            }
        });
    }

    /**
     * Adds a subscriber for events.
     * @param listener
     */
    public void registerListener(EventsStorageManagerListener listener) {

        // The same listener added twice gets every notification twice; listeners are held strongly
        // until unregistered.
        listeners.add(listener);
    }

    /**
     * Removes a subscriber for events.
     * @param listener
     */
    public void unregisterListener(EventsStorageManagerListener listener) {

        listeners.remove(listener);
    }

    /**
     * Notifies subscribers.
     */
    private void reportListenersUpdateDataStarted(int appModuleId) {

        // Iterates the live list, so a listener that registers or unregisters from inside its
        // callback causes a ConcurrentModificationException.
        for (EventsStorageManagerListener listener : listeners) {
            listener.onUpdateDataStarted(appModuleId);
        }
    }

    /**
     * Notifies subscribers.
     */
    private void reportListenersUpdateDataFinished(int appModuleId) {

        for (EventsStorageManagerListener listener : listeners) {
            listener.onUpdateDataFinished(appModuleId);
        }
    }

    /**
     * Notifies subscribers.
     */
    private void reportListenersUpdateDataError(int appModuleId) {

        for (EventsStorageManagerListener listener : listeners) {
            listener.onUpdateDataError(appModuleId);
        }
    }

    /**
     * Notifies subscribers.
     */
    private void reportListenersGetFutureEventsOk(int taskId, int appModuleId, List<Event> eventList, boolean thereAreMoreEvents) {

        for (EventsStorageManagerListener listener : listeners) {
            listener.onGetFutureEventsOk(taskId, appModuleId, eventList, thereAreMoreEvents);
        }
    }

    /**
     * Notifies subscribers.
     */
    private void reportListenersGetFutureEventsError(int taskId, int appModuleId) {

        for (EventsStorageManagerListener listener : listeners) {
            listener.onGetFutureEventsError(taskId, appModuleId);
        }
    }

}
