/*
 * Pages through a list of skins, one InstapicSkinViewPagerItemView per position, building on
 * ViewPagerBaseView. The base class asks for getItemCount and getItemViewInstance, and each new
 * item view starts loading its skin image. Page selections are reported to the required listener
 * with the position and count. getCurrentSkin reads the bitmap from the page currently shown,
 * which InstapicCameraView uses to build the merged image.
 */
package com.dravodex.adianteapps.lib.instapic.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.dravodex.adianteapps.lib.core.view.viewpager.ViewPagerBaseView;
import com.dravodex.adianteapps.lib.instapic.model.InstapicSkin;

import java.util.ArrayList;
import java.util.List;

public class InstapicSkinViewPagerView extends ViewPagerBaseView {

	// ----------------------------------------------------
	// ----- INSTAPIC SKIN VIEW PAGER LAYOUT LISTENER
	// ----------------------------------------------------
	public interface InstapicSkinViewPagerLayoutListener {
		public void onCurrentSkinChanged(int currentSkinIndex, int skinCount);
	}
	
	// ----------------------------------------------------
	// ----- CONFIG
	// ----------------------------------------------------
	private InstapicSkinViewPagerLayoutListener listener = null;

	// ----------------------------------------------------
	// ----- INSTAPIC SKIN LIST
	// ----------------------------------------------------
	private List<InstapicSkin> instapicSkinList;
	
	// ----------------------------------------------------
	// ----- INSTAPIC SKIN VIEW PAGER VIEW CONSTRUCTOR
	// ----------------------------------------------------
	public InstapicSkinViewPagerView(Context context, InstapicSkinViewPagerLayoutListener listener, List<InstapicSkin> skinList) {
		super(context);

		// A null listener is rejected, so onPageSelected can call it directly.
		if (listener == null) {
			throw new RuntimeException("InstapicSkinViewPagerLayoutListener cannot be null");
		}
		this.listener = listener;

		// A null list becomes an empty one, so the count is 0 instead of a null dereference; a
		// non-null list is kept by reference.
		if (skinList == null) {
			this.instapicSkinList = new ArrayList<InstapicSkin>();
		} else {
			this.instapicSkinList = skinList;
		}
		
		// set view layout params
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
                								   	       ViewGroup.LayoutParams.MATCH_PARENT));
		
		// configure view pager
		this.configureViewPager();
		
		// Keeps one page on each side alive, so at most three item views hold loaded skins at
		// once.
		this.setOffscreenPageLimit(1);
		
		this.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				// getItemCount is read at selection time, so the reported count follows the list's
				// current size.
				InstapicSkinViewPagerView.this.listener.onCurrentSkinChanged(position, getItemCount());
			}
					
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
				
			public void onPageScrollStateChanged(int state) {
			}
		}); 
	}

	// ----------------------------------------------------
	// ----- INSTAPIC SKIN VIEW PAGER VIEW METHODS
	// ----------------------------------------------------
	@Override
	protected int getItemCount() {
		return this.instapicSkinList.size();
	}

	@Override
	protected View getItemViewInstance(int position) {
		// Positions past the end yield no view.
		if (position >= this.instapicSkinList.size()) {
			return null;
		}
		
		// A new item view is built for each requested position, and its load starts right away.
		InstapicSkinViewPagerItemView itemView = new InstapicSkinViewPagerItemView(getContext());
		itemView.fillData(this.instapicSkinList.get(position));

		return itemView;
	}

	// ----------------------------------------------------
	// ----- INSTAPIC SKIN VIEW PAGER VIEW PUBLIC METHODS
	// ----------------------------------------------------
	public void setCurrentSkin(int skinIndex) {
		// Indexes at or beyond the count are ignored, e.g. index 3 with three skins leaves the
		// page unchanged.
		if (skinIndex >= this.getItemCount()) {
			return;
		}
		
		this.setCurrentItem(skinIndex);
	}

	public Bitmap getCurrentSkin() {
		// Returns null when no page is shown; otherwise the skin may still be loading and the item
		// returns null.
		InstapicSkinViewPagerItemView itemView = (InstapicSkinViewPagerItemView)this.getCurrentView();
		if (itemView == null) {
			return null;
		}
		
		return itemView.getCurrentSkinBitmap();
	}
}
