/*
 * Abstract ListView that takes its data, row views and click handling from subclass hooks through
 * the inner ListViewBaseAdapter. It also styles the divider from the theme. A subclass must call
 * configureListView to install the listeners and the adapter, or notifyDataSetChanged does
 * nothing. hasMoreItems starts true, and each paging request stores the return value of
 * onScrollForMoreItems. A subclass can therefore stop paging by returning false and resume it with
 * notifyThereAreMoreItems.
 */
package com.dravodex.adianteapps.lib.core.view.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.ColorHelper;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;

public abstract class BaseListView extends ListView {

	private ListViewBaseAdapter adapter	= null;
	protected String themePath			= null;
	/**
	 * Starts true, so the first scroll near the end asks for more rows without any prior call.
	 */
	private boolean hasMoreItems		= true;
	
	public BaseListView(Context _context, String _themePath) {
		super(_context);
		
		setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		this.themePath = _themePath;
		
		if(this.themePath == null)
			this.themePath = "";
		
		setVerticalFadingEdgeEnabled(false);
		setCacheColorHint(Color.TRANSPARENT);
		setScrollingCacheEnabled(false);
		setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		applyTheme();
	}

	private void applyTheme() {
		
		final int separatorColor = DynamicTheme.getColor(this.themePath, ".separator_color", Color.GRAY);
		
		// A separator whose alpha, as ColorHelper reports it, is below 0.001 is treated as
		// invisible, and the divider is removed by giving it zero height.
		if(ColorHelper.alpha(separatorColor) < 0.001)
			setDividerHeight(0);
		else {
			
			setDivider(new ColorDrawable(separatorColor));
			
			int dividerHeight = Configuration.fromDipToPixels(1);
			
			// One dip is clamped to at least one pixel, so the line still shows where the
			// conversion yields 0.
			if(dividerHeight < 1)
				dividerHeight = 1;
			
			setDividerHeight(dividerHeight);
		}
	}
	
	protected void configureListView() {
		
		setId(R.id.base_list_view_common_id);
		
		setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScroll(AbsListView _list, int _firstVisible, int _visibleCount, int _totalCount) {
				
				if(BaseListView.this.hasMoreItems == false)
					return;
				
				// No request is made while the first row is visible, for example when every row
				// fits on screen.
				if(_firstVisible == 0)
					return;
				
				final int lastVisible = _firstVisible + _visibleCount;
				
				if(lastVisible > _totalCount)
					return;
				
				final int limit = getItemScrollLimit();
				
				// Example: with 50 rows, a limit of 3, a first visible row of 40 and 8 visible
				// rows, lastVisible is 48, which is at least 47, so the hook runs. A false return
				// then stops further calls.
				if(lastVisible >= _totalCount - limit)
					BaseListView.this.hasMoreItems = onScrollForMoreItems();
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
		
		this.adapter = new ListViewBaseAdapter();
		this.setAdapter(this.adapter);
	}
	
	protected void notifyDataSetChanged() {

		if(this.adapter != null) {
			
			// When the list currently reports no items, a fresh adapter is installed before the
			// change is announced.
			if(this.getCount() == 0) {
				
				this.adapter = new ListViewBaseAdapter();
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
	
	/**
	 * The default of 0 requests more rows only once the last row itself is visible.
	 */
	protected int getItemScrollLimit() {
		return 0;
	}
	
	protected abstract int getItemCount();
	protected abstract long getItemId(int _position);
	protected abstract Object getItem(int _position);
	protected abstract View getItemViewInstance();
	protected abstract void fillItem(View _itemView, int _position);
	protected abstract void onItemClicked(int _position, View _itemView);
	protected abstract boolean onScrollForMoreItems();
	
	public class ListViewBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return getItemCount();
		}

		@Override
		public Object getItem(int _position) {
			
			if(_position >= getCount())
				return null;

			return BaseListView.this.getItem(_position);
		}

		@Override
		public long getItemId(int _position) {
			
			if(_position >= getCount())
				return 0L;

			return BaseListView.this.getItemId(_position);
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
	}
}
