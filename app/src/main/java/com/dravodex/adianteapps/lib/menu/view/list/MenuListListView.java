/*
 * Menu list backed by a fixed list of child modules. It reports the row count to the base list,
 * creates MenuListListItemView rows with the "table1" theme and fills each from the module at its
 * position. A tapped row's module id goes to the menu listener. It never asks for more items.
 */
package com.dravodex.adianteapps.lib.menu.view.list;

import android.content.Context;
import android.view.View;

import com.dravodex.adianteapps.lib.core.model.AppModule;
import com.dravodex.adianteapps.lib.core.view.list.BaseListView;
import com.dravodex.adianteapps.lib.menu.model.AppModuleMenu;
import com.dravodex.adianteapps.lib.menu.view.MenuBaseView;

import java.util.List;

public class MenuListListView extends BaseListView
{
	public static final String MenuListListView_THEME_TABLE = "table1";
	
	// Constructor Parameters
	protected List<AppModule> childModules = null;
	private AppModuleMenu menuModuleParameters;
	private MenuBaseView.MenuBaseViewListener menuBaseViewListener;

	public MenuListListView(Context context, List<AppModule> _childModules, AppModuleMenu menuModuleParameters, MenuBaseView.MenuBaseViewListener menuBaseViewListener)
	{
		super(context, MenuListListView_THEME_TABLE);
		
		// Both are checked up front because the count, fill and click callbacks below use them.
		if(_childModules == null) { throw new RuntimeException("_childModules CANNOT be null"); }
		if(menuBaseViewListener == null) { throw new RuntimeException("_menuBaseViewListener CANNOT be null"); }
		
		this.childModules = _childModules;
		this.menuModuleParameters = menuModuleParameters;
		this.menuBaseViewListener = menuBaseViewListener;
		
		// Called after the fields are set, since the overrides below read them.
		configureListView();
	}

	@Override
	protected int getItemCount()
	{
		return childModules.size();
	}

	@Override
	protected Object getItem(int position)
	{
		return childModules.get(position);
	}

	@Override
	protected long getItemId(int position)
	{
		// The row id is the module's own id, the same value sent to the listener on click.
		return childModules.get(position).getId();
	}

	@Override
	protected View getItemViewInstance()
	{
		// A new row gets no position; it receives its data only in fillItem.
		return new MenuListListItemView(getContext(), MenuListListView_THEME_TABLE, menuModuleParameters);
	}

	@Override
	protected void fillItem(View item, int position)
	{
		AppModule appModuleItem = childModules.get(position);
		((MenuListListItemView)item).fillItem(appModuleItem);
	}

	@Override
	protected boolean onScrollForMoreItems()
	{
		return false;	// There are no more items!
	}
	
	@Override
	protected void onItemClicked(int position, View item)
	{
		AppModule moduleClicked = childModules.get(position);
		// Only the module id is passed to the listener, not the module itself.
		menuBaseViewListener.onMenuItemClicked(moduleClicked.getId());
	}
}
