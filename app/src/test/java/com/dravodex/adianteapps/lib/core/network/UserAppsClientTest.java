/*
 * Checks that UserAppsClient lists a user's apps from the test backend, reports a wrong code as an
 * error, and leaves unset parameters out of the request. Each test builds a Host, starts a
 * TestBackend in setUp and stops it in tearDown. The userApps helper turns the listener's
 * callbacks into strings and settles the host until one arrives. Each expected app reads "code
 * title icon", and an answer ends with "ok" or is just "error".
 */
package com.dravodex.adianteapps.lib.core.network;

import static org.junit.Assert.assertEquals;

import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.host.TestBackend;
import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.model.AppDescriptionSummary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserAppsClientTest {

	private String base;
	private TestBackend backend;
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// The expected icon URLs are this configured server URL plus the backend's file path, so
		// they match whatever URL the build configures.
		base = Configuration.getString(R.string.conf_lib_server_url);
		backend = new TestBackend().start();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** "code title icon" of each app the listener got, or "error". */
	private List<String> userApps(int userId, String email, String code) {
		List<String> answer = new ArrayList<>();
		UserAppsClient.asyncUserApps(userId, email, code, new UserAppsClient.UserAppsClientListener() {
			@Override
			public void onUserAppsOk(int status, List<AppDescriptionSummary> appDescriptionSummaryList) {
				for (AppDescriptionSummary summary : appDescriptionSummaryList) {
					answer.add(summary.getAppCode() + " " + summary.getTitle() + " " + summary.getIconUrl());
				}
				// Added after the apps, so even an empty app list gives a non-empty answer and
				// ends the wait below.
				answer.add("ok");
			}

			@Override
			public void onUserAppsError(int status) {
				answer.add("error");
			}
		});
		// Both callbacks add at least one entry, so the wait ends on success or on error; with
		// neither, it would not end.
		host.settleUntil(() -> !answer.isEmpty());
		return answer;
	}

	@Test
	public void theUsersAppsAreListed() {
		assertEquals(List.of("1005062 Clima Flex " + base + "/files/images/app_icon.png",
				"1005063 Garden Notes " + base + "/files/apps/garden_icon.png", "ok"), userApps(7, "ana@example.com", "c0de7ana"));
		assertEquals(List.of("error"), userApps(7, "ana@example.com", "wrong"));
	}

	/**
	 * With only the email, the expected answer is one app. With only the user id and code it is
	 * the first user's two apps plus "ok", which makes three entries.
	 */
	@Test
	public void parametersLeftUnsetAreNotSent() {
		// user id 0 and no code: the backend finds the user by email
		assertEquals(List.of("1005063 Garden Notes " + base + "/files/apps/garden_icon.png", "ok"), userApps(0, "ben@example.com", null));
		// no email: by user id
		assertEquals(3, userApps(7, null, "c0de7ana").size());
	}
}
