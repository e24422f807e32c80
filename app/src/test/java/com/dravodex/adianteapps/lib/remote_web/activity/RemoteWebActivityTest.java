/*
 * Robolectric tests of the remote web module's screens, each reached with WebViews.launchAndOpen
 * by module id. No web engine runs: a test takes the WebViewClient, WebChromeClient or download
 * listener that the activity set on the view's shadow and calls their callbacks itself, standing
 * in for page loads, failures, SSL and auth prompts and page features. The nested classes are
 * small engine objects for those calls: Answer records an SSL decision, Request and NotFound
 * describe a failed load, and Chooser stands for a file input's parameters. The EngineHistory
 * shadow supplies the history list that the error tests fill.
 */
package com.dravodex.adianteapps.lib.remote_web.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dravodex.adianteapps.lib.core.view.webview.WebViews.BASE;
import static com.dravodex.adianteapps.lib.core.view.webview.WebViews.launchAndOpen;
import static com.dravodex.adianteapps.lib.core.view.webview.WebViews.webView;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.host.TestBackend;
import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.GoogleAnalyticsHelper;
import com.dravodex.adianteapps.lib.core.view.webview.WebViews;
import com.dravodex.adianteapps.lib.html.activity.HtmlActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViews.EngineHistory.class)
public class RemoteWebActivityTest {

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

