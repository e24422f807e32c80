/*
 * Pages through imageCount images in reverse order: page position p loads the image at index
 * imageCount - p, and setShownImage converts back with the same subtraction. Each page is a new
 * ImageViewPagerItemView that fetches its own data. Paging is switched off while the shown page is
 * zoomed in past 1.
 */
package com.dravodex.adianteapps.lib.images.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.dravodex.adianteapps.lib.core.view.viewpager.ViewPagerBaseView;
import com.dravodex.adianteapps.lib.images.model.Image;

public class ImageViewPagerView extends ViewPagerBaseView	
	implements ImageViewPagerItemView.ImageViewPagerItemViewListener {
	
	private int appModuleId;
	private int imageCount;
	
	public ImageViewPagerView(Context context, int _appModuleId, int _imageCount) {
		super(context);
		
		appModuleId = _appModuleId;
		imageCount = _imageCount;
		
		configureViewPager();
		setOffscreenPageLimit(2);
	}

	@Override
	protected int getItemCount() {
		return imageCount;
	}

	@Override
	protected View getItemViewInstance(int position) {
		ImageViewPagerItemView imageViewPagerItemView = new ImageViewPagerItemView(getContext(), ImageViewPagerView.this);
		// Example: with 10 images, position 0 gets index 10 and position 9 gets index 1, so
		// indexes run from 1 to imageCount.
		imageViewPagerItemView.fillData(appModuleId, imageCount - position);
		return imageViewPagerItemView;
	}


	public void setShownImage(int order) {
		// Inverse of the page mapping: order 10 of 10 shows position 0.
		setCurrentItem(imageCount - order);
	}
	
	public Image getShownImage() {
		// Null when no page is current, in which case no image is reported.
		ImageViewPagerItemView imageViewPagerItemView = (ImageViewPagerItemView) getCurrentView();
		if(imageViewPagerItemView == null) {
			return null;
		}
		
		return imageViewPagerItemView.getCurrentImage();
	}
	
	public Bitmap getShownBitmap() {
		ImageViewPagerItemView imageViewPagerItemView = (ImageViewPagerItemView) getCurrentView();
		if(imageViewPagerItemView == null) {
			return null;
		}
		
		return imageViewPagerItemView.getCurrentBitmap();
	}
	
	/***********************************************************************************************
	 * {@link ImageViewPagerItemView.ImageViewPagerItemViewListener} implementation
	 ***********************************************************************************************/
	@Override
	public void onZoomChanged(float newZoom) {
		// While zoomed in, swipes no longer change the page; at zoom 1 or below, paging is enabled
		// again.
		if(newZoom > 1) {
			setPagingEnabled(false);
		}
		else {
			setPagingEnabled(true);
		}
	}
}
