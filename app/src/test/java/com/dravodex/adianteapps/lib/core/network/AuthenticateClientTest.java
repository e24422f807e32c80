/*
 * Signs in against the in-process backend through AuthenticateClient's async call. It checks what
 * the listener receives for a listed user, a wrong password, and a user whose answer has no id or
 * code. signIn waits on Host until a callback fires, checks that the first value is the token the
 * call returned, and returns the rest.
 */
package com.dravodex.adianteapps.lib.core.network;

import static org.junit.Assert.assertEquals;

import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.host.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthenticateClientTest {

	private TestBackend backend;
	private Host host;
	/** What the listener got after the task's token: user id, email and code, or "error". */
	private final List<Object> answer = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		host = new Host();
		backend = new TestBackend().start();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private List<Object> signIn(String email, String password) {
		int token = AuthenticateClient.asyncAuthenticate(email, password, new AuthenticateClient.AuthenticateClientListener() {
			@Override
			public void onAuthenticateOk(int status, int userId, String email, String code) {
				answer.addAll(Arrays.asList(status, userId, email, code));
			}

			@Override
			public void onAuthenticateError(int status) {
				answer.addAll(Arrays.asList(status, "error"));
			}
		});
		// Blocks on Host until either callback has added to the list.
		host.settleUntil(() -> !answer.isEmpty());
		assertEquals(token, answer.get(0));
		// A view of the list after the token: the user id, email and code, or "error".
		return answer.subList(1, answer.size());
	}

	@Test
	public void aListedUserSignsIn() {
		assertEquals(Arrays.asList(7, "ana@example.com", "c0de7ana"), signIn("ana@example.com", "clima-ana"));
	}

	@Test
	public void aWrongPasswordGivesTheError() {
		assertEquals(Arrays.asList("error"), signIn("ana@example.com", "garden-ben"));
	}

	@Test
	public void userIdAndCodeAreOptionalInTheAnswer() {
		// A missing user id comes back as 0 and a missing code as null.
		assertEquals(Arrays.asList(0, "ben@example.com", null), signIn("ben@example.com", "garden-ben"));
	}
}
