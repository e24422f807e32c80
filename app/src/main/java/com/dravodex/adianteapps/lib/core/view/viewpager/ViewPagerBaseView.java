/*
 * Builds a ViewPager whose pages come from subclasses through getItemCount and
 * getItemViewInstance. An inner PagerAdapter, installed by configureViewPager, connects them to
 * the pager. The adapter records each created page in cachedPages by position and removes it when
 * the page is destroyed, which lets getCurrentView return the live view of the current item.
 * Paging by touch can be switched off.
 */
package com.dravodex.adianteapps.lib.core.view.viewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

/* This is a generic convenience class for implementing a ViewPager with all its boilerplate stuff */

public abstract class ViewPagerBaseView extends ViewPager {
    /**
     * Holds only the pages the adapter currently has attached, keyed by position.
     */
    private HashMap<Integer, View> cachedPages = new HashMap<Integer, View>();

    private boolean isPagingEnabled = true;

    public ViewPagerBaseView(Context context) {
        super(context);
    }

    public void setPagingEnabled(boolean enable) {
        isPagingEnabled = enable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With paging disabled, both this method and onInterceptTouchEvent return false, so swipes
        // neither change the page nor are taken from child views.
        return isPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isPagingEnabled && super.onInterceptTouchEvent(event);
    }

    protected abstract int getItemCount();

    protected abstract View getItemViewInstance(int position);

    /**
     * setAdapter reads the item count, so the subclass must be able to answer getItemCount by the
     * time this is called.
     */
    public void configureViewPager() {
        setAdapter(new ViewPagerBaseAdapter());
    }

    public View getCurrentView() {
        // Returns null if the current page has not been created yet or was already destroyed.
        return cachedPages.get(getCurrentItem());
    }

    public class ViewPagerBaseAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return getItemCount();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = getItemViewInstance(position);
            container.addView(v);
            cachedPages.put(position, v);
            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the view itself, so an identity check is enough.
            return view == ((View) object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            cachedPages.remove(position);
        }
    }
}
