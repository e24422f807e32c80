package com.dravodex.adianteapps.lib.core.view.webview;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import com.dravodex.adianteapps.backend.BackendServer;
import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.lib.core.storagemanager.AppDescriptionStorageManager;
import com.dravodex.adianteapps.lib.menu.activity.MenuActivity;
import com.dravodex.adianteapps.mainapp.StandaloneMainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** What the web screens' tests share: opening a module and finding its WebView. */
public class WebViews {

	public static final String BASE = "http://localhost:" + BackendServer.DEFAULT_PORT;

	/** The engine's part that Robolectric's WebView lacks: whether its history reaches so far. */
	@Implements(WebView.class)
	public static class EngineHistory extends ShadowWebView {
		@Implementation
		protected boolean canGoBackOrForward(int steps) {
			WebBackForwardList history = copyBackForwardList();
			// Example: at index 2 of 3 entries, -2 reaches 0 and is allowed, while +1 reaches 3
			// and is not.
			return history.getCurrentIndex() + steps >= 0 && history.getCurrentIndex() + steps < history.getSize();
		}
	}

	/** Starts the app (it stores the description). */
	public static void launch(Host host) {
		host.launch(StandaloneMainActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	/** Goes back to the root menu and taps the module's title there. */
	public static Activity open(Host host, int moduleId) throws Exception {
		// At most five finishes, so a stack without a menu cannot loop forever.
		for (int i = 0; i < 5 && !(host.top() instanceof MenuActivity); i++) {
			host.top().finish();
			host.settle();
		}
		// The tap goes by title, so the module's title in the stored description must be the one
		// the menu shows.
		host.tap(AppDescriptionStorageManager.getInstance().get(1005062).getAppModule(moduleId).getTitle());
		return host.top();
	}

	public static Activity launchAndOpen(Host host, int moduleId) throws Exception {
		launch(host);
		return open(host, moduleId);
	}

	public static WebView webView(Activity activity) {
		return find(activity.getWindow().getDecorView(), WebView.class);
	}

	/**
	 * Searches depth first and returns the first match in child order, or null when there is none.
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
}
