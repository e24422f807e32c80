/*
 * Builds one grid cell: an icon above a title of up to three lines, sized from a
 * MenuHorizontalPagesItemProperties. The static getCellPropertiesForWidthPx derives all of the
 * cell geometry from a cell width. The constructor applies the cell size and padding, buildUi
 * creates the image and title views, and fillItem sets the title and loads the icon asynchronously
 * with a token check. The page view creates one of these for each module and passes the shared
 * properties.
 */
package com.dravodex.adianteapps.lib.menu.view.horizontalpages;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.core.drawable.DrawableUtils;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.dravodex.adianteapps.lib.core.model.AppModule;
import com.dravodex.adianteapps.lib.core.storagemanager.ImageStorageManager;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.menu.model.AppModuleMenu;

public class MenuHorizontalPagesItemView extends LinearLayout {
	/**
	 * Both values are fractions of the cell width. Vertical spacing is 5% of the width, and 25% is
	 * taken off each side to get the image height.
	 */
	public static final float DEFAULT_VERTICAL_MARGIN_PERCENTAGE = 0.05f;
	public static final float DEFAULT_HORIZONTAL_MARGIN_PERCENTAGE = 0.25f;
	
	public static final float DEFAULT_TITLE_FONT_SIZE_DIP = 14f;
	/**
	 * Titles longer than this are cut off with an ellipsis at the end.
	 */
	public static final int DEFAULT_TITLE_NUMBER_OF_LINES = 3;
	
	private ImageView imageView;
	private TextView titleView;
	
	private int asyncGetBitmapToken = 0;
	
	private AppModuleMenu menuModuleParameters;
	private Point cellSizePx;
	private MenuHorizontalPagesItemProperties cellProperties;
	private String menuThemePath;
	
	public MenuHorizontalPagesItemView(Context context, String menuThemePath, AppModuleMenu menuModuleParameters, Point _cellSizePx, MenuHorizontalPagesItemProperties _cellProperties) {
		super(context);
		
		this.menuModuleParameters = menuModuleParameters;
		this.cellSizePx = _cellSizePx;
		this.cellProperties = _cellProperties;
		
		// The size comes from _cellSizePx, which can be wider than the cell size in cellProperties
		// when the page widens the last column.
		setLayoutParams(new ViewGroup.LayoutParams(cellSizePx.x, cellSizePx.y));
		
		setOrientation(LinearLayout.VERTICAL);
		
		// Without titles, center the image vertically in the cell.
    	int extraTopPadding = 0;
    	if (!this.menuModuleParameters.getShowMenuItemTitles()) {
    		// Example: in a 360 px tall cell with a 180 px image and 18 px spacing, floor((360 -
    		// 180 - 36) / 2) = 72. The top padding becomes 90 px, which leaves 90 px below the
    		// image as well.
    		extraTopPadding = (int)Math.floor((cellSizePx.y - cellProperties.getImageHeightPx() - (cellProperties.getVerticalSpacingPx() * 2)) / 2f);
    	}
		
		// The left and right padding also use the vertical spacing value.
		setPadding(cellProperties.getVerticalSpacingPx(), cellProperties.getVerticalSpacingPx() + extraTopPadding, cellProperties.getVerticalSpacingPx(), cellProperties.getVerticalSpacingPx());
		setClickable(true);
		
    	this.menuThemePath = menuThemePath;
    	if (StringHelper.isNullOrEmpty(menuThemePath)) {
    		this.menuThemePath = "";
    	}
		
		buildUi();
	}
	
