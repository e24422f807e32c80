/*
 * Drives the app end to end under Robolectric. Each test starts a TestBackend, launches
 * StandaloneMainActivity through Host, taps a menu entry and checks the YouTube video list that
 * opens. Two tests edit the backend's youtube.json so that a request fails. After the last page
 * this shows that the app asks for nothing more. For an unknown username it shows that the app
 * reports the error. tearDown stops the backend, so the next test's setUp starts a fresh one.
 */
package com.dravodex.adianteapps.lib.youtube.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.host.TestBackend;
import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.model.YoutubeVideo;
import com.dravodex.adianteapps.mainapp.StandaloneMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YoutubeActivityTest {

	private TestBackend backend;
	private Host host;

	@Before
	public void setUp() throws Exception {
		backend = new TestBackend().start();
		host = new Host();
		host.launch(StandaloneMainActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private ListView list() {
		// Reads the list of whichever activity is on top, so after a tap it is the list of the
		// activity that opened.
		return host.top().findViewById(R.id.base_list_view_common_id);
	}

	@Test
	public void listShowsTheUserUploadsAndLoadsTheNextPageAtTheEnd() throws Exception {
		host.tap("Weather videos");
		assertTrue(host.top() instanceof YoutubeActivity);
		// The first page gives 50 videos.
		assertEquals(50, list().getCount());
		// newest first: title, channel and age
		assertEquals("Evening forecast: Lugo", host.texts().get(1));
		assertEquals("Clima Flex TV", host.texts().get(2));
		assertEquals("7h", host.texts().get(3));

		host.scrollToEnd();
		// Reaching the end loads the second page: 60 = 50 + 10, and the last video of it sits at
		// position 59.
		assertEquals(60, list().getCount());
		assertEquals("Morning forecast: A Coruña", ((YoutubeVideo) list().getItemAtPosition(59)).getTitle());

		// the last page had no nextPageToken: nothing more is asked for (an ask would now fail)
		backend.edit("youtube.json", json -> json.replace("UUclimaflexweather\", \"channel", "gone\", \"channel"));
		host.scrollToEnd();
		// The count stays at 60 and no toast shows, so no request was made for the edited
		// playlist.
		assertEquals(60, list().getCount());
		assertNull(host.toast());
	}

	@Test
	public void tapOnAVideoOpensItsWatchAddressInAnOutsideApp() throws Exception {
		host.tap("Storm videos");
		assertEquals(6, list().getCount());
		host.tap("Hail in Lugo");

		// Takes the newest outside intent, which is the one the tap on the video sent.
		Intent intent = host.outsideIntents.get(host.outsideIntents.size() - 1);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://www.youtube.com/watch?v=cfSt0002", intent.getDataString());
	}

	@Test
	public void anErrorShowsTheNetworkErrorToast() throws Exception {
		// no channel has this username any more
		backend.edit("youtube.json", json -> json.replace("\"climaflextv\"", "\"renamed\""));
		host.tap("Weather videos");
		assertTrue(host.top() instanceof YoutubeActivity);
		// The failed lookup leaves the activity open, but its list is empty.
		assertEquals(0, list().getCount());
		assertEquals(host.app().getString(R.string.generic_network_error), host.toast());
	}
}
