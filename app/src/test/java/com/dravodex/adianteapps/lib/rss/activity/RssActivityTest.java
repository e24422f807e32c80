/*
 * Robolectric tests that drive the RSS module from the standalone main activity against a local
 * test backend, tapping rows and buttons by their text and checking the list, the entry page and
 * the intents it sends. Before each test, setUp starts the backend and launches the main activity;
 * tearDown stops the backend. The helpers find the RssListView in the top activity's view tree and
 * count starts of RssUpdateService. fetches() clears host.startedServices on each call, so each
 * call reports only the starts since the previous one. Tests stop and restart the backend to make
 * fetches fail, and write FeedExtended records straight into RssStorage to set how old the feed
 * looks.
 */
package com.dravodex.adianteapps.lib.rss.activity;

import static com.dravodex.adianteapps.lib.core.view.webview.WebViews.BASE;
import static com.dravodex.adianteapps.lib.core.view.webview.WebViews.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.host.TestBackend;
import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.rss.model.FeedEntry;
import com.dravodex.adianteapps.lib.rss.model.FeedExtended;
import com.dravodex.adianteapps.lib.rss.network.RssUpdateService;
import com.dravodex.adianteapps.lib.rss.storagemanager.storage.RssStorage;
import com.dravodex.adianteapps.lib.rss.view.RssListView;
import com.dravodex.adianteapps.mainapp.StandaloneMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RssActivityTest {

	/**
	 * Used as the storage key for the FeedExtended records the staleness test writes, so those
	 * records only take effect if it is the URL the module fetches.
	 */
	private static final String NEWS = BASE + "/files/rss/news.xml";

	private TestBackend backend;
	private Host host;

	@Before
	public void setUp() throws Exception {
		// start() returns the started backend, so the fetch made when the module first opens can
		// succeed.
		backend = new TestBackend().start();
		host = new Host();
		host.launch(StandaloneMainActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** Opens the module from the root menu, as a user does. */
	private RssListView open(String title) {
		host.tap(title);
		// The list is looked up in whatever activity is on top after the tap, not in the one that
		// was tapped.
		return list();
	}

	private RssListView list() {
		// Returns null when the top activity shows no RssListView.
		return find(host.top().getWindow().getDecorView(), RssListView.class);
	}

	/**
	 * Depth-first search that returns the view itself when it matches, otherwise the first match
	 * among its children in order, otherwise null; the instanceof test ends the loop at leaf
	 * views.
	 */
	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String title(RssListView list, int position) {
		return ((FeedEntry) list.getItemAtPosition(position)).getTitle();
	}

	/** How many times the feed was fetched since the last call. */
	private int fetches() {
		int n = 0;
		for (Intent intent : host.startedServices) {
			n += intent.getComponent().getClassName().equals(RssUpdateService.class.getName()) ? 1 : 0;
		}
		host.startedServices.clear();
		return n;
	}

	/**
	 * Reopening builds a new list, which is why the tests call list() again instead of reusing an
	 * earlier reference.
	 */
	private void reopen() {
		host.back();
		open("Weather news");
	}

	@Test
	public void theListShowsTheNewestFirstAddsThePageAfterOnScrollAndKeepsTheEntries() throws Exception {
		// Drops any services started during setUp, so the next fetches() counts only the open.
		host.startedServices.clear();
		RssListView list = open("Weather news");
		assertEquals(1, fetches());
		assertEquals(30, list.getCount());
		assertEquals("Storm warning for the north coast", title(list, 0));
		assertEquals("Sunny weekend ahead", title(list, 1));
		assertTrue(host.texts().contains("Sunshine from Friday to Sunday."));
		// the first row is large, over its image; the next ones show theirs beside the text
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.base_list_item_background_image).getVisibility());
		assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.rss_list_item_image)).getDrawable());

		// Selecting the last of the first 30 rows loads the next page, and settle() lets it
		// finish: 30 stored plus 4 more gives 34, with the newest entry still first.
		list.setSelection(29);
		host.settle();
		assertEquals(34, list.getCount());
		assertEquals("Storm warning for the north coast", title(list, 0));
		assertEquals("Spring outlook", title(list, 33));

		// again without the backend: the feed is fresh, the stored entries show at once
		backend.stop();
		// Clears earlier toasts, so the assertNull at the end sees only what the reopen produced.
		ShadowToast.reset();
		reopen();
		assertEquals(0, fetches());
		assertEquals(30, list().getCount());
		assertEquals("Storm warning for the north coast", title(list(), 0));
		assertNull(host.toast());
	}

	@Test
	public void aTapOpensTheStoredEntryWithTheThemeAndItsButtonsOpenAndShareTheLink() throws Exception {
		open("Weather news");
		host.tap("Sunny weekend ahead");
		Activity entry = host.top();
		assertTrue(entry instanceof FeedEntryActivity);
		// The entry activity renders its HTML with loadDataWithBaseURL, and the shadow keeps the
		// arguments of the last call.
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView(entry)).getLastLoadDataWithBaseURL();
		assertEquals("https://clima-flex.example", page.baseUrl);
		assertTrue(page.data.contains("<div id=\"article_title_simple\"> Sunny weekend ahead </div>"));
		assertTrue(page.data.contains("<p>Sunshine from Friday to Sunday.</p>"));
		assertTrue(page.data.contains("background-image:url(\"" + BASE + "/files/rss/sun.png\")"));
		// the theme's text and title colours
		assertTrue(page.data.contains("color:#263238"));
		assertTrue(page.data.contains("color:#0D47A1"));
		// wide preformatted text scrolls inside the page
		assertTrue(page.data.contains("} pre {   max-width: 100% !important ;   overflow: scroll ; }"));

		// The last outside intent carries the send intent in its EXTRA_INTENT extra, the way a
		// chooser does; the browser button's intent is read directly instead.
		host.tap("share");
		Intent send = host.outsideIntents.get(host.outsideIntents.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("https://clima-flex.example/news/2", send.getStringExtra(Intent.EXTRA_TEXT));
		host.tap("toolbar_browser");
		Intent view = host.outsideIntents.get(host.outsideIntents.size() - 1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://clima-flex.example/news/2", view.getDataString());
	}

	@Test
	public void theFeedIsFetchedWhenOlderThan20MinutesUnlessAnUpdateRunsAndOnRefresh() throws Exception {
		open("Weather news");
		// Discards the fetch made by this first open.
		fetches();
		long minute = 60 * 1000;
		long now = new Date().getTime();
		RssStorage.putFeedExtended(new FeedExtended(NEWS, new Date(now - 19 * minute), "IDLE", new Date(now)));
		reopen();
		assertEquals(0, fetches());
		RssStorage.putFeedExtended(new FeedExtended(NEWS, new Date(now - 21 * minute), "IDLE", new Date(now)));
		reopen();
		assertEquals(1, fetches());

		// an update that started 9 minutes ago still runs; one from 11 minutes ago is given up
		RssStorage.putFeedExtended(new FeedExtended(NEWS, new Date(now - 21 * minute), "UPDATING", new Date(now - 9 * minute)));
		reopen();
		assertEquals(0, fetches());
		RssStorage.putFeedExtended(new FeedExtended(NEWS, new Date(now - 21 * minute), "UPDATING", new Date(now - 11 * minute)));
		reopen();
		assertEquals(1, fetches());

		// refresh fetches at once, and the list starts again from the newest
		backend.edit("files/rss/news.xml", xml -> xml.replaceFirst("<item>", "<item><title>Tornado watch</title><pubDate>Tue, 01 Jul 2025 08:00:00 +0000</pubDate>"
				+ "<link>https://clima-flex.example/news/35</link><description>Take shelter.</description></item>\n<item>"));
		list().setSelection(20);
		host.tap("refresh");
		assertEquals(1, fetches());
		// The inserted item comes first in the XML and is the newest, so it leads the list.
		assertEquals("Tornado watch", title(list(), 0));
		assertEquals(0, list().getFirstVisiblePosition());
	}

	@Test
	public void aFailedFetchShowsTheErrorAndTheStoredListStays() throws Exception {
		// With the backend stopped before the first open, the module's first fetch fails.
		backend.stop();
		RssListView list = open("Weather news");
		assertEquals(host.app().getString(R.string.generic_network_error), host.toast());
		assertEquals(0, list.getCount());

		// the failed first fetch counts as recent: the user refreshes
		backend.start();
		reopen();
		// No fetch happens on reopen, so the list stays empty until refresh.
		assertEquals(0, list().getCount());
		host.tap("refresh");
		assertEquals(30, list().getCount());

		backend.stop();
		ShadowToast.reset();
		// A failed refresh shows the error toast and leaves the 30 stored entries in place.
		host.tap("refresh");
		assertEquals(host.app().getString(R.string.generic_network_error), host.toast());
		assertEquals(30, list().getCount());
	}
}
