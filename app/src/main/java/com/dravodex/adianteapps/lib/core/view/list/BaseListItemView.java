/*
 * A list row that inflates base_list_item and gives subclasses its header container, main
 * container, disclosure arrow, divider and background image. Colors and drawables come from
 * DynamicTheme keys under the table theme path. A background image is requested asynchronously
 * from ImageStorageManager. A request token makes a row ignore results meant for an image it no
 * longer shows. While a background is shown, onMeasure sizes the image view to the row's measured
 * size.
 */
package com.dravodex.adianteapps.lib.core.view.list;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.drawable.DrawableUtils;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.dravodex.adianteapps.lib.core.storagemanager.ImageStorageManager;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;

public class BaseListItemView extends RelativeLayout {

	protected String tableThemePath								= null;
	protected RelativeLayout baseListItemHeaderContainer		= null;
	private LinearLayout baseListItemFullContainer				= null;
	private boolean showBackgroundImage							= false;
	private ImageView backgroundImageView						= null;
	private String currentBackgroundImageUrl					= null;
	/**
	 * Token of the latest background request. It is set to 0 before a new request and on hide, so
	 * the callback of any earlier request no longer matches.
	 */
	private int asyncGetBitmapToken								= 0;
	protected RelativeLayout baseListItemMainContainer			= null;
	private ImageView greaterThanImage							= null;
	private RelativeLayout customDivider								= null;

	public BaseListItemView(Context _context, String _tableThemePath) {
		super(_context);
		
		// List layout params are used because the row is meant to sit in an AbsListView; the
		// second constructor lets callers pass other params.
		setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		this.tableThemePath = _tableThemePath;
		
		// Null and empty theme paths both become an empty string, so the theme keys built below
		// are always the bare suffixes.
		if(StringHelper.isNullOrEmpty(this.tableThemePath))
			this.tableThemePath = "";
		
		buildUi();
	}
	
	public BaseListItemView(Context _context, String _tableThemePath, ViewGroup.LayoutParams _layoutParams) {
		super(_context);
		
		setLayoutParams(_layoutParams);
		
		this.tableThemePath = _tableThemePath;
		
		if(StringHelper.isNullOrEmpty(this.tableThemePath))
			this.tableThemePath = "";
		
		buildUi();
	}

	private void buildUi() {
		
		RelativeLayout listItemView = (RelativeLayout)View.inflate(getContext(), R.layout.base_list_item, null);
		listItemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		addView(listItemView);
		
		this.baseListItemHeaderContainer = (RelativeLayout)listItemView.findViewById(R.id.base_list_item_header_container);
		this.baseListItemFullContainer = (LinearLayout)listItemView.findViewById(R.id.base_list_item_full_container);
		this.backgroundImageView = (ImageView)listItemView.findViewById(R.id.base_list_item_background_image);
		this.baseListItemMainContainer = (RelativeLayout)listItemView.findViewById(R.id.base_list_item_main_container);
		this.greaterThanImage = (ImageView)listItemView.findViewById(R.id.base_list_item_greater_than_image);
		this.customDivider = (RelativeLayout)listItemView.findViewById(R.id.base_list_item_custom_divider);
		
		// Rows get 5 dip of padding on every side of the main container by default.
		setMainContainerPadding(5);
		
		applyListItemTheme();
	}
	
	protected void applyListItemTheme() {
		
		// The full container gets a state background from the cell theme, and the arrow gets the
		// cell_greater_than drawable colored from the cell and screen background keys.
		DrawableUtils.setViewBackgroundDrawable(this.baseListItemFullContainer, DynamicTheme.stateBackground(this.tableThemePath, ".cell.state_background", 0, Color.BLACK, 0.0));
		this.greaterThanImage.setImageDrawable(
				DynamicTheme.stateDrawableResource(
						this.tableThemePath + ".cell.state_background", 
						0, 
						0, 
						"screen_background.background", 
						Color.WHITE, 
						"cell_greater_than"));
	}
	
	protected void showCustomDisclosureIndicator() {
		this.greaterThanImage.setVisibility(View.VISIBLE);
	}
	
	protected void hideCustomDisclosureIndicator() {
		this.greaterThanImage.setVisibility(View.GONE);
	}
	
