/*
 * Drives the standalone app through Host against the in-process backend and checks the frame a
 * module screen draws. The root gets the watermark, privacy link, ad text and background image,
 * while a sub module gets a back button instead. It also checks the update flow that closes sub
 * modules and relaunches the root. Each test edits the app's JSON in the backend's data copy
 * before or between launches, then asserts on Host's activity stack, visible texts, dialogs and
 * captured intents.
 */
package com.dravodex.adianteapps.lib.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.host.TestBackend;
import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.storagemanager.AppDescriptionStorageManager;
import com.dravodex.adianteapps.lib.menu.activity.MenuActivity;
import com.dravodex.adianteapps.mainapp.StandaloneMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppModuleStartBaseActivityTest {

	/**
	 * A new TestBackend copies the data into a fresh temp directory, so edits made by one test do
	 * not reach another.
	 */
	private TestBackend backend;
	private Host host;

	@Before
	public void setUp() throws Exception {
		backend = new TestBackend();
		host = new Host();
	}

	@After
	public void tearDown() {
		// Releases the port so the next test's start does not have to wait in its retry loop.
		backend.stop();
	}

	private void launch() {
		host.launch(StandaloneMainActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	private int visibility(int id) {
		// Reads from whichever activity Host has on top, so it follows navigation; if the id is
		// not in that layout, findViewById returns null and this throws.
		return host.top().findViewById(id).getVisibility();
	}

	@Test
	public void theRootShowsTheFrameAndASubModuleABackButton() throws Exception {
		// Each replace rewrites an empty placeholder in the stored JSON; if the stub text differs,
		// replace changes nothing and the later assertions fail instead.
		backend.edit("apps/1005062.json", json -> json
				.replace("\"extra_params\": {}", "\"privacy_policy_url\": \"https://clima-flex.example/privacy\","
						+ " \"ads\": {\"provider\": \"admob\", \"parameters\": {\"ad_unit_id_android\": \"unit-1\"}},"
						+ " \"extra_params\": {\"custom_param_05\": \"xxxxUAxx-1xx\", \"custom_param_06\": \"234-xxxx56xx\"}")
				.replace("\"resources\": {}", "\"resources\": {\"sky\": \"{base}/files/menu/big_1.png\"}")
				.replace("\"screen_background\": {", "\"screen_background\": {\"image\": \"sky\","));
		// Started only after the edit, so the first description the app downloads already carries
		// the changes.
		backend.start();
		launch();

		Activity root = host.top();
		assertTrue(root instanceof MenuActivity);
		assertEquals(View.GONE, visibility(R.id.action_bar_back_button));
		assertEquals(View.VISIBLE, visibility(R.id.app_module_base_watermark_image));
		// The ad text appears because the ads block names a provider; the next test shows the case
		// without one.
		assertTrue(host.texts().contains("Ad (admob)"));
		ImageView background = (ImageView) root.findViewById(R.id.app_module_base_background_image);
		assertEquals(View.VISIBLE, background.getVisibility());
		assertNotNull(background.getDrawable());
		List<String> hits = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
			hits.add(item.msg);
		}
		// The collected hits are the failure message, so a mismatch prints every Analytics line
		// that was logged.
		assertTrue(hits.toString(), hits.toString().contains("UA-1234-56 screen=Clima Flex (100)"));

		host.tap("Privacy policy");
		// Host records intents that leave the app; the privacy link is the first of them.
		assertEquals("https://clima-flex.example/privacy", host.outsideIntents.get(0).getDataString());

		host.tap("List menu");
		assertEquals(View.VISIBLE, visibility(R.id.action_bar_back_button));
		assertEquals(View.GONE, visibility(R.id.app_module_base_watermark_image));
		// Like the watermark, the privacy link belongs to the root only.
		assertFalse(host.texts().contains("Privacy policy"));
		host.top().findViewById(R.id.action_bar_back_button).performClick();
		// Lets the finish triggered by the back button take effect before top is read again.
		host.settle();
		assertEquals(root, host.top());
	}

	@Test
	public void adsWithoutAProviderShowNoBanner() throws Exception {
		backend.edit("apps/1005062.json", json -> json
				.replace("\"extra_params\": {}", "\"ads\": {\"parameters\": {\"ad_unit_id_android\": \"unit-1\"}}, \"extra_params\": {}"));
		backend.start();
		launch();

		assertTrue(host.top() instanceof MenuActivity);
		assertFalse(host.texts().toString().contains("Ad ("));
	}

	@Test
	public void anUpdateClosesSubModulesAndTheRootAsksThenRelaunches() throws Exception {
		backend.start();
		launch();
		host.tap("List menu");
		Activity subMenu = host.top();
		// Bumping the version while the sub menu is open is what makes the next launch find an
		// update.
		backend.edit("apps/1005062.json", json -> json.replace("\"version\": 1", "\"version\": 2"));

		// a second start refreshes the stored description
		launch();
		assertEquals(2, AppDescriptionStorageManager.getInstance().get(1005062).getVersion());
		// The sub menu must no longer be anywhere on the stack.
		assertFalse(host.stack.stream().anyMatch(c -> c.get() == subMenu));
		assertNotNull(host.dialog());
		assertTrue(host.texts().contains("App updated"));
		List<Activity> before = new ArrayList<>();
		// Snapshot of the current activities, used after OK to tell a new root from the old one.
		host.stack.forEach(c -> before.add(c.get()));

		// OK: the asking root closes and the app starts again on its root
		host.tap("OK");
		assertNull(host.dialog());
		// Same stack depth but a different instance: the asking root was replaced by a fresh root
		// on module 100.
		assertEquals(before.size(), host.stack.size());
		assertTrue(host.top() instanceof MenuActivity);
		assertFalse(before.contains(host.top()));
		assertEquals(100, host.top().getIntent().getIntExtra("app_module_id", 0));
	}
}