	private void buildUi() {
        imageView = new ImageView(getContext());
        // The image fills the width inside the padding at a fixed height, and FIT_CENTER keeps the
        // icon's aspect ratio.
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, cellProperties.getImageHeightPx());
        imageView.setLayoutParams(imageParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        
        titleView = new TextView(getContext());
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, cellProperties.getTextHeightPx());
        // The gap between the image and the title equals the cell's vertical spacing.
        titleParams.topMargin = cellProperties.getVerticalSpacingPx();
        titleView.setLayoutParams(titleParams);
        titleView.setText("");
        titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        titleView.setMaxLines(DEFAULT_TITLE_NUMBER_OF_LINES);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_TITLE_FONT_SIZE_DIP);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        
        addView(imageView);
        addView(titleView);
      
		applyTheme();
	}
	
	protected void applyTheme() {
        // Both theme keys are appended to menuThemePath, which was normalized to "" when it was
        // null or empty.
        DrawableUtils.setViewBackgroundDrawable(this, DynamicTheme.stateBackground(menuThemePath, ".state_background", Color.WHITE, Color.BLACK, 0.0));
        DynamicTheme.configureTextView(titleView, menuThemePath, ".colorset.title", Color.BLACK, Color.WHITE);
	}
	
	public void fillItem(AppModule module) {
    	// Fill the title.
    	if (menuModuleParameters.getShowMenuItemTitles()) {
    		titleView.setVisibility(View.VISIBLE);
    		titleView.setText(module.getTitle());
    	}
    	else {
    		// GONE removes the title's fixed-height slot from the layout. Together with the extra
    		// top padding, this keeps the image centered.
    		titleView.setVisibility(View.GONE);
    	}
    	
        // Fill the image.
        fillImage(module.getIconUrl());
	}
	
	private void fillImage(String imageUrl) {
        // The token is reset first, so a late reply to the previous request no longer matches once
        // the view is refilled.
        asyncGetBitmapToken = 0;
        ImageStorageManager.recycleImageView(imageView);
        imageView.setVisibility(View.INVISIBLE);
        
        // With no URL, the image stays invisible and no request is made.
        if (StringHelper.isNullOrEmpty(imageUrl)) {
            return;
        }
        
        asyncGetBitmapToken = ImageStorageManager.asyncGetBitmap(imageUrl, ImageStorageManager.ImageStorageManagerPriority.DontDareRemoveMe, new ImageStorageManager.GetBitmapListener() {
			@Override
			public ImageView onOk(int token, String imageUrl) {
                // Only the latest request receives the ImageView. A stale token gets null.
                if (token == asyncGetBitmapToken) {
                    return imageView;
                }
                
                return null;
			}

			@Override
			public void onError(int token, String imageUrl) { }
        });
	}
	
	public static MenuHorizontalPagesItemProperties getCellPropertiesForWidthPx(int widthPx) {
		MenuHorizontalPagesItemProperties result = new MenuHorizontalPagesItemProperties();
		
		// Example: for a 360 px wide cell, the margin is round(90) = 90 px on each side, so the
		// image height is 360 - 180 = 180 px.
		int imageHeightPx = widthPx - Math.round((widthPx * DEFAULT_HORIZONTAL_MARGIN_PERCENTAGE)) * 2;
		// For 360 px this gives round(18) = 18 px.
		int verticalSpacingPx = Math.round(widthPx * DEFAULT_VERTICAL_MARGIN_PERCENTAGE);
		// The title height is fixed in dip and does not depend on the width, so it grows relative
		// to narrow cells.
		int textHeightPx = Configuration.fromDipToPixels(Math.round(getTitleHeightDip()));
		
		result.setCellWidthPx(widthPx);
		// The three spacings are the top padding, the gap above the title and the bottom padding.
		// For example, with 18 px spacing, a 180 px image and a 156 px title, the height is 18 +
		// 180 + 18 + 156 + 18 = 390 px.
		result.setCellHeightPx(verticalSpacingPx + imageHeightPx + verticalSpacingPx + textHeightPx + verticalSpacingPx);
		result.setImageHeightPx(imageHeightPx);
		result.setTextHeightPx(textHeightPx);
		result.setVerticalSpacingPx(verticalSpacingPx);
		
		return result;
	}
	
	private static float getTitleHeightDip() {
		// This is a fixed 52 dip slot, which leaves room for the three title lines at the 14 dip
		// font size.
		return 52f;
	}
}
