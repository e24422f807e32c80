/*
 * Abstract GridView that takes its data, item views and click handling from subclass hooks through
 * the inner GridViewBaseAdapter. A subclass must call configureGridView to install the scroll
 * listener, the click listener and the adapter. Until then the adapter is null and
 * notifyDataSetChanged does nothing. Paging uses the hasMoreItems flag, which starts false and
 * changes only through the notify methods. The scroll listener calls onScrollForMoreItems once the
 * last visible cell comes within getItemScrollLimit of the end.
 */
package com.dravodex.adianteapps.lib.core.view.grid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.dravodex.adianteapps.lib.R;

public abstract class BaseGridView extends GridView {

	protected String themePath							= null;
	protected boolean hasMoreItems						= false;
	protected GridViewBaseAdapter adapter				= null;
	
	public BaseGridView(Context _context, String _themePath) {
		super(_context);
		
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		this.themePath = _themePath;
		
		// A null theme path becomes an empty string, so later code never has to check it for null.
		if(this.themePath == null)
			this.themePath = "";
		
		setVerticalFadingEdgeEnabled(false);
		setCacheColorHint(Color.TRANSPARENT);
		setScrollingCacheEnabled(false);
		setSelector(new ColorDrawable(Color.TRANSPARENT));
		setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		
		applyTheme();
	}
	
	protected void configureGridView() {
		
		setId(R.id.base_grid_view_common_id);
		
		setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(AbsListView _list, int _firstVisible, int _visibleCount, int _totalCount) {

				// hasMoreItems is not changed here, so the hook runs on every scroll event in
				// range until the subclass calls notifyNoMoreItems.
				if(BaseGridView.this.hasMoreItems == false)
					return;
				
				// No load is requested while the first cell is visible, for example when every
				// item fits on screen.
				if(_firstVisible == 0)
					return;
				
				final int lastVisible = _firstVisible + _visibleCount;
				
				if(lastVisible > _totalCount)
					return;
				
				final int limit = getItemScrollLimit();
				
				// Example: with 40 items, a limit of 5, a first visible cell of 30 and 6 visible
				// cells, lastVisible is 36, which is at least 35, so more items are requested.
				if(lastVisible >= _totalCount - limit)
					onScrollForMoreItems();
			}

			@Override
			public void onScrollStateChanged(AbsListView _view, int _scrollState) {
				// Nothing				
			}
		});

		this.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> _parent, View _view, int _position, long _id) {
				
				// Clicks at positions the subclass does not report as items are ignored.
				if(_position < getItemCount())
					onItemClicked(_position, _view);
			}
		});
		
		this.adapter = new GridViewBaseAdapter();
		this.setAdapter(this.adapter);
	}
	
	protected void notifyDataSetChanged() {

		if(this.adapter != null) {
			
			// When the grid currently reports no items, a fresh adapter is installed before the
			// change is announced.
			if(this.getCount() == 0) {
				
				this.adapter = new GridViewBaseAdapter();
				this.setAdapter(this.adapter);
			}
			
			this.adapter.notifyDataSetChanged();
		}
	}
	
	protected void notifyThereAreMoreItems() {
		
		this.hasMoreItems = true;
	}
	
	protected void notifyNoMoreItems() {
		
		this.hasMoreItems = false;
	}
	
	protected void notifyIfHasMoreItems(boolean _hasMoreItems) {
		
		this.hasMoreItems = _hasMoreItems;
	}
	
	protected abstract int getItemCount();
	protected abstract long getItemId(int _position);
	protected abstract Object getItem(int _position);
	protected abstract View getItemViewInstance();
	protected abstract void fillItem(View _itemView, int _position);
	protected abstract void onItemClicked(int _position, View _itemView);
	protected abstract void onScrollForMoreItems();
	
	/**
	 * The default of 0 requests more items only once the last cell itself is visible.
	 */
	protected int getItemScrollLimit() {
		return 0;
	}
	
	protected int getViewTypeCount() {
		return 1;
	}
	
	/**
	 * Must return a value below getViewTypeCount; the default of 0 fits the single type returned
	 * above.
	 */
	protected int getItemViewType(int _position) {
		return 0;
	}
	
	private void applyTheme() {
	}
	
	public class GridViewBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return getItemCount();
		}

		@Override
		public Object getItem(int _position) {
			
			// Positions at or past the count return null, and getItemId returns 0, instead of
			// reaching the subclass.
			if(_position >= getCount())
				return null;

			return BaseGridView.this.getItem(_position);
		}

		@Override
		public long getItemId(int _position) {
			
			if(_position >= getCount())
				return 0L;

			return BaseGridView.this.getItemId(_position);
		}
		
		@Override
		public View getView(int _position, View _convertView, ViewGroup _parent) {
			
			// A recycled view is refilled in place, and a new one comes from getItemViewInstance
			// only when none is offered. An out-of-range position gets a view that is not filled.
			View view = _convertView;
			
			if(view == null)
				view = getItemViewInstance();
			
			if(_position < getCount()) 
				fillItem(view, _position);
			
			return view;
		}
		
		@Override
		public int getViewTypeCount() {
			return BaseGridView.this.getViewTypeCount();
		}
		
		@Override
		public int getItemViewType(int _position) {
			
			if(_position >= getCount())
				return 0;
			
			return BaseGridView.this.getItemViewType(_position);
		}
	}
}
