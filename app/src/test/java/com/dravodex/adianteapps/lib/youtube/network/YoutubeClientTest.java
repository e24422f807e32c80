package com.dravodex.adianteapps.lib.youtube.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.host.TestBackend;
import com.dravodex.adianteapps.lib.core.model.YoutubeVideo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YoutubeClientTest {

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

	/** The first video's id and the next page token, or "error". */
	private String firstPage(String url, String user, String playlist) {
		// An array, so the anonymous listener can write the result.
		final String[] result = new String[1];
		YoutubeClient.asyncGetVideos(url, "UPLOADED", user, playlist, null, new YoutubeClient.YoutubeClientGetVideosListener() {
			@Override
			public void onGetVideosOk(int token, List<YoutubeVideo> videos, String nextPageToken) {
				result[0] = videos.get(0).getYoutubeId() + " " + nextPageToken;
			}

			@Override
			public void onGetVideosError(int token) {
				result[0] = "error";
			}
		});
		// Runs the asynchronous request and its callback before the result is read.
		host.settle();
		return result[0];
	}

	@Test
	public void playlistIsTheGivenOneElseTheUploadsOfTheUserAsUsernameOrChannelId() throws Exception {
		// "/user/" in the url: the user is a username
		assertEquals("cfUp0001 page50", firstPage("https://www.youtube.com/user/climaflextv", "climaflextv", null));
		// A username resolved to its uploads playlist is cached by user.
		assertEquals("UUclimaflexweather", YoutubeClient.userChannelToPlaylistMap.get("climaflextv"));
		// otherwise a channel id
		assertEquals("cfUp0001 page50", firstPage("https://www.youtube.com/channel/x", "UCclimaflexweather", null));
		assertEquals("error", firstPage("https://www.youtube.com/channel/x", "climaflextvx", null));
		// A failed lookup leaves no cache entry.
		assertNull(YoutubeClient.userChannelToPlaylistMap.get("climaflextvx"));
		// a given playlist is used as it is, whoever the user
		assertEquals("cfSt0001 null", firstPage("", "nobody", "PLclimaflexstorms"));
		// the cached playlist of a user needs no channel lookup
		backend.edit("youtube.json", json -> json.replace("\"climaflextv\"", "\"renamed\""));
		// With the username gone from the data, this succeeds only through the cached playlist.
		assertEquals("cfUp0001 page50", firstPage("https://www.youtube.com/user/climaflextv", "climaflextv", null));
	}
}
