/*
 * Lists one app module's events from local storage, page by page, while EventsStorageManager
 * refreshes that storage from the network. After the UI is built, onPostCreateActivity registers
 * the activity as a listener, shows a spinner if a download is already running, starts a download
 * and asks for the first 40 events. Each query returns a token, and replies with an older token,
 * another module id or no pending request are dropped. When a download finishes, the first page is
 * read again and replaces the list. Scrolling appends more pages through onMoreEventsRequested.
 * The listener is unregistered in onDestroy.
 */
package com.dravodex.adianteapps.lib.events.activity;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.activity.AppModuleStartBaseActivity;
import com.dravodex.adianteapps.lib.events.model.AppModuleEvents;
import com.dravodex.adianteapps.lib.events.model.Event;
import com.dravodex.adianteapps.lib.events.storagemanager.EventsStorageManager;
import com.dravodex.adianteapps.lib.events.view.EventListView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EventsActivity extends AppModuleStartBaseActivity implements EventsStorageManager.EventsStorageManagerListener, EventListView.EventListViewListener {

    /**
     * Idle means no query is pending; RetrievingFirstPage makes the reply replace the list, and
     * RetrievingNewPage makes it append.
     */
    private enum EventsActivity_Status {
        Idle,
        RetrievingFirstPage,
        RetrievingNewPage,
    }

    /**
     * The page size is used both for the first page and for every later page.
     */
    public static int EventsActivity_EVENTS_PER_PAGE = 40;

    private EventListView eventListView;

    private EventsStorageManager eventsStorageManager;

    private EventsActivity_Status status = EventsActivity_Status.Idle;
    /**
     * Holds the token of the latest query; a reply carrying any other token belongs to a request
     * that has been superseded.
     */
    private int storageManagerAsyncToken = 0;

    /**
     * Holds the date passed to every query; the value set here is replaced in onPreCreateActivity
     * before any query runs.
     */
    private Date referenceDate = new Date();
    private AppModuleEvents appModuleEvents;

    @Override
    protected void onPreCreateActivity(Bundle savedInstanceState) {
        super.onPreCreateActivity(savedInstanceState);

        appModuleEvents = new AppModuleEvents(appModule);

        // ask for all future events
        Calendar c = Calendar.getInstance();
        // Only year, month and day change, so the reference date becomes 1 January 1900 at the
        // current time of day, instead of now.
        c.set(Calendar.YEAR, 1900);
        c.set(Calendar.MONTH, Calendar.JANUARY);
        c.set(Calendar.DATE, 1);
        this.referenceDate = c.getTime();
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        this.buildUi();
    }

    @Override
    protected void onPostCreateActivity(Bundle savedInstanceState) {
        super.onPostCreateActivity(savedInstanceState);

        this.eventsStorageManager = EventsStorageManager.getInstance();
        this.eventsStorageManager.registerListener(this);

        // If this module's download started before the activity registered, the start callback was
        // missed, so it is replayed here to show the spinner.
        if( this.eventsStorageManager.isDataDownloading(this.appModuleId) ) {
            this.onUpdateDataStarted(this.appModuleId);
        }
        this.eventsStorageManager.startDownloadData(this.appModuleId, this.appModuleEvents.getVersionServiceUrl(), this.appModuleEvents.getDataServiceUrl());

        // The first page is read from local storage at once, without waiting for the download, and
        // is read again when onUpdateDataFinished arrives.
        this.startRetrievingFirstPage();
    }

    @Override
    protected void onDestroy() {
        if( this.eventsStorageManager != null ) {
            this.eventsStorageManager.unregisterListener(this);
        }
        super.onDestroy();
    }

    private void buildUi() {
        this.eventListView = new EventListView(this, this);
        appModuleBaseActivityMainContainer.addView(this.eventListView);
    }

    private void startRetrievingFirstPage() {
        // There is no Idle check here, so a first-page request always takes over: a pending page
        // query with token 3 is dropped when the first-page query gets token 4.
        this.status = EventsActivity_Status.RetrievingFirstPage;
        this.storageManagerAsyncToken = this.eventsStorageManager.asyncGetFutureEvents(this.appModuleId, this.referenceDate, 0, EventsActivity_EVENTS_PER_PAGE);
    }

    private void startRetrievingNewPage(int offset) {
        // Only one page query runs at a time; a request made while busy is dropped, not queued, so
        // the list view has to ask again later.
        if(this.status != EventsActivity_Status.Idle) {
            return;
        }

        this.status = EventsActivity_Status.RetrievingNewPage;
        this.storageManagerAsyncToken = this.eventsStorageManager.asyncGetFutureEvents(this.appModuleId, this.referenceDate, offset, EventsActivity_EVENTS_PER_PAGE);
    }


    /*************************************************/
    /* EventsStorageManager.EventsStorageManagerListener */
    /***********************************************/

    @Override
    public void onGetFutureEventsOk(int asyncToken, int appModuleId, List<Event> events, boolean limitReached) {
        // always check if async token is the latest one
        if(asyncToken != this.storageManagerAsyncToken) {
            return;
        }

        // always check if appModuleId is correct
        if(appModuleId != this.appModuleId) {
            return;
        }

        // check if we're expecting data
        if(this.status != EventsActivity_Status.RetrievingFirstPage && this.status != EventsActivity_Status.RetrievingNewPage) {
            return;
        }

        // The status decides whether the rows replace or extend the list; limitReached is passed
        // on in both cases.
        if(this.status == EventsActivity_Status.RetrievingFirstPage) {
            this.eventListView.replaceEvents(events, limitReached);

        } else if(this.status == EventsActivity_Status.RetrievingNewPage) {
            this.eventListView.addMoreEvents(events, limitReached);
        }

        // Returning to Idle is what lets the next onMoreEventsRequested start a query.
        this.status = EventsActivity_Status.Idle;
    }

    @Override
    public void onGetFutureEventsError(int asyncToken, int appModuleId) {
        // always check if async token is the latest one
        if(asyncToken != this.storageManagerAsyncToken) {
            return;
        }

        // always check if appModuleId is correct
        if(appModuleId != this.appModuleId) {
            return;
        }

        // check if we're expecting data
        if(this.status != EventsActivity_Status.RetrievingFirstPage && this.status != EventsActivity_Status.RetrievingNewPage) {
            return;
        }

        // On error the list is left as it was; only the status is reset, so that later pages can
        // still be requested.
        this.status = EventsActivity_Status.Idle;

        Log.e("AdianteApps", "EventsActivity: Error retrieving events from local storage");
    }

    @Override
    public void onUpdateDataStarted(int appModuleId) {
        // check if event is relevant to this activity. It could be another appModule's data downloading without feedback
        if(appModuleId != this.appModuleId) {
            return;
        }

        // This module's download is running, so the action bar shows its spinner until a finished
        // or error callback hides it.
        this.actionBar.showSpinningWheel(null);
    }

    @Override
    public void onUpdateDataFinished(int appModuleId) {
        // always check if appModuleId is correct
        if(appModuleId != this.appModuleId) {
            return;
        }

        // always hide spinning wheel
        this.actionBar.hideSpinningWheel();

        // internet ok. Refresh data from db
        this.startRetrievingFirstPage();
    }

    @Override
    public void onUpdateDataError(int appModuleId) {
        // always check if appModuleId is correct
        if(appModuleId != this.appModuleId) {
            return;
        }

        // The spinner is hidden on error as well, so a failed download does not leave it spinning.
        this.actionBar.hideSpinningWheel();

        // notify the network error only when no data has been downloaded yet
        if(this.eventsStorageManager != null && !this.eventsStorageManager.hasDataDownloaded(appModuleId)) {
            Toast.makeText(this, R.string.generic_network_error, Toast.LENGTH_SHORT).show();
        }
    }

    /*************************************/
    /* EventListView.EventListViewListener */
    /***********************************/

    @Override
    public void onEventClicked(Event event) {
        // open event details
        EventDetailsActivity.start(this, this.appCode, this.appModuleId, event, null);
    }

    @Override
    public void onMoreEventsRequested(int currentOffset) {
        // request offset data from db
        this.startRetrievingNewPage(currentOffset);
    }
}
