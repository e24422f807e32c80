/*
 * Wraps a single EventListExtendedDbHelper behind static methods, so callers read and write module
 * lists and events without holding a helper. Upserts look the row up first and then insert or
 * update it. Event paging asks the helper for one row more than requested, to learn whether
 * another page exists. putEvents applies an incremental download by deleting removal entries and
 * upserting the rest.
 */
package com.dravodex.adianteapps.lib.events.storagemanager.storage;

import android.util.Log;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.events.model.Event;
import com.dravodex.adianteapps.lib.events.model.EventListExtended;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventListExtendedStorage {

    /**
     * Created when the class loads, using whatever Configuration.getContext returns at that
     * moment, so the context must be available before the first static call.
     */
    private static EventListExtendedStorage _instance = new EventListExtendedStorage();
    private EventListExtendedDbHelper eventListExtendedDbHelper = null;

    private EventListExtendedStorage() {

        super();

        try {
            eventListExtendedDbHelper = new EventListExtendedDbHelper(Configuration.getContext());

        } catch (Throwable e) {

            Log.e("AdianteApps", "Error initializing EventListExtendedDbHelper", e);
            // This runs during static initialization, so the class fails to load; later uses throw
            // NoClassDefFoundError.
            throw new RuntimeException(e);
        }
    }

    public static class GetEventsResult {
        public List<Event> eventList;
        public boolean thereAreMore;
    }

    public static EventListExtended getListExtended(int appModuleId) {

        return _instance.eventListExtendedDbHelper.findList(appModuleId);
    }

    /**
     * Checks first because a plain insert for an existing module id would be rejected by the
     * primary key.
     */
    public static void putListExtended(EventListExtended eventListExtended) {

        if (EventListExtendedStorage.getListExtended(eventListExtended.getAppModuleId()) == null) {

            _instance.eventListExtendedDbHelper.insertList(eventListExtended);

        } else {

            _instance.eventListExtendedDbHelper.updateList(eventListExtended);
        }

    }

    public static GetEventsResult getEvents(int listId, Date referenceDate, int getEventMode, int offset, int limit) {

        // Asks for limit + 1 rows. For example, with limit 10 up to 11 rows come back; an 11th row
        // means another page exists, so it is dropped and thereAreMore is set.
        List<Event> eventList = _instance.eventListExtendedDbHelper.getEvents(listId, referenceDate, getEventMode, offset, limit + 1);
        boolean thereAreMore = false;

        if (eventList == null) {

            eventList = new ArrayList<>();
        }

        if (eventList.size() > limit) {

            eventList = eventList.subList(0, limit);
            thereAreMore = true;
        }

        GetEventsResult getEventsResult = new GetEventsResult();
        getEventsResult.eventList = eventList;
        getEventsResult.thereAreMore = thereAreMore;

        return getEventsResult;
    }

    public static void removeAllEvents(int listId) {

        _instance.eventListExtendedDbHelper.removeAllEventsFromList(listId);
    }

    public static void putEvent(int listId, Event event) {

        // The lookup spans all lists, so an event already stored under another list is updated and
        // moved to listId.
        if (_instance.eventListExtendedDbHelper.findEvent(event.getId()) == null) {

            _instance.eventListExtendedDbHelper.insertEvent(listId, event);

        } else {

            _instance.eventListExtendedDbHelper.updateEvent(listId, event);
        }

    }

    public static void putEvents(int listId, List<Event> eventList) {

        // A null list does nothing. Entries are applied in order, so if one id is removed and then
        // added again, the event ends up stored.
        if (eventList == null) return;

        // Iterates over the list
        for (int i = 0; i < eventList.size(); i++) {

            Event event = eventList.get(i);

            // A removal entry needs only its id; the event is deleted from whatever list holds it.
            if (event.isIncrementalTypeRemove()) {

                _instance.eventListExtendedDbHelper.removeEvent(event.getId());

            } else {

                putEvent(listId, event);
            }
        }
    }

}