	protected void setMainContainerPadding(int _paddingInDip) {
		
		// Returns quietly if the inflated layout had no main container.
		if(this.baseListItemMainContainer == null)
			return;
		
		final int paddingInPixels = Configuration.fromDipToPixels(_paddingInDip);
		
		this.baseListItemMainContainer.setPadding(paddingInPixels, paddingInPixels, paddingInPixels, paddingInPixels);
	}
	
	protected void showBackgroundImage(String _stringRepresentingImage) {
		
		this.showBackgroundImage = true;
		// The token is cleared before the same-URL check, so even on an early return an older
		// pending callback can no longer take the image view.
		this.asyncGetBitmapToken = 0;
		
		// Asking again for the image already shown keeps it and skips the reload.
		if(this.currentBackgroundImageUrl != null && this.currentBackgroundImageUrl.equals(_stringRepresentingImage))
			return;
		
		// The previous image is cleared and hidden before the new request, so a reused row does
		// not show its old background while the new one loads.
		this.currentBackgroundImageUrl = null;
		ImageStorageManager.recycleImageView(this.backgroundImageView);
		
		this.backgroundImageView.setVisibility(View.INVISIBLE);
				
		// With no image string the view stays invisible, but showBackgroundImage is true, so
		// onMeasure still sizes it.
		if(StringHelper.isNullOrEmpty(_stringRepresentingImage))
			return;
		
		this.asyncGetBitmapToken = ImageStorageManager.asyncGetBitmap(_stringRepresentingImage, ImageStorageManager.ImageStorageManagerPriority.RemoveMeWhenRequired, new ImageStorageManager.GetBitmapListener() {
			
			@Override
			public void onError(int _requestToken, String _stringRepresentingImage) {
			}
			
			@Override
			public ImageView onOk(int _requestToken, String _stringRepresentingImage) {
				
				// Only the latest request may claim the image view. For example, a row that asked
				// for A with token 7 and then for B with token 8 returns null when A finishes. The
				// URL is recorded only on success, so after onError the next call with that URL
				// loads it again.
				if(_requestToken == BaseListItemView.this.asyncGetBitmapToken) {
					
					BaseListItemView.this.currentBackgroundImageUrl = _stringRepresentingImage;
					
					return BaseListItemView.this.backgroundImageView;
				}
				
				return null;
			}
		});
	}
	
	protected void hideBackgroundImage() {

		// Clearing the token drops any pending result, and clearing the URL makes the next show
		// reload even the same image.
		this.asyncGetBitmapToken = 0;
		this.currentBackgroundImageUrl = null;
		
		ImageStorageManager.recycleImageView(this.backgroundImageView);
		
		this.showBackgroundImage = false;
		this.backgroundImageView.setVisibility(View.GONE);
	}
	
	protected void showCustomDivider() {
	
		// Gray is used when the theme defines no separator color.
		final int color = DynamicTheme.getColor(this.tableThemePath, ".separator_color", Color.GRAY);
		this.customDivider.setBackgroundColor(color);
		this.customDivider.setVisibility(View.VISIBLE);
	}
	
	protected void hideCustomDivider() {
		this.customDivider.setVisibility(View.GONE);
	}
	
	@Override
	protected void onMeasure(int _widthMeasureSpec, int _heightMeasureSpec) {

		super.onMeasure(_widthMeasureSpec, _heightMeasureSpec);
			
		// Sizing is skipped while no background is shown, or before the row has a positive
		// measured size.
		if(this.showBackgroundImage == false)
			return;
		
		if(getMeasuredWidth() <= 0 || getMeasuredHeight() <= 0)
			return;
		
		ViewGroup.LayoutParams layoutParams = this.backgroundImageView.getLayoutParams();
		
		// Plain layout params are created if the image view has none yet; both sizes are
		// overwritten below.
		if(layoutParams == null)
			layoutParams = new ViewGroup.LayoutParams(0, 0);
		
		// Example: a row measured at 1080 by 160 pixels gives the background image exactly 1080 by
		// 160.
		layoutParams.width = getMeasuredWidth();
		layoutParams.height = getMeasuredHeight();
		
		this.backgroundImageView.setLayoutParams(layoutParams);
		this.backgroundImageView.invalidate();
		this.backgroundImageView.requestLayout();
	}
}
