/*
 * Builds the toolbar shown above an in-app web view, with a back button on the left and an
 * open-in-browser button on the right. Clicks are only forwarded to the listener given to the
 * constructor, so the toolbar itself never touches the web view. The listener is checked before
 * buildUi creates the buttons, and the click handlers then read it with no null check of their
 * own.
 */
package com.dravodex.adianteapps.lib.core.view.webview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.view.CustomButton;
import com.dravodex.adianteapps.lib.core.view.GenericToolbar;

public class WebViewToolbar extends GenericToolbar {
    public interface WebViewToolbarListener {
        void onBrowserBackButtonClicked();
        void onOpenInBrowserButtonClicked();
    }

    private WebViewToolbarListener webViewToolbarListener;
    private CustomButton browserBackButton;
    private CustomButton openInBrowserButton;

    public WebViewToolbar(Context context, WebViewToolbarListener webViewToolbarListener) {
        super(context);

        // A null listener is rejected up front, because both click handlers would otherwise fail
        // only later, when a user taps a button.
        if(webViewToolbarListener == null) {
            throw new RuntimeException("_webViewToolbarListener CANNOT be null");
        }

        this.webViewToolbarListener = webViewToolbarListener;

        this.buildUi();
    }

    private void buildUi() {
        this.browserBackButton = new CustomButton(this.getContext());
        // Both buttons use the same theme keys, with white and black as fallback colors, so they
        // always look alike; only the image name differs between them.
        DynamicTheme.configureImageNavBarButton(this.browserBackButton, "toolbar.button1", 0, Color.WHITE, "toolbar.background", Color.BLACK, "toolbar_back");
        this.browserBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webViewToolbarListener.onBrowserBackButtonClicked();
            }
        });
        // The back button goes on the left and the browser button on the right, through
        // GenericToolbar's side containers.
        this.addLeftView(this.browserBackButton);

        this.openInBrowserButton = new CustomButton(this.getContext());
        DynamicTheme.configureImageNavBarButton(this.openInBrowserButton, "toolbar.button1", 0, Color.WHITE, "toolbar.background", Color.BLACK, "toolbar_browser");
        this.openInBrowserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webViewToolbarListener.onOpenInBrowserButtonClicked();
            }
        });
        this.addRightView(this.openInBrowserButton);
    }

}
