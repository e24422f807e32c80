/*
 * Checks the push registration path. A launch posts the device's Firebase token for the app, and a
 * token refresh sends the new token. Repeated sends of the same token reach the backend only
 * rarely, and a refused post keeps the old stored token, so a later launch sends the new one.
 * registration() requires exactly one registration at the backend and returns the one for this
 * device id. storedToken reads the token the app saved in shared preferences.
 */
package com.dravodex.adianteapps.lib.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.ResultReceiver;

import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.host.TestBackend;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.SharedPreferencesHelper;
import com.dravodex.adianteapps.lib.core.notifications.NotificationsInstanceIdService;
import com.dravodex.adianteapps.mainapp.StandaloneMainActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SendNotificationsAndroidDeviceInfoServiceTest {

	private TestBackend backend;
	private Host host;

	@Before
	public void setUp() throws Exception {
		backend = new TestBackend().start();
		host = new Host();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private void launch() {
		host.launch(StandaloneMainActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	/** Firebase makes a new token and starts the app's instance id service, as the system would. */
	private void refreshToken() {
		// settle lets the service's work, including its post to the backend, finish before
		// anything is asserted.
		host.app().startService(new Intent(host.app(), NotificationsInstanceIdService.class));
		host.settle();
	}

	private static String token() {
		return FirebaseInstanceId.getInstance().getToken();
	}

	private static String storedToken() {
		return SharedPreferencesHelper.getString("core.remote_notifications.instance_id_token", null);
	}

	private JsonObject registration() {
		assertEquals(1, backend.registrations().size());
		return backend.registrations().get(Configuration.getDeviceId());
	}

	@Test
	public void launchRegistersTheDeviceWithItsToken() {
		launch();

		assertEquals("1005062", registration().get("application_code").getAsString());
		assertEquals(token(), registration().get("registration_id").getAsString());
		assertEquals(token(), storedToken());
	}

	@Test
	public void aRefreshedTokenIsSentForTheStoredApp() {
		launch();
		String first = token();
		refreshToken();

		// The refresh made a different token, and it replaced the first one at the backend and in
		// preferences.
		assertNotEquals(first, token());
		assertEquals(token(), registration().get("registration_id").getAsString());
		assertEquals(token(), storedToken());
	}

	@Test
	public void theSameTokenIsSentAgainOnlyOnTheRareDraw() {
		launch();
		// Twenty sends of the unchanged token for the same app.
		for (int i = 0; i < 20; i++) {
			SendNotificationsAndroidDeviceInfoService.start(null, 1005062, new ResultReceiver(null));
		}
		host.settle();

		// 1 in 20 each: 10 or more of 20 would be a chance below 1 in 10^7
		assertTrue(registration().get("received").getAsInt() - 1 < 10);
	}

	@Test
	public void aRefusedPostLeavesTheStoredTokenUntilALaterLaunchSendsIt() {
		launch();
		String first = token();
		File app = new File(backend.data, "apps/1005062.json");
		File away = new File(backend.data, "away.json");
		// the backend no longer knows the app: it refuses the registration
		assertTrue(app.renameTo(away));
		refreshToken();
		// After the refused post, preferences and the backend both still hold the first token.
		assertEquals(first, storedToken());
		assertEquals(first, registration().get("registration_id").getAsString());

		assertTrue(away.renameTo(app));
		launch();
		// The launch sends the token the refresh made, which differs from the first.
		assertNotEquals(first, token());
		assertEquals(token(), storedToken());
		assertEquals(token(), registration().get("registration_id").getAsString());
	}
}
