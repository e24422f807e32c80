/*
 * Builds a full-size paged grid menu: it inflates a layout, puts a pager of menu pages in one
 * container and a dark page counter in another, and keeps the counter in step with the pager
 * through a page-change listener. The pager gets the base view's validChildModules, appModuleMenu,
 * listener and a fixed theme path. buildUi runs from the constructor, so the base constructor must
 * already have set those fields.
 */
package com.dravodex.adianteapps.lib.menu.view.horizontalpages;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.view.ViewPagerCounterView;
import com.dravodex.adianteapps.lib.menu.model.AppModuleMenu;
import com.dravodex.adianteapps.lib.menu.view.MenuBaseView;

public class MenuHorizontalPagesView extends MenuBaseView
{
    /**
     * Theme path handed to the pager, which passes it on to each page it creates.
     */
    public static final String MenuHorizontalPagesView_THEME_MENU = "table1.cell";

    private MenuHorizontalPagesViewPagerView menuViewPager = null;
    private ViewPagerCounterView viewPagerCounter = null;

    public MenuHorizontalPagesView(Context context, AppModuleMenu appModuleMenu, MenuBaseView.MenuBaseViewListener menuBaseViewListener)
    {
        super(context, appModuleMenu, menuBaseViewListener);
        buildUi();
    }

    private void buildUi()
    {
        RelativeLayout mainContainer = (RelativeLayout) View.inflate(getContext(), R.layout.menu_horizontal_pages, null);
        mainContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mainContainer);

        RelativeLayout viewPagerContainer = (RelativeLayout) mainContainer.findViewById(R.id.menu_horizontal_pages_viewpager_container);
        menuViewPager = new MenuHorizontalPagesViewPagerView(getContext(), validChildModules, MenuHorizontalPagesView_THEME_MENU, appModuleMenu, menuBaseViewListener);
        viewPagerContainer.addView(menuViewPager);

        RelativeLayout viewPagerCounterContainer = (RelativeLayout) mainContainer.findViewById(R.id.menu_horizontal_pages_viewpager_counter_container);
        // The counter is 40 dip tall, converted to pixels for the current display; the backdrop is
        // black at alpha 200 of 255, so it is mostly opaque.
        viewPagerCounter = new ViewPagerCounterView(getContext(), Configuration.fromDipToPixels(40));
        viewPagerCounter.setBackgroundColor(Color.argb(200, 0, 0, 0));
        viewPagerCounterContainer.addView(viewPagerCounter);

        ViewPager.OnPageChangeListener viewPagerOnPageChangeListener = new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // Do nothing
            }

            @Override
            public void onPageSelected(int position)
            {
                // Pager positions start at 0 while the counter shows 1-based numbers, so page 0 of
                // 3 pages shows as 1 of 3.
                viewPagerCounter.setCurrentViewPagerItem(position + 1, menuViewPager.getNumberOfPages());
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                // Do nothing
            }
        };
        menuViewPager.addOnPageChangeListener(viewPagerOnPageChangeListener);
        // Calling the listener by hand with page 0 gives the counter its first value before any
        // swipe happens.
        viewPagerOnPageChangeListener.onPageSelected(0);	// Set the counter.

        // Apply Theme.
        applyTheme();
    }

    /**
     * Hook for subclasses to style the view; it runs at the end of buildUi, after the pager and
     * counter exist, and does nothing here.
     */
    protected void applyTheme()
    {
        // Nothing.
    }
}
