/*
 * Shows one image thumbnail in a square grid cell, fetched asynchronously by URL. The constructor
 * inflates the layout and sizes the background, image and overlay children to thumbSizePx square.
 * Each bind calls fillItem, which clears the previous bitmap and starts a fetch. The fetch
 * callback returns imageView only while its token still matches asyncGetBitmapToken, so a rebound
 * cell ignores answers meant for an earlier image. currentImageUrl is set only when a fetch
 * succeeds, which lets a rebind to the same URL skip the reload.
 */
package com.dravodex.adianteapps.lib.images.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.drawable.DrawableUtils;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.dravodex.adianteapps.lib.core.storagemanager.ImageStorageManager;
import com.dravodex.adianteapps.lib.images.model.Image;

public class ImageGridItemView extends RelativeLayout {
	private RelativeLayout imageBackgroundView;
	private ImageView imageView;
	private RelativeLayout overlayView;
	private int thumbSizePx;
	
	/**
	 * URL of the thumbnail last delivered into imageView; null while nothing is shown or a fetch
	 * is still pending.
	 */
	private String currentImageUrl = null;
	
	/**
	 * Token of the one fetch this cell still wants; it is reset to 0 at every bind before any new
	 * fetch is started.
	 */
	private int asyncGetBitmapToken = 0;

	public ImageGridItemView(Context context, int _thumbSizePx) {
		super(context);
		
		// AbsListView layout params are the type a GridView expects for its item views; the height
		// wraps the square content.
		setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		thumbSizePx = _thumbSizePx;
		
		buildUi();
	}
	
	private void buildUi() {
		// Inflate UI
		RelativeLayout _root = (RelativeLayout) View.inflate(getContext(), R.layout.image_grid_item, null);
		_root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(_root);
		
		// Get image background
		imageBackgroundView = (RelativeLayout) _root.findViewById(R.id.image_grid_item_image_background);
		ViewGroup.LayoutParams layoutParams = imageBackgroundView.getLayoutParams();
		// The inflated child may carry no layout params, so a zero-sized placeholder is created
		// and its width and height are then set to the thumbnail size.
		if(layoutParams == null) {
			layoutParams = new RelativeLayout.LayoutParams(0, 0);
		}
		layoutParams.width = thumbSizePx;
		layoutParams.height = thumbSizePx;
		imageBackgroundView.setLayoutParams(layoutParams);
		
		// Get imageView
		imageView = (ImageView) _root.findViewById(R.id.image_grid_item_image);
		layoutParams = imageView.getLayoutParams();
		if(layoutParams == null) {
			layoutParams = new RelativeLayout.LayoutParams(0, 0);
		}
		layoutParams.width = thumbSizePx;
		layoutParams.height = thumbSizePx;
		imageView.setLayoutParams(layoutParams);
		
		// Get overlay
		overlayView = (RelativeLayout) _root.findViewById(R.id.image_grid_item_overlay);
		layoutParams = overlayView.getLayoutParams();
		if(layoutParams == null) {
			layoutParams = new RelativeLayout.LayoutParams(0, 0);
		}
		layoutParams.width = thumbSizePx;
		layoutParams.height = thumbSizePx;
		overlayView.setLayoutParams(layoutParams);
		
		
		// Apply theme
		applyTheme();
	}
	
	private void applyTheme() {
		// The semi-transparent black backdrop is what shows while imageView is hidden, during
		// loading or when there is no URL.
		imageBackgroundView.setBackgroundColor(Color.parseColor("#66000000"));
		DrawableUtils.setViewBackgroundDrawable(overlayView, DrawableUtils.colorStateListDrawable(
				Color.TRANSPARENT, 
				Color.parseColor("#66000000")));
	}
	
	public void fillItem(Image image) {
		String urlToGet = image.getThumbUrl();
		
		// Validate
		asyncGetBitmapToken = 0;
		// The same URL is already displayed, so the bitmap is kept rather than recycled and
		// fetched again, for example when the grid rebinds a visible cell.
		if(currentImageUrl!= null &&
				currentImageUrl.equals(urlToGet)) {
			return;
		}
		
		// Cleared before recycling so that a failed or skipped fetch is never taken for a shown
		// image on the next bind.
		currentImageUrl = null;
		
		// Empty data
		ImageStorageManager.recycleImageView(imageView);
		// INVISIBLE rather than GONE, so the hidden image still reserves its square slot in the
		// cell.
		imageView.setVisibility(View.INVISIBLE);
		
		// With a null or empty thumbnail URL the cell stays blank and no fetch starts, leaving the
		// token at 0.
		if(StringHelper.isNullOrEmpty(urlToGet)) {
			return;
		}
		
		// Get bitmap
		asyncGetBitmapToken = ImageStorageManager.asyncGetBitmap(
				urlToGet, 
				ImageStorageManager.ImageStorageManagerPriority.RemoveMeWhenRequired, 
				new ImageStorageManager.GetBitmapListener() {
					@Override
					public ImageView onOk(int token, String url) {
						// A mismatched token means the cell was rebound after this fetch began;
						// returning null declines the result.
						if(token != asyncGetBitmapToken) {
							return null;
						}

						// The URL is recorded only on success, which is what lets the same-URL
						// check in fillItem skip later rebinds.
						currentImageUrl = url;
						return imageView;
					}

					@Override
					public void onError(int token, String url) {
					}
		});

	}
}
