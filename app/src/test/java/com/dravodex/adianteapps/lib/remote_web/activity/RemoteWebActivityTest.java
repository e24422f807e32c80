package com.dravodex.adianteapps.lib.remote_web.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.host.TestBackend;
import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.ActivityLauncherHelper;
import com.dravodex.adianteapps.lib.html.activity.HtmlActivity;
import com.dravodex.adianteapps.mainapp.StandaloneMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemoteWebActivityTest.EngineHistory.class)
public class RemoteWebActivityTest {

	/** The engine's part that Robolectric's WebView lacks: whether its history reaches so far. */
	@Implements(WebView.class)
	public static class EngineHistory extends ShadowWebView {
		@Implementation
		protected boolean canGoBackOrForward(int steps) {
			WebBackForwardList history = copyBackForwardList();
			return history.getCurrentIndex() + steps >= 0 && history.getCurrentIndex() + steps < history.getSize();
		}
	}

	static final String BASE = "http://localhost:8089";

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

	/** Starts the app and opens the module, as the root menu does. */
	static Activity open(Host host, int moduleId) throws Exception {
		host.launch(StandaloneMainActivity.class, new Intent(Intent.ACTION_MAIN));
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityLauncherHelper.launchModule(from, 1005062, moduleId, false);
		host.settle();
		return host.top();
	}

	static WebView webView(Activity activity) {
		return find(activity.getWindow().getDecorView(), WebView.class);
	}

	static <T> T find(View view, Class<T> type) {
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

	/** The engine's part: the page loads. */
	private void pageLoads(WebView webView, String url) {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, url, null);
		client.onPageFinished(webView, url);
		host.settle();
	}

	private static String errorPage(WebView webView) {
		return shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}

	/** An SSL error handler that remembers the answer. */
	private static class Answer extends SslErrorHandler {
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

	private static SslError sslError(String issuedTo) {
		return new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(issuedTo, "Test CA", new Date(0), new Date(0)), BASE);
	}

	@Test
	public void remoteWebLoadsItsPageWithBackButtonAndThePageTitle() throws Exception {
		Activity activity = open(host, 500);
		WebView webView = webView(activity);
		assertEquals(BASE + "/files/web/page.html", shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.GONE, activity.findViewById(R.id.toolbar_activity_toolbar_container).getVisibility());

		pageLoads(webView, BASE + "/files/web/page.html");
		assertTrue(host.texts().contains(webView.getTitle()));

		activity.findViewById(R.id.action_bar_back_button).performClick();
		host.settle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pollsLoadItsPageInTheUserLanguage() throws Exception {
		WebView webView = webView(open(host, 501));
		String url = BASE + "/files/web/poll.html?locale=" + Locale.getDefault().getLanguage();
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());

		pageLoads(webView, url);
		assertFalse(host.texts().contains(webView.getTitle()));
	}

	@Test
	public void ecommerceShowsTheBrowserToolbar() throws Exception {
		Activity activity = open(host, 502);
		WebView webView = webView(activity);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_activity_toolbar_container).getVisibility());

		((ViewGroup) activity.findViewById(R.id.generic_toolbar_right_buttons)).getChildAt(0).performClick();
		host.settle();
		Intent browser = host.outsideIntents.get(host.outsideIntents.size() - 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(BASE + "/files/web/shop.html", browser.getDataString());
	}

	@Test
	public void pdfGoesThroughTheViewerAndOtherSchemesLeaveTheWebView() throws Exception {
		backend.edit("apps/1005062.json", json -> json.replace("/files/web/page.html", "/files/web/report.pdf"));
		Activity activity = open(host, 500);
		WebView webView = webView(activity);
		assertEquals("http://docs.google.com/gview?embedded=true&url=" + Uri.encode(BASE + "/files/web/report.pdf"), shadowOf(webView).getLastLoadedUrl());

		WebViewClient client = shadowOf(webView).getWebViewClient();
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

		assertTrue(client.shouldOverrideUrlLoading(webView, "applink://navigate_to?module_id=503"));
		host.settle();
		assertTrue(host.top() instanceof HtmlActivity);
	}

	@Test
	public void aLoadErrorShowsTheErrorPageAndBackSkipsIt() throws Exception {
		Activity activity = open(host, 500);
		WebView webView = webView(activity);
		shadowOf(webView).pushEntryToHistory(BASE + "/files/web/page.html");
		shadowOf(webView).pushEntryToHistory(BASE + "/files/web/gone.html");
		shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "not found", BASE + "/files/web/gone.html");
		assertEquals("http://localhost", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(errorPage(webView).contains(activity.getString(R.string.mod_remote_web_error_title)));
		shadowOf(webView).pushEntryToHistory("http://localhost");

		activity.onBackPressed();
		host.settle();
		assertEquals(BASE + "/files/web/page.html", webView.getUrl());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void sslErrorsAskTheUserWhoCanContinueOnceOrCancel() throws Exception {
		Activity activity = open(host, 500);
		WebView webView = webView(activity);
		WebViewClient client = shadowOf(webView).getWebViewClient();

		Answer first = new Answer();
		client.onReceivedSslError(webView, first, sslError("localhost"));
		assertTrue(host.texts().contains(activity.getString(R.string.remote_webview_ssl_error_title)));
		host.tap(activity.getString(R.string.remote_webview_ssl_error_continue));
		assertEquals("proceed", first.given);

		// the accepted certificate is remembered
		Answer again = new Answer();
		client.onReceivedSslError(webView, again, sslError("localhost"));
		assertEquals("proceed", again.given);
		assertNull(host.dialog());

		Answer other = new Answer();
		client.onReceivedSslError(webView, other, sslError("elsewhere"));
		host.tap(activity.getString(R.string.remote_webview_ssl_error_cancel));
		assertEquals("cancel", other.given);
		assertTrue(errorPage(webView).contains(activity.getString(R.string.mod_remote_web_error_title)));
	}

	@Test
	public void authRequestsAreNotSupportedAndDownloadsOpenOutside() throws Exception {
		Activity activity = open(host, 500);
		WebView webView = webView(activity);
		shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, new HttpAuthHandler() {
			@Override
			public void cancel() {
			}
		}, "localhost", "realm");
		assertEquals(activity.getString(R.string.mod_remote_web_webview_authentication_not_supported), host.toast());
		assertTrue(errorPage(webView).contains(activity.getString(R.string.mod_remote_web_error_title)));

		shadowOf(webView).getDownloadListener().onDownloadStart(BASE + "/files/web/forecast.zip", "agent", "attachment", "application/zip", 10);
		host.settle();
		assertEquals(BASE + "/files/web/forecast.zip", host.outsideIntents.get(host.outsideIntents.size() - 1).getDataString());
	}
}
