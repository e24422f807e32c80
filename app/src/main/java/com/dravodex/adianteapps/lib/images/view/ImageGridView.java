/*
 * Shows image thumbnails in a grid backed by an in-memory list, through BaseGridView's adapter
 * hooks. The constructor requires a listener and picks 6 columns in landscape or 4 in portrait. It
 * then derives the square cell size from the display width before any cell exists, because
 * getItemViewInstance passes that size to every new ImageGridItemView. replaceImages swaps the
 * whole list, while addMoreImages appends only images whose id is not yet present. Scroll-for-more
 * and click events reach the listener with the current image count or the clicked image.
 */
package com.dravodex.adianteapps.lib.images.view;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.view.grid.BaseGridView;
import com.dravodex.adianteapps.lib.images.model.Image;

import java.util.ArrayList;
import java.util.List;

public class ImageGridView extends BaseGridView {
	public static interface ImageGridViewListener {
		void onMoreImagesRequested(int existingItemCount);
		void onImageClicked(Image image);
	}
	
	public static final String ImageGridView_THEME_TABLE = "table2";
	public static final int ImageGridView_LANDSCAPE_COLUMN_COUNT = 6;
	public static final int ImageGridView_PORTRAIT_COLUMN_COUNT = 4;
	
	private List<Image> imageList = new ArrayList<Image>();
	private int columnCount = ImageGridView_PORTRAIT_COLUMN_COUNT;
	private ImageGridViewListener imageGridViewListener;
	/**
	 * Placeholder value until adjustItemThumbSize runs at the end of the constructor.
	 */
	private int gridItemThumbSizePx = 10;
	
	public ImageGridView(Context context, ImageGridViewListener _imageGridViewListener) {
		super(context, ImageGridView_THEME_TABLE);
		
		// Fail fast here, because onScrollForMoreItems and onItemClicked call the listener with no
		// null check.
		if(_imageGridViewListener == null) {
			throw new RuntimeException("_imageGridViewListener CANNOT be null");
		}
		imageGridViewListener = _imageGridViewListener;
				
		configureGridView();
		
		if(Configuration.isOrientationLandscape()) {
			columnCount = ImageGridView_LANDSCAPE_COLUMN_COUNT;
		}
		else {
			columnCount = ImageGridView_PORTRAIT_COLUMN_COUNT;
		}
		// The column count must be settled before adjustItemThumbSize, which divides by it.
		setNumColumns(columnCount);
		
		adjustItemThumbSize();
	}

	
	private void adjustItemThumbSize() {
		Point displaySize = new Point();
		Configuration.getDisplaySize(displaySize);
		// The width left after columnCount+1 gaps of 5dp is split evenly and floored. Example:
		// 1080px wide, 4 columns, 5dp = 15px at density 3 gives (1080 - 75) / 4 = 251.25, so
		// 251px.
		gridItemThumbSizePx = (int) Math.floor(
				(float)(displaySize.x - (columnCount+1) * Configuration.fromDipToPixels(5)) / (float)columnCount);
	}

	public void replaceImages(List<Image> _imageList, boolean confirmedHasMore) {
		// The caller's list object is stored itself, not copied, so later changes the caller makes
		// to it reach the grid.
		imageList = _imageList;
		
		if(confirmedHasMore) {
			notifyThereAreMoreItems();
		}
		else {
			notifyNoMoreItems();
		}

		// Redraw
		notifyDataSetChanged();
	}
	
	public void addMoreImages(List<Image> _imageList, boolean confirmedHasMore) {
		// A null or empty batch changes nothing, not even the has-more state.
		if(_imageList == null || 
				_imageList.size() == 0) {
			return;
		}
		
		// Built as a fresh list, so the list handed to replaceImages is never modified here.
		List<Image> newImages = new ArrayList<Image>();
		newImages.addAll(imageList);
		
		for(Image newImage: _imageList) {
			boolean alreadyExists = false;
			// Scans the existing images plus those already accepted from this batch, so duplicates
			// inside the batch are dropped too; the cost grows with list size times batch size.
			for(Image existingImage: newImages) {
				if(newImage.getId().equals(existingImage.getId())) {
					alreadyExists = true;
					break;
				}
			}
			
			if(!alreadyExists) {
				newImages.add(newImage);
			}
		}
		
		imageList = newImages;
		
		if(confirmedHasMore) {
			notifyThereAreMoreItems();
		}
		else {
			notifyNoMoreItems();
		}
		
		notifyDataSetChanged();
	}
	
	protected int getItemCount() {
		return imageList.size();
	}

	protected Object getItem(int position) {
		return imageList.get(position);
	}

	protected long getItemId(int position) {
		// Every item reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	protected View getItemViewInstance() {
		return new ImageGridItemView(getContext(), gridItemThumbSizePx);
	}

	protected void fillItem(View view, int position) {
		ImageGridItemView imageGridItemView = (ImageGridItemView) view;
		Image image = imageList.get(position);
		imageGridItemView.fillItem(image);
	}

	protected void onScrollForMoreItems() {
		// Passes the current size so the listener knows how many images are already loaded.
		imageGridViewListener.onMoreImagesRequested(imageList.size());
	}

	protected void onItemClicked(int position, View itemView) {
		imageGridViewListener.onImageClicked(imageList.get(position));
	}

}
