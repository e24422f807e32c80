/*
 * Drives the HTML module under Robolectric against a local TestBackend and checks what its WebView
 * is handed: the stored body with a style block and the bridge script added, the base URL, how
 * taps on links are taken over, and which services each visit starts. Every test gets a fresh
 * backend and Host from setUp, so a test that stops the backend midway affects only itself. The
 * data version kept after a visit is read back through HtmlStorageManager's shared instance.
 * servicesRun drains Host's list of started services, so each call reports only what ran since the
 * previous call.
 */
package com.dravodex.adianteapps.lib.html.activity;

import static com.dravodex.adianteapps.lib.core.view.webview.WebViews.BASE;
import static com.dravodex.adianteapps.lib.core.view.webview.WebViews.launch;
import static com.dravodex.adianteapps.lib.core.view.webview.WebViews.launchAndOpen;
import static com.dravodex.adianteapps.lib.core.view.webview.WebViews.open;
import static com.dravodex.adianteapps.lib.core.view.webview.WebViews.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.host.TestBackend;
import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.html.network.HtmlDataVersionService;
import com.dravodex.adianteapps.lib.html.network.HtmlDownloadService;
import com.dravodex.adianteapps.lib.html.storagemanager.HtmlStorageManager;
import com.dravodex.adianteapps.lib.remote_web.activity.RemoteWebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HtmlActivityTest {

	private TestBackend backend;
	private Host host;

	@Before
	public void setUp() throws Exception {
		// Started before each test; tests later stop and restart it to simulate a lost or restored
		// network.
		backend = new TestBackend().start();
		host = new Host();
	}

	@After
	public void tearDown() {
		// Runs after every test, including those that already stopped the backend midway.
		backend.stop();
	}

	/** What the WebView was handed last. */
	private static String shown(Activity activity) {
		// Only content passed through loadDataWithBaseURL is seen here, as recorded by
		// Robolectric's shadow, so each page the tests expect must reach the WebView through that
		// call.
		return shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Turns each started service intent into its component class name, so tests can check for a
	 * service with contains.
	 */
	private List<String> servicesRun() {
		List<String> names = new ArrayList<>();
		for (Intent intent : host.startedServices) {
			names.add(intent.getComponent().getClassName());
		}
		// Clearing makes consecutive calls report disjoint batches, for example the first visit's
		// download and then only the second visit's version check.
		host.startedServices.clear();
		return names;
	}

	@Test
	public void htmlShowsTheBodyWithTheThemeAndTheBridgeAndKeepsItForLaterVisits() throws Exception {
		// Nothing is stored for 503 yet, so this first visit has to start a download rather than
		// show a stored page.
		Activity activity = launchAndOpen(host, 503);
		assertTrue(servicesRun().contains(HtmlDownloadService.class.getName()));
		String page = shown(activity);
		assertTrue(page.contains("<h1>About Clima Flex</h1>"));
		assertTrue(page.contains("<style type='text/css'>"));
		assertTrue(page.contains("var WebviewJsBridge"));
		assertEquals("http://localhost", shadowOf(webView(activity)).getLastLoadDataWithBaseURL().baseUrl);
		// The first download stores data version 1, which later visits compare against.
		assertEquals(1, HtmlStorageManager.getInstance().getContents(503).getDataVersion());

		// links in the page leave it
		WebView webView = webView(activity);
		// A true result means the WebView does not load the link itself: the tel link becomes an
		// outside intent and the applink opens module 500 in a RemoteWebActivity.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:+34900000000"));
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "applink://navigate_to?module_id=500"));
		host.settle();
		assertEquals("tel:+34900000000", host.outsideIntents.get(host.outsideIntents.size() - 1).getDataString());
		assertTrue(host.top() instanceof RemoteWebActivity);

		// next visit without the backend: the stored page at once, no error
		backend.stop();
		// Clears earlier toasts so the null check below covers only this offline visit.
		ShadowToast.reset();
		activity = open(host, 503);
		assertTrue(shown(activity).contains("<h1>About Clima Flex</h1>"));
		assertNull(host.toast());
	}

	@Test
	public void aNewerVersionIsFetchedOnTheNextVisitAndTheSameVersionIsNot() throws Exception {
		launchAndOpen(host, 503);
		// Discards the first visit's services so the next call sees only the second visit.
		servicesRun();

		Activity activity = open(host, 503);
		List<String> run = servicesRun();
		assertTrue(run.contains(HtmlDataVersionService.class.getName()));
		assertFalse(run.contains(HtmlDownloadService.class.getName()));

		// Raises the served version to 2 and changes the heading, so a fresh download shows up in
		// the page.
		backend.edit("html/about.json", json -> json.replace("\"data_version\": 1", "\"data_version\": 2").replace("About Clima Flex", "About us, new"));
		activity = open(host, 503);
		run = servicesRun();
		// The version check has to come first; the download is started only after it reports the
		// newer version.
		assertEquals(HtmlDataVersionService.class.getName(), run.get(0));
		assertTrue(run.contains(HtmlDownloadService.class.getName()));
		assertTrue(shown(activity).contains("<h1>About us, new</h1>"));
		assertEquals(2, HtmlStorageManager.getInstance().getContents(503).getDataVersion());
	}

	@Test
	public void aFailedDownloadShowsTheErrorOnlyWithNothingStored() throws Exception {
		// Opening 503 after the backend stops means nothing is stored and the download fails,
		// which must produce the network toast and an empty page.
		launch(host);
		backend.stop();
		Activity activity = open(host, 503);
		assertEquals(activity.getString(R.string.generic_network_error), host.toast());
		assertEquals("", shown(activity));

		backend.start();
		// Stores version 1 so the next failure happens with a page already kept.
		open(host, 503);
		// a newer version whose download fails: the stored page stays, without a message
		backend.edit("html/about.json", json -> json.replace("\"data_version\": 1", "\"data_version\": 2").replace("\"contents\"", "\"broken\""));
		ShadowToast.reset();
		activity = open(host, 503);
		assertNull(host.toast());
		assertTrue(shown(activity).contains("<h1>About Clima Flex</h1>"));
		// The failed download must leave the stored version at 1.
		assertEquals(1, HtmlStorageManager.getInstance().getContents(503).getDataVersion());
	}

	@Test
	public void fullHtmlGetsTheThemeAndTheBridgeAtItsMarkerOnly() throws Exception {
		// Module 504 serves a whole HTML document with an injection marker instead of a body.
		Activity activity = launchAndOpen(host, 504);
		String page = shown(activity);
		assertTrue(page.startsWith("<!DOCTYPE html><html><head><title>Forecast</title><style type='text/css'>"));
		assertTrue(page.contains("var WebviewJsBridge"));
		assertFalse(page.contains("<!--FULL_HTML_MOBILE_INJECTION-->"));
		// The link in the page is expected to carry the WebViews BASE prefix.
		assertTrue(page.contains("href='" + BASE + "/files/web/page.html'"));

		// Without the marker, the exact comparison below shows that nothing at all is injected.
		backend.edit("html/full.json", json -> json.replace("\"data_version\": 1", "\"data_version\": 2").replace("<!--FULL_HTML_MOBILE_INJECTION-->", ""));
		activity = open(host, 504);
		assertEquals("<!DOCTYPE html><html><head><title>Forecast</title></head><body><h1>This week's forecast</h1><p>Sun on Monday, rain from Wednesday.</p>"
				+ "<p><a href='" + BASE + "/files/web/page.html'>More on the web</a></p></body></html>", shown(activity));
	}
}
