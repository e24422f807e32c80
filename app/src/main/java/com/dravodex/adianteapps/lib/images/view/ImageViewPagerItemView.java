/*
 * Shows one full-screen pager page that loads an image's details and then its bitmaps through
 * chained asynchronous requests. fillData clears the page and asks ImagesStorageManager for the
 * details. onGetImageDetailsOk then sets the title and starts two bitmap fetches together,
 * thumbnail and full size, both aimed at the same ImageZoomView. Each request stores a token, and
 * each callback drops results whose token is stale. status moves from requesting data to
 * requesting images, then full image, then showing, so a thumbnail arriving after the full image
 * is ignored. Zoom changes from the ImageZoomView go to the optional listener.
 */
package com.dravodex.adianteapps.lib.images.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.storagemanager.ImageStorageManager;
import com.dravodex.adianteapps.lib.core.view.ImageZoomView;
import com.dravodex.adianteapps.lib.images.model.Image;
import com.dravodex.adianteapps.lib.images.storagemanager.ImagesStorageManager;

public class ImageViewPagerItemView extends RelativeLayout 

	implements ImagesStorageManager.GetImageDetailsListener {
	
	public static interface ImageViewPagerItemViewListener {
		void onZoomChanged(float newZoom);
	}
	
	/**
	 * Page lifecycle: 0 idle, 1 awaiting details, 2 both bitmaps pending, 3 thumbnail accepted
	 * with the full image pending, 4 full image accepted.
	 */
	private static final int STATUS_NOT_INITIALIZED = 0;
	private static final int STATUS_REQUESTING_DATA = 1;
	private static final int STATUS_REQUESTING_IMAGES = 2;
	private static final int STATUS_REQUESTING_FULL_IMAGE = 3;
	private static final int STATUS_SHOWING = 4;

	
	/**
	 * Tokens of the latest requests; callbacks compare against them so that a page refilled by
	 * fillData ignores answers for its earlier image.
	 */
	private int asyncGetImageDataToken = 0;
	private int asyncGetImageBitmapThumbToken = 0;
	private int asyncGetImageBitmapFullToken = 0;
	
	private ImagesStorageManager imagesStorageManager;
	
	private Image currentImage;
	
	// UI related objects
	private ImageZoomView imageZoomView;
	private TextView titleView;
	
	private int status = STATUS_NOT_INITIALIZED;
	
	/**
	 * Optional; a null listener is allowed and is checked before zoom events are forwarded.
	 */
	private ImageViewPagerItemViewListener imageViewPagerItemViewListener = null;
	
	
	public ImageViewPagerItemView(Context context, ImageViewPagerItemViewListener _imageViewPagerItemViewListener) {
		super(context);
		
		// MATCH_PARENT in both directions so the page fills the pager.
		setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		imageViewPagerItemViewListener = _imageViewPagerItemViewListener;
		
		imagesStorageManager = ImagesStorageManager.getInstance();
		
		buildUi();
	}
	
	private void buildUi() {
		// Inflate UI
		RelativeLayout _root = (RelativeLayout) View.inflate(getContext(), R.layout.image_viewpager_item, null);
		_root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(_root);
		
		// Get ZoomView
		imageZoomView = (ImageZoomView) _root.findViewById(R.id.image_viewpager_item_imagezoomview);
		imageZoomView.setZoomListener(new ImageZoomView.ZoomListener() {
			@Override
			public void onZoomChanged(float newZoomValue) {
				if(imageViewPagerItemViewListener != null) {
					imageViewPagerItemViewListener.onZoomChanged(newZoomValue);
				}
			}
		});
		
		// Get title view
		titleView = (TextView) _root.findViewById(R.id.image_viewpager_item_title);
		
		// Apply theme
		applyTheme();
	}
	
	private void applyTheme() {
		// A half-transparent black strip behind white text keeps the title readable over any
		// image.
		titleView.setBackgroundColor(Color.parseColor("#7F000000"));
		titleView.setTextColor(Color.WHITE);
	}
	
	
	/********************************************************************************************
	 * Data methods
	 ********************************************************************************************/
	public void fillData(int appModuleId, int imageIndex) {
		// Empty values
		emptyData();
		
		// Launch async request
		status = STATUS_REQUESTING_DATA;
		// The returned token replaces the old one, so any details callback still pending from an
		// earlier fillData fails the token check.
		asyncGetImageDataToken = 
				imagesStorageManager.asyncGetImageDetails(appModuleId, imageIndex, ImageViewPagerItemView.this);
	}
	
	public Image getCurrentImage() {
		return currentImage;
	}
	
	public Bitmap getCurrentBitmap() {
		Bitmap _bitmap = null;
		// The cast expects the zoom view to hold a BitmapDrawable or nothing; any other drawable
		// type would throw ClassCastException.
		BitmapDrawable bitmapDrawable = (BitmapDrawable) imageZoomView.getDrawable();
		if(bitmapDrawable != null) {
			_bitmap = bitmapDrawable.getBitmap();
			
			// A recycled bitmap can no longer be drawn or copied, so it is reported as null, the
			// same as an empty view.
			if(_bitmap != null && 
					_bitmap.isRecycled()) {
				_bitmap = null;
			}
		}
		return _bitmap;
	}
	
	/********************************************************************************************
	 * View methods
	 ********************************************************************************************/
	private void emptyData() {
		// With currentImage cleared, getCurrentImage returns null until new details arrive.
		currentImage = null;
		setTitle("");
		ImageStorageManager.recycleImageView(imageZoomView);
	}
	
	private void setTitle(String title) {
		// A null or empty title hides the bar entirely instead of showing an empty strip.
		if(title == null || "".equals(title)) {
			titleView.setVisibility(View.GONE);
		}
		else {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(title);
			
		}
	}
	
	/********************************************************************************************
	 * Management methods
	 ********************************************************************************************/
	
	/**
	 * Event raised when image details have been retrieved
	 * @param token
	 */
	@Override
	public void onGetImageDetailsOk(int token, Image image) {
		if(token != asyncGetImageDataToken) {
			return;
		}
		
		// Check image exists
		if(image == null) {
			// The null image is logged and dropped; status stays at 1, so no bitmap is requested.
			Log.e("AdianteApps", "image SHOULD exist!");
			return;
		}
		
		// Check status
		if(status != STATUS_REQUESTING_DATA) {
			// Only a page that is awaiting details may advance; without this check a repeated
			// delivery with the same token would restart both fetches.
			Log.e("AdianteApps", "Received image data while not expecting. Current status: " + status);
			return;
		}
		
		// Save image and populate title
		currentImage = image;
		setTitle(currentImage.getTitle());
		
		// Start thumbnail request
		status = STATUS_REQUESTING_IMAGES;
		// The thumbnail and the full image are requested back to back, not one after the other, so
		// whichever finishes first can be shown; the status checks in the callbacks stop a late
		// thumbnail from covering the full image.
		asyncGetImageBitmapThumbToken = ImageStorageManager.asyncGetBitmap(
				currentImage.getThumbUrl(), 
				ImageStorageManager.ImageStorageManagerPriority.RemoveMeWhenRequired, 
				new ImageStorageManager.GetBitmapListener() {
					@Override
					public ImageView onOk(int token, String url) {
						if(token != asyncGetImageBitmapThumbToken) {
							return null;
						}
						
						else if(status != STATUS_REQUESTING_IMAGES) {
							return null;
						}
						
						// The thumbnail is taken only while both fetches are pending; moving to 3
						// still lets the full image replace it.
						status = STATUS_REQUESTING_FULL_IMAGE;
						
						
						// Empty image view
						ImageStorageManager.recycleImageView(imageZoomView);
						
						return imageZoomView;
					}

					// A thumbnail failure leaves status at 2, so the full image can still be
					// accepted.
					@Override
					public void onError(int token, String url) {
						
					}
		});
		
		// Start full image request
		asyncGetImageBitmapFullToken = ImageStorageManager.asyncGetBitmap(
				currentImage.getUrl(), 
				ImageStorageManager.ImageStorageManagerPriority.RemoveMeWhenRequired, 
				new ImageStorageManager.GetBitmapListener() {
					@Override
					public ImageView onOk(int token, String url) {
						if(token != asyncGetImageBitmapFullToken) {
							return null;
						}
						
						else if(status != STATUS_REQUESTING_IMAGES && 
								status != STATUS_REQUESTING_FULL_IMAGE) {
							return null;
						}
						
						// The full image is accepted whether or not the thumbnail came first;
						// status 4 then blocks a late thumbnail.
						status = STATUS_SHOWING;
						
						// Empty image view
						ImageStorageManager.recycleImageView(imageZoomView);
						
						return imageZoomView;
					}

					// A full-image failure keeps whatever thumbnail is shown, and status stays at
					// 2 or 3.
					@Override
					public void onError(int token, String url) {
						
					}
		});
	}
	
	
	
	/**
	 * Event raised when image details could not be retrieved
	 * @param token
	 */
	@Override
	public void onGetImageDetailsError(int token) {
		// Only logged: status stays at 1 and the page stays empty until fillData is called again.
		if(token != asyncGetImageDataToken) {
			return;
		}
		
		Log.e("AdianteApps", "Error retrieving image details from local storage");
	}
}