	/** The engine's part: the page loads. */
	private void pageLoads(WebView webView, String url) {
		// The activity's own client receives the start and then the finish, in the engine's order;
		// settle then runs the work they posted to the main thread.
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, url, null);
		client.onPageFinished(webView, url);
		host.settle();
	}

	private static String errorPage(WebView webView) {
		// Data of the last loadDataWithBaseURL call, which is how the error page is loaded; before
		// any such call the shadow returns null.
		return shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}

	/** An SSL error handler that remembers the answer. */
	private static class Answer extends SslErrorHandler {
		/**
		 * Null until proceed or cancel runs, so a test can tell whether the activity answered at
		 * all.
		 */
		String given;

		@Override
		public void proceed() {
			given = "proceed";
		}

		@Override
		public void cancel() {
			given = "cancel";
		}
	}

	/** What the engine tells of a failed load. */
	private static class Request implements WebResourceRequest {
		/**
		 * mainFrame tells a failed page apart from a failed resource inside a page, such as an
		 * image.
		 */
		final String url;
		final boolean mainFrame;

		Request(String url, boolean mainFrame) {
			this.url = url;
			this.mainFrame = mainFrame;
		}

		public Uri getUrl() {
			return Uri.parse(url);
		}

		public boolean isForMainFrame() {
			return mainFrame;
		}

		public boolean isRedirect() {
			return false;
		}

		public boolean hasGesture() {
			return false;
		}

		public String getMethod() {
			return "GET";
		}

		public Map<String, String> getRequestHeaders() {
			return new HashMap<>();
		}
	}

	private static class NotFound extends WebResourceError {
		public int getErrorCode() {
			// A host lookup failure, the code a WebView reports when a name does not resolve.
			return WebViewClient.ERROR_HOST_LOOKUP;
		}

		public CharSequence getDescription() {
			return "net::ERR_NAME_NOT_RESOLVED";
		}
	}

	/** An SSL error for a certificate under src/test/resources/ssl. */
	private static SslError sslError(String certificate) throws Exception {
		try (InputStream pem = RemoteWebActivityTest.class.getResourceAsStream("/ssl/" + certificate + ".pem")) {
			X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(pem);
			// Each PEM under the test resources becomes an untrusted-certificate error for BASE;
			// two different files let the test compare certificates.
			return new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(x509), BASE);
		}
	}

	@Test
	public void remoteWebLoadsItsPageWithBackButtonAndThePageTitle() throws Exception {
		Activity activity = launchAndOpen(host, 500);
		WebView webView = webView(activity);
		// Module 500 loads its configured page directly, with the browser toolbar hidden.
		assertEquals(BASE + "/files/web/page.html", shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.GONE, activity.findViewById(R.id.toolbar_activity_toolbar_container).getVisibility());

		pageLoads(webView, BASE + "/files/web/page.html");
		// Once the page has loaded, its title is among the screen's texts.
		assertTrue(host.texts().contains(webView.getTitle()));

		// The action bar's back button finishes the activity.
		activity.findViewById(R.id.action_bar_back_button).performClick();
		host.settle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pollsLoadItsPageInTheUserLanguage() throws Exception {
		WebView webView = webView(launchAndOpen(host, 501));
		// Module 501 adds the device language as a locale parameter, for example locale=en under
		// an English default locale.
		String url = BASE + "/files/web/poll.html?locale=" + Locale.getDefault().getLanguage();
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());

		pageLoads(webView, url);
		// Unlike module 500, a poll does not show the page title.
		assertFalse(host.texts().contains(webView.getTitle()));
	}

	@Test
	public void ecommerceShowsTheBrowserToolbar() throws Exception {
		Activity activity = launchAndOpen(host, 502);
		WebView webView = webView(activity);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_activity_toolbar_container).getVisibility());

		((ViewGroup) activity.findViewById(R.id.generic_toolbar_right_buttons)).getChildAt(0).performClick();
		host.settle();
		// The first right button of the browser toolbar opens the current page outside the app
		// with ACTION_VIEW.
		Intent browser = host.outsideIntents.get(host.outsideIntents.size() - 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(BASE + "/files/web/shop.html", browser.getDataString());
	}

	@Test
	public void pdfGoesThroughTheViewerAndOtherSchemesLeaveTheWebView() throws Exception {
		// The edit points module 500 at a PDF file, which is loaded through the document viewer
		// with its address URL-encoded.
		backend.edit("apps/1005062.json", json -> json.replace("/files/web/page.html", "/files/web/report.pdf"));
		Activity activity = launchAndOpen(host, 500);
		WebView webView = webView(activity);
		assertEquals("http://docs.google.com/gview?embedded=true&url=" + Uri.encode(BASE + "/files/web/report.pdf"), shadowOf(webView).getLastLoadedUrl());

		WebViewClient client = shadowOf(webView).getWebViewClient();
		// false keeps a web page inside the WebView; true means the activity handled the address
		// itself, here by sending tel: and the store link outside.
		assertFalse(client.shouldOverrideUrlLoading(webView, BASE + "/files/web/shop.html"));
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+34900000000"));
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://play.google.com/store/apps/details?id=x"));
		host.settle();
		List<String> outside = new ArrayList<>();
		for (Intent intent : host.outsideIntents) {
			outside.add(intent.getDataString());
		}
		assertTrue(outside.contains("tel:+34900000000"));
		assertTrue(outside.contains("https://play.google.com/store/apps/details?id=x"));

		// An applink navigates inside the app to module 503, which opens as an HtmlActivity.
		assertTrue(client.shouldOverrideUrlLoading(webView, "applink://navigate_to?module_id=503"));
		host.settle();
		assertTrue(host.top() instanceof HtmlActivity);
	}

	@Test
	public void aLoadErrorShowsTheErrorPageAndBackSkipsIt() throws Exception {
		Activity activity = launchAndOpen(host, 500);
		WebView webView = webView(activity);
		// History holds the working page, then the page that will fail.
		shadowOf(webView).pushEntryToHistory(BASE + "/files/web/page.html");
		shadowOf(webView).pushEntryToHistory(BASE + "/files/web/gone.html");
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// a picture that fails is no page error
		client.onReceivedError(webView, new Request(BASE + "/files/web/gone.png", false), new NotFound());
		// A failed image loads no error page.
		assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());

		client.onReceivedError(webView, new Request(BASE + "/files/web/gone.html", true), new NotFound());
		// A main-frame failure loads the error page with localhost as its base URL.
		assertEquals("http://localhost", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(errorPage(webView).contains(activity.getString(R.string.mod_remote_web_error_title)));
		// Pushing the error page by hand gives a history of three entries: working page, failed
		// page, error page.
		shadowOf(webView).pushEntryToHistory("http://localhost");

		// Back skips both the error page and the failed page and lands on the working one, and the
		// activity stays open.
		activity.onBackPressed();
		host.settle();
		assertEquals(BASE + "/files/web/page.html", webView.getUrl());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void sslErrorsAskTheUserWhoCanContinueOnceOrCancel() throws Exception {
		Activity activity = launchAndOpen(host, 500);
		WebView webView = webView(activity);
		WebViewClient client = shadowOf(webView).getWebViewClient();

		Answer first = new Answer();
		// The first error for a certificate shows a dialog, and continuing makes the handler
		// proceed.
		client.onReceivedSslError(webView, first, sslError("accepted"));
		assertTrue(host.texts().contains(activity.getString(R.string.remote_webview_ssl_error_title)));
		host.tap(activity.getString(R.string.remote_webview_ssl_error_continue));
		assertEquals("proceed", first.given);

		// the accepted certificate is remembered
		Answer again = new Answer();
		client.onReceivedSslError(webView, again, sslError("accepted"));
		// The same certificate later proceeds at once, with no dialog open.
		assertEquals("proceed", again.given);
		assertNull(host.dialog());

		// another certificate with the same names and dates is asked about
		Answer other = new Answer();
		// A different certificate that matches in names and dates still gets the dialog.
		client.onReceivedSslError(webView, other, sslError("forged"));
		host.tap(activity.getString(R.string.remote_webview_ssl_error_cancel));
		assertEquals("cancel", other.given);
		// Cancelling also loads the error page.
		assertTrue(errorPage(webView).contains(activity.getString(R.string.mod_remote_web_error_title)));
	}

	@Test
	public void aPageLoadedAgainAfterAnErrorAndAPageAfterAnAuthRequestAreReported() throws Exception {
		Activity activity = launchAndOpen(host, 500);
		WebView webView = webView(activity);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		View spinner = activity.findViewById(R.id.action_bar_spinning_wheel);
		// pages on the web (the engine's part: their loads are told as the engine tells them)
		String page = "https://clima-flex.example/forecast.html";

		// the page fails: the engine reports the error and ends that load
		client.onPageStarted(webView, page, null);
		// The failed load ends with a finish like any other, so the retry starts after a completed
		// load.
		client.onReceivedError(webView, new Request(page, true), new NotFound());
		client.onPageFinished(webView, page);
		// the same address again, which now loads
		client.onPageStarted(webView, page, null);
		// The spinner shows while the retry loads and hides when it finishes, so the earlier error
		// does not hold it.
		assertEquals(View.VISIBLE, spinner.getVisibility());
		client.onPageFinished(webView, page);
		assertEquals(View.GONE, spinner.getVisibility());

		// a page asks for authentication; the next page's load ends as usual
		client.onReceivedHttpAuthRequest(webView, new HttpAuthHandler() {
			@Override
			public void cancel() {
			}
		}, "localhost", "realm");
		client.onPageStarted(webView, "https://clima-flex.example/radar.html", null);
		client.onPageFinished(webView, "https://clima-flex.example/radar.html");
		// After an auth request, the next page's finish still hides the spinner.
		assertEquals(View.GONE, spinner.getVisibility());
	}

	@Test
	public void authRequestsAreNotSupportedAndDownloadsOpenOutside() throws Exception {
		Activity activity = launchAndOpen(host, 500);
		WebView webView = webView(activity);
		shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, new HttpAuthHandler() {
			@Override
			public void cancel() {
			}
		}, "localhost", "realm");
		// An auth request is refused with a toast and the error page.
		assertEquals(activity.getString(R.string.mod_remote_web_webview_authentication_not_supported), host.toast());
		assertTrue(errorPage(webView).contains(activity.getString(R.string.mod_remote_web_error_title)));

		// Starting a download sends its address outside the app.
		shadowOf(webView).getDownloadListener().onDownloadStart(BASE + "/files/web/forecast.zip", "agent", "attachment", "application/zip", 10);
		host.settle();
		assertEquals(BASE + "/files/web/forecast.zip", host.outsideIntents.get(host.outsideIntents.size() - 1).getDataString());
	}

	@Test
	public void pageFeaturesFileUploadLocationConsoleVideoAndPause() throws Exception {
		Activity activity = launchAndOpen(host, 500);
		WebView webView = webView(activity);
		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();

		// input type=file: the picker opens, its result goes to the page
		final Uri[][] picked = new Uri[1][];
		// The activity sends a chooser intent; an OK result with data reaches the page's callback
		// as a one-element array.
		chrome.onShowFileChooser(webView, uris -> picked[0] = uris, new Chooser());
		host.settle();
		Intent picker = host.outsideIntents.get(host.outsideIntents.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/photo.png")));
		assertEquals(Uri.parse("content://files/photo.png"), picked[0][0]);
		// a picker that answers OK without data gives the page nothing, so it may ask again
		final boolean[] answered = {false};
		// OK without data must still call back, this time with null.
		chrome.onShowFileChooser(webView, uris -> answered[0] = uris == null, new Chooser());
		host.settle();
		shadowOf(activity).receiveResult(host.outsideIntents.get(host.outsideIntents.size() - 1), Activity.RESULT_OK, null);
		assertTrue(answered[0]);

		// a page asks for the location: the user allows it
		final boolean[] allowed = {false};
		// The page's location request becomes a dialog, and OK passes allow = true to the
		// callback.
		chrome.onGeolocationPermissionsShowPrompt(BASE, (origin, allow, retain) -> allowed[0] = allow);
		host.tap(activity.getString(android.R.string.ok));
		assertTrue(allowed[0]);

		// console messages go to analytics
		GoogleAnalyticsHelper.setGoogleAnalyticsAccountId("UA-1-1");
		chrome.onConsoleMessage(new ConsoleMessage("x is undefined", "app.js", 12, ConsoleMessage.MessageLevel.ERROR));
		boolean tracked = false;
		// Once an account id is set, a console error is logged under the Analytics tag with its
		// message.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
			tracked |= item.msg.contains("x is undefined");
		}
		assertTrue(tracked);

		// full-screen video, closed by back
		View video = new View(activity);
		final boolean[] hidden = {false};
		// A full-screen view goes into the full-screen container, the WebView becomes INVISIBLE,
		// and FLAG_FULLSCREEN is set on the window.
		chrome.onShowCustomView(video, () -> hidden[0] = true);
		ViewGroup holder = activity.findViewById(R.id.action_bar_core_activity_fullscreen_container);
		assertEquals(View.VISIBLE, holder.getVisibility());
		assertEquals(holder, video.getParent());
		assertEquals(View.INVISIBLE, webView.getVisibility());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// Back closes the video first: the hide callback runs, the WebView and window flags are
		// restored, and the activity stays open.
		activity.onBackPressed();
		assertTrue(hidden[0]);
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals(View.GONE, holder.getVisibility());
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertFalse(activity.isFinishing());

		// Pausing and resuming the activity is passed on to the WebView.
		host.stack.get(host.stack.size() - 1).pause();
		assertTrue(shadowOf(webView).wasOnPauseCalled());
		host.stack.get(host.stack.size() - 1).resume();
		assertTrue(shadowOf(webView).wasOnResumeCalled());
	}

	/** What a page's input type=file asks for. */
	private static class Chooser extends WebChromeClient.FileChooserParams {
		public int getMode() {
			return MODE_OPEN;
		}

		public String[] getAcceptTypes() {
			return new String[0];
		}

		public boolean isCaptureEnabled() {
			return false;
		}

		public CharSequence getTitle() {
			return null;
		}

		public String getFilenameHint() {
			return null;
		}

		public Intent createIntent() {
			// createIntent returns null, yet the picker the test sees is still an ACTION_CHOOSER
			// intent.
			return null;
		}
	}
}
