/*
 * Robolectric tests of the root menu and its layouts. The backend is built in setUp but started by
 * each test, so a test can edit the app JSON first; launch starts the standalone main activity,
 * and layout() reports the class of the menu view in the main container. tearDown stops the
 * backend and puts the static client type back, since one test switches it to drafts.
 */
package com.dravodex.adianteapps.lib.menu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.host.TestBackend;
import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.activity.ErrorCoreActivity;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.network.AppVersionService;
import com.dravodex.adianteapps.lib.core.view.CustomButton;
import com.dravodex.adianteapps.lib.menu.view.bigimagegrid.MenuBigImageGridView;
import com.dravodex.adianteapps.lib.menu.view.bigimagelist.MenuBigImageListView;
import com.dravodex.adianteapps.lib.menu.view.fullimage.MenuFullImageView;
import com.dravodex.adianteapps.lib.menu.view.horizontalpages.MenuHorizontalPagesView;
import com.dravodex.adianteapps.lib.menu.view.list.MenuListView;
import com.dravodex.adianteapps.mainapp.StandaloneMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	private TestBackend backend;
	private Host host;

	@Before
	public void setUp() throws Exception {
		backend = new TestBackend();
		host = new Host();
	}

	@After
	public void tearDown() {
		backend.stop();
		// setClientType is static, so without this the drafts value would carry into later tests.
		Configuration.setClientType("STANDALONE");
	}

	private void launch() {
		host.launch(StandaloneMainActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	/** The menu view the screen shows. */
	private Class<?> layout() {
		// The main container's first child is the menu view, and its class names the layout.
		return ((ViewGroup) host.top().findViewById(R.id.app_module_base_main_container)).getChildAt(0).getClass();
	}

	@Test
	public void eachLayoutShowsItsChildrenAndATapOpensOne() throws Exception {
		backend.start();
		launch();
		assertEquals(MenuListView.class, layout());
		ImageView icon = (ImageView) host.top().findViewById(R.id.menu_list_list_item_image);
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertNotNull(icon.getDrawable());

		// Each row gives a title in the root menu, the view class it must show, then texts that
		// screen must contain.
		Object[][] menus = {
				{"List menu", MenuListView.class, "Live forecast", "Grid of the week", "Weather line"},
				{"Full image menu", MenuFullImageView.class, "Today", "Tomorrow", "Weekend"},
				{"Big image list", MenuBigImageListView.class, "Radar", "Satellite", "Warnings"},
				{"Big image grid", MenuBigImageGridView.class, "Spring", "Summer", "Autumn", "Winter"},
				{"Horizontal pages", MenuHorizontalPagesView.class, "Rain", "Wind", "Snow", "Fog", "Heat", "Frost", "1 / 2"},
		};
		for (Object[] menu : menus) {
			host.tap((String) menu[0]);
			assertEquals(menu[1], layout());
			for (Object child : Arrays.copyOfRange(menu, 2, menu.length)) {
				assertTrue(menu[0] + " shows " + host.texts(), host.texts().contains(child));
			}
			int outside = host.outsideIntents.size();
			// Tapping a child must send exactly one intent outside the app; the list menu taps
			// "Weather line" rather than its first child.
			host.tap(menu[0].equals("List menu") ? "Weather line" : (String) menu[2]);
			assertEquals(outside + 1, host.outsideIntents.size());
			host.back();
		}
		// After each back the root screen is on top again, and its intent carries module id 100.
		assertEquals(100, host.top().getIntent().getIntExtra("app_module_id", 0));
	}

	@Test
	public void anUnknownMenuTypeShowsTheListAndAMissingOneTheErrorScreen() throws Exception {
		// The edits happen before start: the big image list's type becomes one the app does not
		// know, and the big image grid loses its type.
		backend.edit("apps/1005062.json", json -> json
				.replace("{\"menu_type\": \"BIG_IMAGE_LIST\"}", "{\"menu_type\": \"CAROUSEL\"}")
				.replace("{\"menu_type\": \"BIG_IMAGE_GRID\"}", "{}"));
		backend.start();
		launch();

		host.tap("Big image list");
		// The unknown type falls back to the list layout, which still shows the children.
		assertEquals(MenuListView.class, layout());
		assertTrue(host.texts().contains("Radar"));
		host.back();
		host.tap("Big image grid");
		assertTrue(host.top() instanceof ErrorCoreActivity);
	}

	@Test
	public void inDraftsTheReloadButtonStartsAnUpdate() throws Exception {
		backend.start();
		launch();
		// The client type changes after the root launches but before the menu opens, so the menu
		// screen is built in drafts mode.
		Configuration.setClientType(Configuration.CLIENT_TYPE_ADIANTE_DRAFTS);
		host.tap("List menu");

		ViewGroup rightButtons = (ViewGroup) host.top().findViewById(R.id.action_bar_right_buttons);
		// The reload button is the last of the right buttons.
		View reload = rightButtons.getChildAt(rightButtons.getChildCount() - 1);
		assertTrue(reload instanceof CustomButton);
		// Cleared so that index 0 is the service the click starts.
		host.startedServices.clear();
		reload.performClick();
		host.settle();
		assertEquals(AppVersionService.class.getName(), host.startedServices.get(0).getComponent().getClassName());
	}
}
