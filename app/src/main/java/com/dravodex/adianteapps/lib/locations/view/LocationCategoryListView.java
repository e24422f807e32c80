/*
 * Lists CategoryFilter rows on BaseListView as a single, fixed page: onScrollForMoreItems always
 * returns false, and replaceCategories reports that no more items exist. Each row is a
 * LocationCategoryListItemView using the same theme table, and a click passes the row's
 * CategoryFilter to the listener, which the constructor requires.
 */
package com.dravodex.adianteapps.lib.locations.view;

import android.content.Context;
import android.view.View;

import com.dravodex.adianteapps.lib.core.view.list.BaseListView;
import com.dravodex.adianteapps.lib.locations.model.CategoryFilter;

import java.util.ArrayList;
import java.util.List;

public class LocationCategoryListView extends BaseListView {

    /**
     * Theme table name passed both to the base list and to every row view.
     */
    public static final String CategoryListView_THEME_TABLE = "table1";

    public static interface CategoryListViewListener {
        public void onCategoryClicked(CategoryFilter categoryFilter);
    }

    // -- properties

    private CategoryListViewListener categoryListViewListener;

    private List<CategoryFilter> categoryList = null;

    // -- lifecycle

    public LocationCategoryListView(Context context, CategoryListViewListener iCategoryListViewListener) {
        super(context, CategoryListView_THEME_TABLE);

        // A null listener fails at construction, so onItemClicked can call it without a check.
        if(iCategoryListViewListener == null) {
            throw new RuntimeException("_categoryListViewListener CANNOT be null");
        }

        // Starts empty so the item count is 0 until the first replaceCategories.
        categoryList = new ArrayList<CategoryFilter>();

        categoryListViewListener = iCategoryListViewListener;

        configureListView();
    }

    public void replaceCategories(List<CategoryFilter> iCategoryList) {

        // A null or empty list is ignored and the current rows stay, so this method cannot clear
        // the list.
        if(iCategoryList == null) {
            return;
        }

        if(iCategoryList.size() == 0) {
            return;
        }

        // The caller's list is kept by reference, so later changes to it show up the next time the
        // rows are redrawn.
        categoryList = iCategoryList;

        notifyNoMoreItems();
        notifyDataSetChanged();
    }

    // -- BaseListView abstract

    protected int getItemCount() {
        return categoryList.size();
    }

    protected Object getItem(int position) {
        return categoryList.get(position);
    }

    protected View getItemViewInstance() {
        return new LocationCategoryListItemView(getContext(), CategoryListView_THEME_TABLE);
    }

    protected void fillItem(View view, int position) {
        LocationCategoryListItemView locationCategoryListItemView = (LocationCategoryListItemView)view;
        locationCategoryListItemView.fillItem(categoryList.get(position));
    }

    protected boolean onScrollForMoreItems() {

        return false;
    }

    protected void onItemClicked(int position, View view) {
        categoryListViewListener.onCategoryClicked(categoryList.get(position));
    }

    /**
     * Every row reports id 0.
     */
    protected long getItemId(int position) {
        return 0;
    }
}
