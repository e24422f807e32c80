package com.dravodex.adianteapps.lib.menu.view.horizontalpages;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.model.AppModule;
import com.dravodex.adianteapps.lib.core.view.viewpager.ViewPagerBaseView;
import com.dravodex.adianteapps.lib.menu.model.AppModuleMenu;
import com.dravodex.adianteapps.lib.menu.view.MenuBaseView;

import java.util.List;

/**
 * Pager whose pages each hold as many menu items as fit in the display, minus the space reserved
 * below the pager.
 */
public class MenuHorizontalPagesViewPagerView extends ViewPagerBaseView
{
	protected List<AppModule> validChildModules = null;
	private AppModuleMenu menuModuleParameters;
	private MenuBaseView.MenuBaseViewListener menuBaseViewListener;
	private String menuThemePath;
	private int numberOfPages;

	
	public MenuHorizontalPagesViewPagerView(Context context, List<AppModule> validChildModules, String menuThemePath, AppModuleMenu menuModuleParameters, MenuBaseView.MenuBaseViewListener menuBaseViewListener)
	{
		super(context);
		
		this.validChildModules = validChildModules;
		this.menuModuleParameters = menuModuleParameters;
		this.menuBaseViewListener = menuBaseViewListener;
		this.menuThemePath = menuThemePath;
		
		// The count is cached here, before configureViewPager, because getItemCount returns this
		// field.
		this.numberOfPages = getNumberOfPages();
		
		configureViewPager();
		
		// Keep 2 pages on each side, preloaded.
		setOffscreenPageLimit(2);
	}
	
	
	@Override
	protected int getItemCount()
	{
		return numberOfPages;
	}

	@Override
	protected View getItemViewInstance(int position)
	{
		return new MenuHorizontalPagesPageView(getContext(), menuThemePath, filterPageItemsForPage(position), menuModuleParameters, menuBaseViewListener);
	}
	
	/**
	 * Returns the Items that make part of the selected page.
	 * @param page
	 * @return
	 */
	private List<AppModule> filterPageItemsForPage(int page)
	{
		int numberOfElementsPerPage = getElementsPerPage();
		int numberOfItems = validChildModules.size();
		
		int startPosition = page * numberOfElementsPerPage;
		int remainingToEnd = numberOfItems - startPosition;
		// The last page holds only what is left, so subList never runs past the list end. Example:
		// 10 items, 4 per page, page 2 starts at 8 and gets 2 items.
		int currentPageNumberOfItems = remainingToEnd <= numberOfElementsPerPage ? remainingToEnd : numberOfElementsPerPage;
		int endPosition = startPosition + currentPageNumberOfItems;
	
		// subList returns a view backed by validChildModules, not a copy.
		return validChildModules.subList(startPosition, endPosition);
	}
	
	/**
	 * Returns how many menu items each page can have.
	 * @return
	 */
	private int getElementsPerPage()
	{
		// 122 dip is taken off the display height for the area outside the pager; this is larger
		// than the 40 dip counter alone.
		int viewPagerCounterHeightPx = Configuration.fromDipToPixels(122);
		
		Point displaySize = new Point();
		Configuration.getDisplaySize(displaySize);
		displaySize.y -= viewPagerCounterHeightPx;
		
		int supportedColumns = MenuHorizontalPagesPageView.getColumnsForPageSizePx(displaySize);
		int supportedRows = MenuHorizontalPagesPageView.getRowsForPageSizePx(displaySize);
		
		// At least one, even when the display fits no full row or column, so the page count
		// division below stays finite.
		return Math.max(1, supportedColumns * supportedRows);
	}
	
	/**
	 * Returns the number of pages this viewpager has.
	 * @return
	 */
	public int getNumberOfPages()
	{
		// Need to get the rounded up value, if one item does not completely fill up a page, it will be created!
		return (int) Math.ceil((float) validChildModules.size() / (float) getElementsPerPage());
	}
}
