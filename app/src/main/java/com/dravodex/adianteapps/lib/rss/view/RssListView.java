/*
 * Shows a paged list of FeedEntry items, each drawn by an RssListItemView, and reports taps and
 * requests for the next page to the listener given at construction. The whole list is swapped with
 * replaceFeedEntries or grown with addMoreFeedEntries. Both tell the base list whether more items
 * remain and then refresh it, and the base class reads the data back through getItemCount, getItem
 * and fillItem.
 */
package com.dravodex.adianteapps.lib.rss.view;

import android.content.Context;
import android.view.View;

import com.dravodex.adianteapps.lib.core.view.list.BaseListView;
import com.dravodex.adianteapps.lib.rss.model.FeedEntry;

import java.util.ArrayList;
import java.util.List;

public class RssListView extends BaseListView {

	/** CONSTANTS **/

	public static final String RssListView_THEME_TABLE = "table1";

	/** LISTENER **/

	public static interface RssListViewListener {
		public void onFeedEntryClicked(String feedCode);

		public void onMoreFeedEntriesRequested(String lastFeedEntryByDatePagedCode);
	}

	/** PRIVATE ATTRIBUTES **/

	private RssListViewListener rssListViewListener;
	/**
	 * Holds the entries behind every position. replaceFeedEntries keeps the caller's list object
	 * itself, so later appends go into that same list.
	 */
	private List<FeedEntry> feedEntryList = null;

	/** CONSTRUCTOR **/

	public RssListView(Context context, RssListViewListener _rssListViewListener) {
		super(context, RssListView_THEME_TABLE);

		if (_rssListViewListener == null) {
			throw new RuntimeException("_rssListViewListener CANNOT be null");
		}

		feedEntryList = new ArrayList<FeedEntry>();
		rssListViewListener = _rssListViewListener;
		setDividerHeight(0);
		configureListView();
	}

	/** INTERFACE METHODS **/

	public void replaceFeedEntries(List<FeedEntry> _feedEntryList, boolean thereAreMoreItems) {
		if (_feedEntryList == null) {
			return;
		}

		feedEntryList = _feedEntryList;
		if (thereAreMoreItems) {
			notifyThereAreMoreItems();
		} else {
			notifyNoMoreItems();
		}
		notifyDataSetChanged();
		// Scrolls back to the top only when there is a first row to select.
		if (_feedEntryList.size() > 0) {
			setSelectionFromTop(0, 0);
		}
	}

	public void addMoreFeedEntries(List<FeedEntry> _feedEntryList, boolean thereAreMoreItems) {
		if (_feedEntryList == null) {
			return;
		}

		feedEntryList.addAll(_feedEntryList);
		if (thereAreMoreItems) {
			notifyThereAreMoreItems();
		} else {
			notifyNoMoreItems();
		}
		notifyDataSetChanged();
	}

	/** PROTECTED METHODS **/

	@Override
	protected int getItemCount() {
		return feedEntryList.size();
	}

	@Override
	protected Object getItem(int position) {
		return feedEntryList.get(position);
	}

	@Override
	protected View getItemViewInstance() {
		return new RssListItemView(getContext(), RssListView_THEME_TABLE);
	}

	@Override
	protected void fillItem(View view, int position) {
		RssListItemView rssListItemView = (RssListItemView) view;
		// The second argument is true only for the row at position 0.
		rssListItemView.fillItem(feedEntryList.get(position), position == 0);
	}

	@Override
	protected long getItemId(int position) {
		return 0;
	}

	@Override
	protected boolean onScrollForMoreItems() {
		// The code of the last loaded entry is the paging cursor: with entries A, B and C loaded,
		// the listener receives C's code.
		rssListViewListener.onMoreFeedEntriesRequested(feedEntryList.get(feedEntryList.size() - 1).getCode());
		return true;
	}

	@Override
	protected void onItemClicked(int position, View view) {
		rssListViewListener.onFeedEntryClicked(feedEntryList.get(position).getCode());
	}
}
