/*
 * Shows one list row with an icon and a title for an AppModule, built on BaseListItemView and set
 * up as clickable, with a disclosure indicator and a divider. fillItem sets the title and starts
 * an asynchronous icon load through ImageStorageManager. A token ties each load to the latest
 * request, so a row that has been filled again ignores replies for its earlier icon.
 */
package com.dravodex.adianteapps.lib.core.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.dravodex.adianteapps.lib.core.model.AppModule;
import com.dravodex.adianteapps.lib.core.storagemanager.ImageStorageManager;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.view.list.BaseListItemView;

public class LocationEventDetailsChildView extends BaseListItemView {
	private ImageView imageView = null;
	private String currentImageUrl = null;
	/**
	 * Token of the newest icon request; it is 0 after a reset or when no load was started.
	 */
	private int asyncGetBitmapToken = 0;
	private TextView titleView = null;

	public LocationEventDetailsChildView (Context context, String tableThemePath) {
		super(context, tableThemePath, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Default flags
		this.setClickable(true);
		this.showCustomDisclosureIndicator();
		this.showCustomDivider();
		
		buildUi();
	}

	
	public void buildUi() {
		LinearLayout childView = (LinearLayout) View.inflate(getContext(), R.layout.location_event_details_child, null);
    	childView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    	baseListItemMainContainer.addView(childView);
		
		imageView = (ImageView) childView.findViewById(R.id.location_event_details_child_image);
		titleView = (TextView) childView.findViewById(R.id.location_event_details_child_title);
		
		this.applyTheme();
	}
	
	protected void applyTheme() {
		super.applyListItemTheme();
		
		// Title colors come from tableThemePath plus ".cell.colorset.title", with black and white
		// as fallbacks.
		DynamicTheme.configureTextView(titleView, tableThemePath, ".cell.colorset.title", Color.BLACK, Color.WHITE);
	}
	
	public void fillItem(AppModule appModuleInfo) {
		titleView.setText(appModuleInfo.getTitle());
		this.fillImage(appModuleInfo.getIconUrl());
	}

	private void fillImage(final String appModuleIconUrl) {
		// Reset first so a reply to any earlier request no longer matches, even when the method
		// returns early below.
		this.asyncGetBitmapToken = 0;
		
		// When this URL is already shown, the current bitmap stays and no new load starts.
		// currentImageUrl is set only when a load completes, so a still-pending load for the same
		// URL gets requested again.
		if (this.currentImageUrl != null && this.currentImageUrl.equals(appModuleIconUrl)) {
			return;
		}
		this.currentImageUrl = null;
		ImageStorageManager.recycleImageView(this.imageView);
    	imageView.setVisibility(View.INVISIBLE);
    	
		// A null or empty URL leaves the image cleared and hidden.
		if (StringHelper.isNullOrEmpty(appModuleIconUrl)) {
			return;
		}
		
    	this.asyncGetBitmapToken = ImageStorageManager.asyncGetBitmap(appModuleIconUrl, ImageStorageManager.ImageStorageManagerPriority.DontDareRemoveMe, new ImageStorageManager.GetBitmapListener() {
			@Override
    		public void onError(int token, String loadedImageUrl) {
			}
			
	    	@Override
	    	public ImageView onOk(int token, String loadedImageUrl) {
	    		// Only the reply that matches the newest token gets the view and updates
	    		// currentImageUrl; stale replies get null.
	    		if (token == asyncGetBitmapToken) {
	    			currentImageUrl = loadedImageUrl;			
	    			return imageView;
	    		}
				return null;
			}
		});
	}
}
