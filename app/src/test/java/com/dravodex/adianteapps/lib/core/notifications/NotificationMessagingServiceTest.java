/*
 * Checks that a message delivered to NotificationMessagingService posts one notification. Its
 * title is "Clima Flex", its text is the message and it uses the status-bar icon. Tapping the
 * notification opens ShowNotificationActivity, which shows the same texts, and its OK button
 * closes it. A message whose "message" extra is empty or missing posts nothing.
 */
package com.dravodex.adianteapps.lib.core.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;

import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.activity.ShowNotificationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationMessagingServiceTest {

	private Host host;

	@Before
	public void setUp() {
		host = new Host();
	}

	/** Firebase delivers a message's data to the app's messaging service, as the system would. */
	private void deliver(Intent data) {
		// The class is set on the data intent so the service receives it as its start intent, and
		// settling lets it run.
		host.app().startService(data.setClass(host.app(), NotificationMessagingService.class));
		host.settle();
	}

	@Test
	public void aMessageIsNotifiedAndItsNotificationOpensTheMessageScreen() throws Exception {
		deliver(new Intent().putExtra("message", "Hello"));

		assertEquals(1, host.notifications().size());
		Notification notification = host.notifications().get(0);
		// The title comes from the app, not from the message; only "message" was sent.
		assertEquals("Clima Flex", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.notification_icon_status_bar, notification.getSmallIcon().getResId());

		// the user taps the notification
		host.open(notification);
		assertTrue(host.top() instanceof ShowNotificationActivity);
		assertEquals(List.of("Clima Flex", "Hello", "OK"), host.texts());
		host.tap("OK");
		// Nothing is left on top once OK is tapped, so the message screen finishes itself.
		assertNull(host.top());
	}

	@Test
	public void aMessageWithoutTextIsDropped() {
		deliver(new Intent().putExtra("message", ""));
		// Only a "title" extra is sent, with no "message", and it is dropped too.
		deliver(new Intent().putExtra("title", "Hello"));

		assertEquals(0, host.notifications().size());
	}
}
