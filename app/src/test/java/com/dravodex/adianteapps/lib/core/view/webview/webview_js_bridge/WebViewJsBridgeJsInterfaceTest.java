/*
 * Checks WebViewJsBridgeJsInterface.processNativeFromJs, the call a page makes with class, method,
 * JSON params and a request id. Storage calls set, get and remove strings in shared preferences
 * and answer at once with JSON. An async call answers later by loading a javascript: URL that
 * hands the request id and result to the page. The second test covers unknown classes, missing
 * request ids, malformed params, mixed-case names and empty values.
 */
package com.dravodex.adianteapps.lib.core.view.webview.webview_js_bridge;

import static com.dravodex.adianteapps.lib.core.view.webview.WebViews.launchAndOpen;
import static com.dravodex.adianteapps.lib.core.view.webview.WebViews.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.host.TestBackend;
import com.dravodex.adianteapps.lib.core.helper.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewJsBridgeJsInterfaceTest {

	@Test
	public void pagesKeepStringsAndGetAsyncAnswersThroughTheBridge() throws Exception {
		// The backend is needed only to launch the app and open module 503. It is stopped in the
		// finally block even if opening fails, and the bridge calls after it do not use it.
		TestBackend backend = new TestBackend().start();
		Host host = new Host();
		WebView webView;
		try {
			webView = webView(launchAndOpen(host, 503));
		} finally {
			backend.stop();
		}
		// The bridge is the object the opened module registered on its WebView under this
		// JavaScript name.
		WebViewJsBridgeJsInterface bridge = (WebViewJsBridgeJsInterface) shadowOf(webView).getJavascriptInterface("Android_WebViewJsBridge");

		assertEquals("{}", bridge.processNativeFromJs("storage", "set", "{\"key\":\"note\",\"value\":\"sunny\"}", "1"));
		// The value is stored in the app's shared preferences under "WebviewJsBridge.Storage."
		// plus the key.
		assertEquals("sunny", Configuration.getSharedPreferences().getString("WebviewJsBridge.Storage.note", null));
		assertEquals("{\"returnValue\":\"sunny\"}", bridge.processNativeFromJs("storage", "get", "{\"key\":\"note\"}", "2"));
		assertEquals("{}", bridge.processNativeFromJs("storage", "remove", "{\"key\":\"note\"}", "3"));
		// After remove, get answers "{}" with no returnValue, the same as for a key never set.
		assertEquals("{}", bridge.processNativeFromJs("storage", "get", "{\"key\":\"note\"}", "4"));

		// the answer comes later, as a script for the page
		assertEquals("{}", bridge.processNativeFromJs("test_async", "test", "{}", "5"));
		// Polls for up to 10 seconds. Each pass sleeps 100 ms, then idles the main looper so a
		// script posted from elsewhere can be loaded.
		long deadline = System.currentTimeMillis() + 10000;
		while (shadowOf(webView).getLastLoadedUrl() == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String script = shadowOf(webView).getLastLoadedUrl();
		// The script calls invokeCallbackFromNative with request id "5" and an object whose "a"
		// and "b" each end in a number that may be negative.
		assertTrue(script, script.matches("javascript:WebviewJsBridge\\.invokeCallbackFromNative\\(\"5\", \\{\"a\":\"a async -?\\d+\",\"b\":\"b async -?\\d+\"\\}\\);"));
	}

	@Test
	public void unknownClassesMissingRequestIdsAndBadParamsGetNoAnswer() {
		// Only the Host's setup is needed, so Configuration.getContext() has a context.
		new Host();
		// Built directly on a plain WebView, with no module or backend.
		WebViewJsBridgeJsInterface bridge = new WebViewJsBridgeJsInterface(new WebView(Configuration.getContext()));
		bridge.processNativeFromJs("storage", "set", "{\"key\":\"note\",\"value\":\"sunny\"}", "1");

		// An unknown class still gets "{}".
		assertEquals("{}", bridge.processNativeFromJs("weather", "get", "{\"key\":\"note\"}", "2"));
		// A request id that is empty or null gets no answer at all (null), unlike the other bad
		// calls.
		assertNull(bridge.processNativeFromJs("storage", "get", "{\"key\":\"note\"}", ""));
		assertNull(bridge.processNativeFromJs("storage", "get", "{\"key\":\"note\"}", null));
		// Malformed params give "{}" instead of an exception, for get and for remove.
		assertEquals("{}", bridge.processNativeFromJs("storage", "get", "{key:", "3"));
		assertEquals("{}", bridge.processNativeFromJs("storage", "remove", "not json", "4"));
		// class and method names in any case
		assertEquals("{\"returnValue\":\"sunny\"}", bridge.processNativeFromJs("STORAGE", "Get", "{\"key\":\"note\"}", "5"));
		// an empty value removes the key
		bridge.processNativeFromJs("storage", "set", "{\"key\":\"note\",\"value\":\"\"}", "6");
		// A set with an empty value removed the key, so get answers "{}".
		assertEquals("{}", bridge.processNativeFromJs("storage", "get", "{\"key\":\"note\"}", "7"));
	}
}
