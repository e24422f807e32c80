/*
 * Checks the launch screen's flow. The first start downloads and stores the app description, then
 * opens the root module, and a failed download offers Retry. A later start runs the version check
 * service and downloads the description again only when the version changed. A message extra opens
 * the message screen. Host captures started services, so their order and presence can be asserted.
 */
package com.dravodex.adianteapps.lib.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.host.TestBackend;
import com.dravodex.adianteapps.lib.core.model.AppDescription;
import com.dravodex.adianteapps.lib.core.network.AppDescriptionService;
import com.dravodex.adianteapps.lib.core.network.AppVersionService;
import com.dravodex.adianteapps.lib.core.storagemanager.AppDescriptionStorageManager;
import com.dravodex.adianteapps.lib.menu.activity.MenuActivity;
import com.dravodex.adianteapps.mainapp.StandaloneMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchAppActivityTest {

	/**
	 * Id of the app whose JSON sits under apps/ in the backend data.
	 */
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

	private void launch(Intent intent) {
		host.launch(StandaloneMainActivity.class, intent);
	}

	/**
	 * Class names of the services started so far, in start order, taken from each intent's
	 * component.
	 */
	private List<String> servicesRun() {
		List<String> names = new ArrayList<>();
		for (Intent intent : host.startedServices) {
			names.add(intent.getComponent().getClassName());
		}
		return names;
	}

	@Test
	public void firstStartLoadsAndStoresTheDescriptionThenFinishes() throws Exception {
		backend.start();
		launch(new Intent(Intent.ACTION_MAIN));

		AppDescription stored = AppDescriptionStorageManager.getInstance().get(APP);
		assertNotNull(stored);
		assertEquals("Clima Flex", stored.getTitle());
		assertEquals("MENU", stored.getRootModule().getModuleType());
		// the launch screen is done: the root module shows
		assertTrue(host.top() instanceof MenuActivity);
	}

	@Test
	public void errorShowsRetryAndRetryLoadsOnceTheBackendIsBack() throws Exception {
		// The backend is not started yet, so the download fails and the launch screen stays on
		// top.
		launch(new Intent(Intent.ACTION_MAIN));
		assertTrue(host.top() instanceof LaunchAppActivity);
		assertTrue(host.texts().contains("Retry"));
		assertNull(AppDescriptionStorageManager.getInstance().get(APP));

		backend.start();
		host.tap("Retry");
		assertNotNull(AppDescriptionStorageManager.getInstance().get(APP));
		assertTrue(host.top() instanceof MenuActivity);
	}

	@Test
	public void secondStartUsesTheStoredDescriptionAndRefreshesItWhenTheVersionChanged() throws Exception {
		backend.start();
		launch(new Intent(Intent.ACTION_MAIN));
		// The pattern spans the title and version lines with their exact indent; the title changes
		// too, so the refresh shows up through it.
		backend.edit("apps/1005062.json", json -> json.replace("\"title\": \"Clima Flex\",\n    \"version\": 1", "\"title\": \"Clima Flex 2\",\n    \"version\": 2"));
		// Cleared so the checks below see only the second launch's services.
		host.startedServices.clear();

		launch(new Intent(Intent.ACTION_MAIN));
		// The version check must be the first service; the description download follows because
		// the backend's 2 differs from the stored 1.
		assertEquals(AppVersionService.class.getName(), servicesRun().get(0));
		assertTrue(servicesRun().contains(AppDescriptionService.class.getName()));
		assertEquals("Clima Flex 2", AppDescriptionStorageManager.getInstance().get(APP).getTitle());

		// same version: checked, not downloaded again
		host.startedServices.clear();
		// Version 2 is now stored, so this check finds no change.
		launch(new Intent(Intent.ACTION_MAIN));
		assertTrue(servicesRun().contains(AppVersionService.class.getName()));
		assertTrue(!servicesRun().contains(AppDescriptionService.class.getName()));
	}

	@Test
	public void messageExtraOpensTheMessageScreen() throws Exception {
		backend.start();
		launch(new Intent(Intent.ACTION_MAIN));
		// The first launch stores the description; the second carries the message extra.
		launch(new Intent(Intent.ACTION_MAIN).putExtra("message", "Hello"));

		assertTrue(host.top() instanceof ShowNotificationActivity);
		assertTrue(host.texts().contains("Hello"));
		// The message screen also shows the app title taken from the stored description.
		assertTrue(host.texts().contains("Clima Flex"));
	}
}
