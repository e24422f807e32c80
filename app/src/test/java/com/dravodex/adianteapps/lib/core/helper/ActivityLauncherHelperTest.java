/*
 * Exercises the applink URLs handled by ActivityLauncherHelper: navigate_to opens a module by id
 * and navigate_back leaves the current module. An ordinary address goes to another app or, when
 * none can take it, shows a toast. moduleShown reads the top activity's app_module_id extra, which
 * is 0 when the extra is absent.
 */
package com.dravodex.adianteapps.lib.core.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.host.TestBackend;
import com.dravodex.adianteapps.mainapp.StandaloneMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityLauncherHelperTest {

	private static final int APP = 1005062;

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
	}

	private void launch() {
		host.launch(StandaloneMainActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	private int moduleShown() {
		return host.top().getIntent().getIntExtra("app_module_id", 0);
	}

	@Test
	public void theTopImageApplinksNavigateToAModuleAndBack() throws Exception {
		// the list menu's top image goes back
		backend.edit("apps/1005062.json", json -> json.replace("{\"menu_type\": \"LIST\"}",
				"{\"menu_type\": \"LIST\", \"list_image_url\": \"{base}/files/menu/top_image.png\", \"list_image_link_url\": \"applink://navigate_back\"}"));
		backend.start();
		launch();

		// The root's top image opens module 120; after going back, the list menu (110) has the
		// edited back link, which returns to the root's 100.
		host.tap("Top image");
		assertEquals(120, moduleShown());
		host.back();
		host.tap("List menu");
		assertEquals(110, moduleShown());
		host.tap("Top image");
		assertEquals(100, moduleShown());
	}

	@Test
	public void applinksReadAnUpperCaseIdAndNeverCloseTheRoot() throws Exception {
		backend.start();
		launch();
		Activity root = host.top();

		// The upper-case MODULE_ID is accepted as the parameter name.
		ActivityLauncherHelper.launchExternalOrInternalUrl(root, APP, 100, "applink://navigate_to?MODULE_ID=130");
		// Lets the started module activity reach the top before the assertion.
		host.settle();
		assertEquals(130, moduleShown());
		host.back();

		// a root never closes on navigate_back; an id that is no number opens no module
		ActivityLauncherHelper.launchExternalOrInternalUrl(root, APP, 100, "applink://navigate_back");
		ActivityLauncherHelper.launchExternalOrInternalUrl(root, APP, 100, "applink://navigate_to?module_id=abc");
		host.settle();
		assertSame(root, host.top());
		// Neither link changed the stack: only the root is left, and it is not finishing.
		assertTrue(host.stack.size() == 1 && !root.isFinishing());
	}

	@Test
	public void anAddressNoAppTakesShowsAToast() throws Exception {
		backend.start();
		launch();
		// With checkActivities(true), Robolectric makes startActivity throw when no activity
		// resolves the intent, which is the case that shows the toast.
		shadowOf(host.app()).checkActivities(true);

		host.tap("Our website");
		assertEquals("No app can open this.", host.toast());
		// Nothing was recorded as leaving the app.
		assertTrue(host.outsideIntents.isEmpty());
	}
}
