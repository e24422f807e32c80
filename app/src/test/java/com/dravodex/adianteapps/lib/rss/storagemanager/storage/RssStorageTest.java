/*
 * Tests RssStorage with entries that Rome's SyndFeedInput parses from inline RSS and Atom XML.
 * store() parses the XML and passes the entries to putEntries under a feed URL. Reads go through
 * getOlderThan, which returns one feed's entries newest first, starting after the entry whose code
 * is given and limited to a page size; it also reports whether more entries follow. Together the
 * tests check how dates, content, summary and image are taken from each entry, how paging moves
 * from page to page, and that storing a feed again updates entries in place.
 */
package com.dravodex.adianteapps.lib.rss.storagemanager.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.lib.rss.model.FeedEntry;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Entries as the update service stores them: parsed by rome, then kept by RssStorage. */
@RunWith(RobolectricTestRunner.class)
public class RssStorageTest {

	/**
	 * These URLs serve only as storage keys; no test fetches them.
	 */
	private static final String RSS = "http://feeds.example/rss";
	private static final String ATOM = "http://feeds.example/atom";

	@Before
	public void setUp() {
		new Host();
	}

	private static void store(String url, String xml) throws Exception {
		// The XML goes in as UTF-8 bytes, and every parsed entry of the feed is stored under the
		// given URL.
		RssStorage.putEntries(url, new SyndFeedInput().build(new XmlReader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))).getEntries());
	}

	private static String rss(String items) {
		// Declares the content namespace so that content:encoded elements are read as the entry's
		// full content.
		return "<rss version='2.0' xmlns:content='http://purl.org/rss/1.0/modules/content/'><channel><title>T</title>" + items + "</channel></rss>";
	}

	private static String item(String title, String date, String html) {
		// The link is built from the title, so each entry has its own base for resolving relative
		// image URLs; pubDate is left out when date is null.
		return "<item><title>" + title + "</title><link>https://news.example/" + title + "</link>"
				+ (date == null ? "" : "<pubDate>" + date + "</pubDate>") + "<description><![CDATA[" + html + "]]></description></item>";
	}

	private static List<String> titles(RssStorage.GetOlderThanResult page) {
		List<String> titles = new ArrayList<>();
		for (FeedEntry entry : page.feedEntryList) {
			titles.add(entry.getTitle());
		}
		return titles;
	}

	private static FeedEntry only(String url) {
		// A null code asks for the first page, and a page size of 1 returns just the newest entry
		// of that feed.
		return RssStorage.getOlderThan(url, null, 1).feedEntryList.get(0);
	}

	@Test
	public void entriesTakeTheirDateContentAndSummaryAndThoseWithoutTitleAreDropped() throws Exception {
		// Lower bound for the date of an entry that has no date in the XML.
		long before = System.currentTimeMillis();
		// The title's surrounding spaces are expected to be trimmed; the second item has no title
		// and is dropped, so only one entry is stored.
		store(RSS, rss("<item><title> Both </title><pubDate>Sun, 01 Jun 2025 10:00:00 +0000</pubDate><description>Teaser</description>"
				+ "<content:encoded><![CDATA[<p>Full <b>body</b></p>]]></content:encoded></item>"
				+ "<item><link>https://news.example/untitled</link><description>No title</description></item>"));
		RssStorage.GetOlderThanResult all = RssStorage.getOlderThan(RSS, null, 10);
		assertEquals(1, all.feedEntryList.size());
		FeedEntry entry = all.feedEntryList.get(0);
		assertEquals("Both", entry.getTitle());
		// Content comes from content:encoded rather than the description, and the summary is that
		// HTML with its tags removed.
		assertEquals("<p>Full <b>body</b></p>", entry.getContent());
		assertEquals("Full body", entry.getSummary());
		assertEquals(1748772000000L, entry.getDate().getTime());

		String feed = "<feed xmlns='http://www.w3.org/2005/Atom'><title>A</title>";
		store(ATOM + "/1", feed + "<entry><title>P</title><published>2025-06-01T10:00:00Z</published><updated>2025-06-09T10:00:00Z</updated>"
				+ "<summary>Short</summary><content type='html'>&lt;p&gt;Long&lt;/p&gt;</content></entry></feed>");
		// With only updated and summary, the date comes from updated and the summary becomes the
		// content; with neither, as in the third feed, the date is the time of storing and the
		// content is empty.
		store(ATOM + "/2", feed + "<entry><title>U</title><updated>2025-06-09T10:00:00Z</updated><summary>Short</summary></entry></feed>");
		store(ATOM + "/3", feed + "<entry><title>N</title></entry></feed>");
		assertEquals(1748772000000L, only(ATOM + "/1").getDate().getTime());
		assertEquals("<p>Long</p>", only(ATOM + "/1").getContent());
		assertEquals(1749463200000L, only(ATOM + "/2").getDate().getTime());
		assertEquals("Short", only(ATOM + "/2").getContent());
		assertTrue(only(ATOM + "/3").getDate().getTime() >= before);
		assertEquals("", only(ATOM + "/3").getContent());
	}

	@Test
	public void theImageIsTheFirstThatIsNoAdNoTinyPixelAndNoEmbeddedData() throws Exception {
		// Images on the listed ad and stats hosts are skipped, and the first image after them is
		// taken.
		store(RSS, rss(item("ads", null, "<img src='http://ad.doubleclick.net/a.png'><img src='http://ads.pheedo.com/b.png'>"
						+ "<img src='https://stats.wordpress.com/c.png'><img src='http://img.example/real.png'>")
				+ item("tiny", null, "<img src='http://img.example/1.png' width='1'><img src='http://img.example/9.png' height='9'>"
						+ "<img src='http://img.example/big.png' width='10' height='auto'>")
				+ item("data", null, "<img src='data:image/png;base64,iVBORw0KGgo='><p>text</p>")
				+ item("schemeless", null, "<img src='//cdn.example/s.png'>")
				+ item("relative", null, "<img src='/images/r.png'>")
				+ item("none", null, "<p>no image</p>")));
		// Collected as "title image" strings, so entries without an image show up with null.
		List<String> images = new ArrayList<>();
		for (FeedEntry entry : RssStorage.getOlderThan(RSS, null, 10).feedEntryList) {
			images.add(entry.getTitle() + " " + entry.getImageUrl());
		}
		assertTrue(images.contains("ads http://img.example/real.png"));
		assertTrue(images.contains("tiny http://img.example/big.png"));
		assertTrue(images.contains("data null"));
		assertTrue(images.contains("schemeless http://cdn.example/s.png"));
		assertTrue(images.contains("relative https://news.example/images/r.png"));
		assertTrue(images.contains("none null"));
		// Every entry is stored, including those without an image.
		assertEquals(6, images.size());
	}

	@Test
	public void pagesRunNewestFirstFromTheLastShownEntryOfTheirOwnFeed() throws Exception {
		// Stored out of date order, to show that pages are sorted by date.
		store(RSS, rss(item("e3", "Tue, 03 Jun 2025 10:00:00 +0000", "") + item("e5", "Thu, 05 Jun 2025 10:00:00 +0000", "")
				+ item("e1", "Sun, 01 Jun 2025 10:00:00 +0000", "") + item("e4", "Wed, 04 Jun 2025 10:00:00 +0000", "")
				+ item("e2", "Mon, 02 Jun 2025 10:00:00 +0000", "")));
		// A newer entry under another URL must not show up in this feed's pages.
		store(ATOM, rss(item("other", "Fri, 06 Jun 2025 10:00:00 +0000", "")));

		RssStorage.GetOlderThanResult page = RssStorage.getOlderThan(RSS, null, 2);
		assertEquals(List.of("e5", "e4"), titles(page));
		assertTrue(page.thereAreMore);
		// The code of the last entry shown serves as the cursor for the next page.
		String last = page.feedEntryList.get(1).getCode();
		page = RssStorage.getOlderThan(RSS, last, 2);
		assertEquals(List.of("e3", "e2"), titles(page));
		assertTrue(page.thereAreMore);
		page = RssStorage.getOlderThan(RSS, page.feedEntryList.get(1).getCode(), 2);
		assertEquals(List.of("e1"), titles(page));
		assertFalse(page.thereAreMore);
		// a page that ends with the feed has no more after it
		page = RssStorage.getOlderThan(RSS, RssStorage.getOlderThan(RSS, null, 3).feedEntryList.get(2).getCode(), 2);
		assertEquals(List.of("e2", "e1"), titles(page));
		assertFalse(page.thereAreMore);

		// fetched again, an entry keeps its code and is updated, not doubled
		String newest = only(RSS).getCode();
		store(RSS, rss(item("e5", "Thu, 05 Jun 2025 10:00:00 +0000", "<p>changed</p>")));
		// Re-storing e5 leaves the count at 5, and the entry that keeps the old code now has the
		// summary made from the new HTML.
		assertEquals(5, RssStorage.getOlderThan(RSS, null, 10).feedEntryList.size());
		assertEquals("changed", RssStorage.getEntry(newest).getSummary());
	}
}
