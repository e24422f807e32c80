/*
 * Holds the pixel layout of one horizontal-pages cell: its size, the vertical spacing, the image
 * height and the title height. MenuHorizontalPagesItemView.getCellPropertiesForWidthPx fills it,
 * the page view may change the cell height, and the item views read it to size themselves.
 */
package com.dravodex.adianteapps.lib.menu.view.horizontalpages;

import android.graphics.Point;

public class MenuHorizontalPagesItemProperties {
	/**
	 * x is the cell width and y is its height. getCellSizePx returns this same Point, so a caller
	 * that changes it changes this object.
	 */
	private Point cellSizePx = new Point();
	private int verticalSpacingPx = 0;
	private int imageHeightPx = 0;
	private int textHeightPx = 0;
	
	public Point getCellSizePx() {
		return cellSizePx;
	}
	/**
	 * The caller's Point is kept by reference, so later setCellWidthPx or setCellHeightPx calls
	 * also change the caller's Point.
	 */
	public void setCellSizePx(Point cellSizePx) {
		this.cellSizePx = cellSizePx;
	}
	
	public void setCellWidthPx(int value) {
		cellSizePx.x = value;
	}
	public void setCellHeightPx(int value) {
		cellSizePx.y = value;
	}
	
	public int getVerticalSpacingPx() {
		return verticalSpacingPx;
	}
	public void setVerticalSpacingPx(int verticalSpacingPx) {
		this.verticalSpacingPx = verticalSpacingPx;
	}
	public int getImageHeightPx() {
		return imageHeightPx;
	}
	public void setImageHeightPx(int imageHeightPx) {
		this.imageHeightPx = imageHeightPx;
	}
	public int getTextHeightPx() {
		return textHeightPx;
	}
	public void setTextHeightPx(int textHeightPx) {
		this.textHeightPx = textHeightPx;
	}
}
