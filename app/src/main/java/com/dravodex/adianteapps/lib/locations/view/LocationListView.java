/*
 * Lists locations on BaseListView page by page. replaceLocations shows a new first page and
 * scrolls back to the top, and addMoreLocations appends a further page, skipping any id that is
 * already shown. Both take a thereAreMore flag, like the one from
 * LocationListExtendedStorage.getLocationsNearLatLng, which tells the base list whether scrolling
 * may ask for more. When it does, onScrollForMoreItems passes the current row count to the
 * listener as the next offset. Clicks pass the row's Location to the listener, which the
 * constructor requires.
 */
package com.dravodex.adianteapps.lib.locations.view;

import android.content.Context;
import android.view.View;

import com.dravodex.adianteapps.lib.core.view.list.BaseListView;
import com.dravodex.adianteapps.lib.locations.model.Location;

import java.util.ArrayList;
import java.util.List;

public class LocationListView extends BaseListView {

    public static final String LocationListView_THEME_TABLE = "table1";

    public static interface LocationListViewListener {
        public void onMoreLocationsRequested(int offset);
        public void onLocationClicked(Location location);
    }

    // -- properties

    private LocationListViewListener locationListViewListener;

    private List<Location> locationList = null;

    // -- lifecycle

    public LocationListView(Context context, LocationListViewListener iLocationListViewListener) {
        super(context, LocationListView_THEME_TABLE);

        if(iLocationListViewListener == null) {
            // A null listener fails at construction, so the scroll and click callbacks can call it
            // without a check.
            throw new RuntimeException("_locationListViewListener CANNOT be null");
        }

        locationList = new ArrayList<Location>();

        locationListViewListener = iLocationListViewListener;

        configureListView();
    }

    public void replaceLocations(List<Location> iLocationList, boolean thereAreMore) {

        // Unlike addMoreLocations, an empty list is accepted here and clears the rows; the list
        // must not be null because its size is read below.
        locationList = iLocationList;

        if(thereAreMore) {
            notifyThereAreMoreItems();
        } else {
            notifyNoMoreItems();
        }

        notifyDataSetChanged();

        if(iLocationList.size() > 0) {
            // Scrolling to the top happens only when there is a row to select.
            setSelectionFromTop(0,0);
        }
    }

    public void addMoreLocations(List<Location> iLocationList, boolean thereAreMore) {

        if(iLocationList == null) {
            return;
        }

        if(iLocationList.size() == 0) {
            return;
        }

        // A new list is built instead of adding to the current one, so a list passed earlier,
        // which may be a subList view, is never changed.
        List<Location> updatedLocationList = new ArrayList<Location>();

        updatedLocationList.addAll(locationList);

        // Duplicates are matched by getId().equals, so each new location needs a non-null id.
        // Because accepted locations join updatedLocationList, repeats within the same page are
        // skipped too. Example: shown A, B, C and page B, D, D give A, B, C, D.
        for(int i = 0; i<iLocationList.size(); i++) {

            boolean exists = false;

            Location newLocation = iLocationList.get(i);

            for(int j = 0; j < updatedLocationList.size(); j++) {
                Location oldLocation = updatedLocationList.get(j);
                if(newLocation.getId().equals(oldLocation.getId())) {
                    exists = true;
                    break;
                }
            }

            if(!exists) {
                updatedLocationList.add(newLocation);
            }
        }

        locationList = updatedLocationList;

        // The flag is applied even if every location in the page was a duplicate, so the next
        // scroll can still request more.
        if(thereAreMore) {
            notifyThereAreMoreItems();
        } else {
            notifyNoMoreItems();
        }

        notifyDataSetChanged();
    }

    // -- BaseListView abstract

    protected int getItemCount() {
        return locationList.size();
    }

    protected Object getItem(int position) {
        return locationList.get(position);
    }

    protected View getItemViewInstance() {
        return new LocationListItemView(getContext(), LocationListView_THEME_TABLE);
    }

    protected void fillItem(View view, int position) {
        LocationListItemView locationListItemView = (LocationListItemView)view;
        locationListItemView.fillItem(locationList.get(position));
    }

    protected boolean onScrollForMoreItems() {

        // The offset is the number of unique rows shown: example, 20 rows ask for offset 20. If
        // duplicates were skipped, this offset is smaller than the total number of rows received
        // so far.
        locationListViewListener.onMoreLocationsRequested(locationList.size());

        return true;
    }

    protected void onItemClicked(int position, View view) {
        locationListViewListener.onLocationClicked(locationList.get(position));
    }

    protected long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }
}
