/*
 * Lays out one page of a paged menu as a grid of MenuHorizontalPagesItemView cells for a given
 * sublist of modules. The constructor reads the display size and picks 3 columns below 500 dip of
 * width, otherwise 4. It computes the cell geometry from the display width divided by the number
 * of columns, shortens the cells when titles are hidden, and then builds the rows. The static
 * getColumnsForPageSizePx and getRowsForPageSizePx let a caller work out how many modules fit on a
 * page before creating one. Each cell click forwards its module id to the menu listener.
 */
package com.dravodex.adianteapps.lib.menu.view.horizontalpages;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.model.AppModule;
import com.dravodex.adianteapps.lib.menu.model.AppModuleMenu;
import com.dravodex.adianteapps.lib.menu.view.MenuBaseView;

import java.util.List;

public class MenuHorizontalPagesPageView extends LinearLayout {
	private List<AppModule> pageChildModules;
	private AppModuleMenu menuModuleParameters;
	private MenuBaseView.MenuBaseViewListener menuBaseViewListener;
	
	private int numberOfColumns = 1;
	private int numberOfRows = 1;
	/**
	 * This default is replaced in the constructor by the properties computed for the display.
	 */
	private MenuHorizontalPagesItemProperties cellProperties = new MenuHorizontalPagesItemProperties();
	private String menuThemePath;
	
	public MenuHorizontalPagesPageView(Context context, String menuThemePath, List<AppModule> _pageChildModules, AppModuleMenu menuModuleParameters, MenuBaseView.MenuBaseViewListener _menuBaseViewListener) {
		super(context);
		
		this.pageChildModules = _pageChildModules;
        this.menuModuleParameters = menuModuleParameters;
		this.menuBaseViewListener = _menuBaseViewListener;
		
		this.menuThemePath = menuThemePath;
		
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setClickable(true);
		
    	Point screenSizePx = new Point();
    	Configuration.getDisplaySize(screenSizePx);
    	
    	numberOfColumns = getColumnsForPageSizePx(screenSizePx);
		// Example: a 1080 px wide display with 3 columns gives round(360.0) = 360 px per cell.
		cellProperties = MenuHorizontalPagesItemView.getCellPropertiesForWidthPx(Math.round(((float)screenSizePx.x / (float)numberOfColumns)));
		
		if (!this.menuModuleParameters.getShowMenuItemTitles()) {
			// The height without the title slot is never allowed below the smaller of the cell's
			// width and height. Example: for a 360 x 390 cell with a 156 px title and 18 px
			// spacing, 390 - 156 - 18 = 216, but max(min(360, 390), 216) = 360.
			cellProperties.setCellHeightPx(Math.max(Math.min(cellProperties.getCellSizePx().x, cellProperties.getCellSizePx().y), cellProperties.getCellSizePx().y - cellProperties.getTextHeightPx() - cellProperties.getVerticalSpacingPx()));
		}
		
		buildUi();
	}
	
	private void buildUi() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		addView(layout);
		
		// Add a dummy flexible view in case the grid is expanded vertically and not fill the whole height on the page.
		{
			LinearLayout flexibleDummyView = new LinearLayout(getContext());
			// This view has zero height and a weight of 1, so it takes the leftover vertical space
			// and pushes the rows to the bottom of the page.
			flexibleDummyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
			flexibleDummyView.setOrientation(LinearLayout.HORIZONTAL);
			layout.addView(flexibleDummyView);
		}
		
		// Example: 7 modules in 3 columns give ceil(2.33) = 3 rows. An empty list gives 0 rows.
		numberOfRows = (int)Math.ceil(pageChildModules.size() / (float)numberOfColumns);

		for (int i = 0; i < numberOfRows; i++) {
			LinearLayout rowLayout = new LinearLayout(getContext());
			rowLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			layout.addView(rowLayout);
			
			// This counts the modules left from this row on and caps them at a full row. For 7
			// modules in 3 columns, row index 2 gets 7 - 6 = 1 item.
			int numberOfItemsForRow = pageChildModules.size() - i * numberOfColumns;
			if (numberOfItemsForRow > numberOfColumns) {
				numberOfItemsForRow = numberOfColumns;
			}
			
	    	int columnIndex = 1;
			// Each row takes the slice from i * numberOfColumns up to that start plus
			// numberOfItemsForRow.
			for (final AppModule appModule : pageChildModules.subList(i * numberOfColumns, (i * numberOfColumns) + numberOfItemsForRow)) {
				Point cellSizePx = new Point();
				cellSizePx.x  = cellProperties.getCellSizePx().x;
				cellSizePx.y = cellProperties.getCellSizePx().y;
				
				// Only a full row reaches the last column. It takes the display width minus the
				// other columns, which absorbs rounding; for example, on 1000 px with 3 columns,
				// each cell is round(333.33) = 333 px and the last one is 1000 - 666 = 334 px.
				if (columnIndex == numberOfColumns) {
					// Readjust the last column width to take up the whole width.
					Point displaySize = new Point();
					Configuration.getDisplaySize(displaySize);
					cellSizePx.x = displaySize.x - ((numberOfColumns - 1) * cellProperties.getCellSizePx().x);
				}
				columnIndex++;
				
				MenuHorizontalPagesItemView view = new MenuHorizontalPagesItemView(getContext(), menuThemePath, menuModuleParameters, cellSizePx, cellProperties);
				view.fillItem(appModule);
			    view.setOnClickListener(new OnClickListener() {
		             @Override
		             public void onClick(View v) {
		                 // Each listener captures its own final module, so a tap reports the
		                 // tapped cell's id.
		                 menuBaseViewListener.onMenuItemClicked(appModule.getId());
		             }
		         });
			    rowLayout.addView(view);
			}
		}
	}
	
	public static int getColumnsForPageSizePx(Point pageSizePx) {
		// The display width in pixels is converted to dip before it is compared with 500, so the
		// choice depends on the screen's size in dip and not on its pixel density.
		return (Configuration.fromPixelsToDip(pageSizePx.x) < 500) ? 3 : 4;
	}
	
	public static int getRowsForPageSizePx(Point pageSizePx) {
		int columns = getColumnsForPageSizePx(pageSizePx);
		// This repeats the constructor's cell calculation for the given page size, without the
		// height change used when titles are hidden.
		MenuHorizontalPagesItemProperties cellProperties = MenuHorizontalPagesItemView.getCellPropertiesForWidthPx(Math.round(((float)pageSizePx.x / (float)columns)));
		int cellHeightPx = cellProperties.getCellSizePx().y;
		// Example: a 1500 px tall page with 390 px cells fits floor(3.85) = 3 rows, which is
		// capped at 2. A page shorter than one cell still returns 1.
		int rows = (int)Math.min(Math.floor((float)pageSizePx.y / (float)cellHeightPx), 2);
		return (rows < 1) ? 1 : rows;
	}
}
