/*
 * Parses single YouTube API items with YoutubeVideo.parseFromJson. An item missing its title, date
 * or video id yields null. The thumbnail depends on screen density and falls back when a size is
 * missing, and the publish date is read in one UTC format.
 */
package com.dravodex.adianteapps.lib.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dravodex.adianteapps.host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
public class YoutubeVideoTest {

	/**
	 * org.json accepts single quotes, which keeps the item readable inside a Java string.
	 */
	private static final String ITEM = "{'snippet': {'title': 'Hail', 'publishedAt': '2013-04-25T14:00:01.000Z', 'channelTitle': 'TV',"
			+ " 'thumbnails': {'default': {'url': 'd.png'}, 'medium': {'url': 'm.png'}, 'high': {'url': 'h.png'}}},"
			+ " 'contentDetails': {'videoId': 'abc'}}";

	@Before
	public void setUp() {
		new Host();
	}

	private static YoutubeVideo parse(String json) throws Exception {
		return YoutubeVideo.parseFromJson(new JSONObject(json));
	}

	@Test
	public void videosWithoutTitleDateOrIdAreSkipped() throws Exception {
		YoutubeVideo video = parse(ITEM);
		assertEquals("abc", video.getYoutubeId());
		assertEquals("TV", video.getAuthor());
		// A snippet without a description gives an empty string, not null.
		assertEquals("", video.getDescription());
		// Renaming a key removes it, which is how each required field is dropped in turn.
		assertNull(parse(ITEM.replace("'title'", "'name'")));
		assertNull(parse(ITEM.replace("'publishedAt'", "'date'")));
		assertNull(parse(ITEM.replace("'videoId'", "'id'")));
	}

	@Test
	public void thumbnailIsHighOnlyOnHighDensityScreensThenMediumThenDefault() throws Exception {
		assertEquals("m.png", parse(ITEM).getThumbnailUrl());
		assertEquals("d.png", parse(ITEM.replace("'medium'", "'x'")).getThumbnailUrl());
		// With no thumbnails at all, the URL is built from the video id.
		assertEquals("http://img.youtube.com/vi/abc/default.jpg", parse(ITEM.replace("'thumbnails'", "'x'")).getThumbnailUrl());
		// Switches Robolectric to hdpi; only from here on is the high thumbnail chosen.
		RuntimeEnvironment.setQualifiers("+hdpi");
		assertEquals("h.png", parse(ITEM).getThumbnailUrl());
		assertEquals("m.png", parse(ITEM.replace("'high'", "'x'")).getThumbnailUrl());
	}

	@Test
	public void publishedAtIsReadAsUtcAndAnotherFormatGivesNow() throws Exception {
		assertEquals(Instant.parse("2013-04-25T14:00:01Z").toEpochMilli(), parse(ITEM).getPublishingDate().getTime());
		long now = System.currentTimeMillis();
		// Without the milliseconds the format does not match, so the date falls back to the
		// current time, checked within five seconds.
		long date = parse(ITEM.replace(".000Z", "Z")).getPublishingDate().getTime();
		assertTrue(Math.abs(date - now) < 5000);
	}
}
