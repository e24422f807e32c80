/*
 * Lists events in a paging list and groups them under a year header wherever the year changes.
 * replaceEvents and addMoreEvents swap in a new list and tell the base list whether more pages
 * exist. They then recompute which event ids start a year group and refresh, and fillItem reads
 * that id map to decide each row's header. Scrolling to the end asks the listener for the next
 * page with the current count as offset, and clicks are handed to the listener with the tapped
 * event.
 */
package com.dravodex.adianteapps.lib.events.view;

import android.content.Context;
import android.view.View;

import com.dravodex.adianteapps.lib.core.helper.DateUtil;
import com.dravodex.adianteapps.lib.core.view.list.BaseListView;
import com.dravodex.adianteapps.lib.events.model.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventListView extends BaseListView {

    /**
     * Backing list for the adapter methods; both update methods replace it rather than change it
     * in place.
     */
    private List<Event> eventList = null;
    /**
     * Holds only ids of events that open a year group, always mapped to true; a missing id means
     * no header.
     */
    private HashMap<String, Boolean> eventIdShowHeaderHash = new HashMap<String, Boolean>();
    private EventListViewListener eventListViewListener;

    /**
     * Theme path shared by this list and every item view it creates.
     */
    public static final String EventListView_THEME_TABLE = "table1";

    public EventListView(Context context, EventListViewListener _eventListViewListener) {
        super(context, EventListView_THEME_TABLE);

        if (_eventListViewListener == null) {
            throw new RuntimeException("_eventListViewListener CANNOT be null");
        }

        eventList = new ArrayList<Event>();
        eventListViewListener = _eventListViewListener;
        configureListView();
    }

    public void replaceEvents(List<Event> newEventList, boolean hasMoreEvents) {
        this.eventList = newEventList;
        if (hasMoreEvents) {
            notifyThereAreMoreItems();
        } else {
            notifyNoMoreItems();
        }
        signalItemsWithHeader();
        notifyDataSetChanged();
        if (newEventList.size() > 0) {
            // Jumps back to the top only when the new list has rows; an empty list keeps the
            // current position.
            setSelectionFromTop(0, 0);
        }
    }

    public void addMoreEvents(List<Event> newEventList, boolean hasMoreEvents) {
        // An empty or null page returns before the more-items state is touched, so the previous
        // state stays.
        if (newEventList == null || newEventList.size() == 0) {
            return;
        }

        List<Event> tempList = new ArrayList<Event>();
        tempList.addAll(eventList);

        // Checks ids against tempList, which grows as new events are appended, so an event is
        // dropped both when it is already loaded and when it repeats earlier in the same page;
        // each check is a linear scan.
        for (Event eventFromNewList : newEventList) {
            boolean found = false;
            for (Event eventFromOriginalList : tempList) {
                if (eventFromNewList.getId().equals(eventFromOriginalList.getId())) {
                    found = true;
                    break;
                }
            }
            if (found) {
                continue;
            }
            tempList.add(eventFromNewList);
        }

        this.eventList = tempList;

        if (hasMoreEvents) {
            notifyThereAreMoreItems();
        } else {
            notifyNoMoreItems();
        }
        signalItemsWithHeader();
        notifyDataSetChanged();
    }

    private void signalItemsWithHeader() {
        eventIdShowHeaderHash.clear();
        if (eventList == null || eventList.size() == 0) {
            return;
        }
        // Walks the list in order and marks each event whose year differs from the one before it;
        // years A, A, B, B, A mark the first, third and fifth events, so one header per year needs
        // a list sorted by date. Starting at 0 means the first event is marked unless its year is
        // 0.
        int currentYear = 0;
        for (Event event : eventList) {
            int eventYear = DateUtil.yearInt(event.getEventDatetime());
            if (currentYear != eventYear) {
                currentYear = eventYear;
                eventIdShowHeaderHash.put(event.getId(), true);
            }
        }
    }

    @Override
    protected int getItemCount() {
        return eventList.size();
    }

    @Override
    protected Object getItem(int position) {
        return eventList.get(position);
    }

    @Override
    protected long getItemId(int position) {
        return 0;
    }

    @Override
    protected View getItemViewInstance() {
        return new EventListItemView(getContext(), EventListView_THEME_TABLE);
    }

    @Override
    protected void fillItem(View itemView, int position) {
        EventListItemView eventItemView = (EventListItemView) itemView;
        Event event = eventList.get(position);
        // Duplicate ids share one map entry, so every event whose id is marked gets a header.
        eventItemView.fillItem(event, eventIdShowHeaderHash.get(event.getId()) != null);
    }

    @Override
    protected boolean onScrollForMoreItems() {
        // The number of events already loaded serves as the offset for the next page requested.
        eventListViewListener.onMoreEventsRequested(eventList.size());
        return true;
    }

    @Override
    protected void onItemClicked(int position, View itemView) {
        eventListViewListener.onEventClicked(eventList.get(position));
    }

    public static interface EventListViewListener {
        void onMoreEventsRequested(int currentEventsLoadedOffset);

        void onEventClicked(Event event);
    }
}
