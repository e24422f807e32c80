/*
 * Turns HTML into a page for a WebView and loads it from memory. Body contents are wrapped in a
 * full page that carries a viewport meta tag, CSS built from the current theme and a bridge script
 * read from a raw resource. A full document instead gets the CSS and script only where it holds
 * the injection marker. Every load first registers the Android_WebViewJsBridge object and then
 * calls loadDataWithBaseURL. Links are not followed in place: the client hands each non-empty URL
 * to the listener's mustOpenUrl.
 */
package com.dravodex.adianteapps.lib.core.view.webview;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.ColorHelper;
import com.dravodex.adianteapps.lib.core.helper.FileHelper;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.view.webview.webview_js_bridge.WebViewJsBridgeJsInterface;

import java.util.Locale;

public class LocalWebView extends Html5WebView {

    /**
     * Kept here as well as passed to the superclass, because only LocalWebViewListener has
     * mustOpenUrl, which the client below calls on each link.
     */
    private LocalWebViewListener localWebViewListener;

    /**
     * Its five %s take, in order, the meta tag, the theme CSS, the script tag, the caller's head
     * contents and the body, which is the order loadJustBodyContents passes them in.
     */
    private static String COMPLETE_HTML = "<html> " +
            "  <head> " +
            "    %s " +
            "    %s " +
            "    %s " +
            "    %s " +
            "  </head> " +
            "  <body> " +
            "    <div id='local_html_webview-outer_container'> " +
            "      %s " +
            "    </div> " +
            "  </body> " +
            "</html>";

    private static final String LocalWebView_COLORSET_PATH = "colorset";
    /**
     * Holds twelve placeholders: eleven %s and one %d for the button corner radius. Each colour
     * follows a '#', so the values passed in must be hex digits without a leading '#'.
     * generateThemeCss passes its values in the order the placeholders appear.
     */
    private static String HEAD_CSS = "<style type='text/css'> " +
            "body { " +
            "  background-color:transparent ; " +
            "  color:#%s ; " +
            "  font-family:%s ; " +
            "} " +
            "h1 { " +
            "  color:#%s ; " +
            "  font-family:%s ; " +
            "} " +
            "a:link, a:visited { " +
            "  color:#%s ; " +
            "  font-family:%s ; " +
            "} " +
            "input[type='submit'] { " +
            "  -webkit-appearance:none ; " +
            "  border:none ; " +
            "  font-weight:bold ; " +
            "  border-radius:%dpx ; " +
            "  background-color:#%s ; " +
            "  color:#%s ; " +
            "  font-family:%s ; " +
            "} " +
            "input[type='submit']:active { " +
            "  background-color:#%s ; " +
            "  color:#%s ; " +
            "} " +
            "</style> ";

    /**
     * The script goes in unescaped, so script text holding a closing script tag would end the
     * element early.
     */
    private static String JS_FILE_WRAPPER = "<script type='text/javascript'> \n" +
            "%s \n" +
            "</script> \n";

    private static String HEAD_META = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=10.0, user-scalable=yes\" />";

    /**
     * Only a full document holding this comment gets the theme CSS and script. replace swaps every
     * occurrence, so a document with the marker twice gets them twice.
     */
    private static final String FULL_HTML_MOBILE_INJECTION_LABEL = "<!--FULL_HTML_MOBILE_INJECTION-->";

    public LocalWebView(Context context, LocalWebViewListener localWebViewListener, ViewGroup root) {
        super(context, localWebViewListener, root);
        this.localWebViewListener = localWebViewListener;

        // Installs the client that routes link taps to the listener instead of loading them in
        // this view.
        this.webView.setWebViewClient(new LocalWebViewClient());
    }

    /**
     * Reads four groups of theme values and formats them into HEAD_CSS: body text, h1 titles,
     * links, and submit buttons with a normal and a pressed state. Each lookup passes a colour or
     * the font name Helvetica as its last argument.
     */
    private String generateThemeCss() {
        String colorsetPath = LocalWebView_COLORSET_PATH;

        // body
        String bodyColor = ColorHelper.to6HexString(DynamicTheme.getColor(colorsetPath, ".text.normal_color", Color.GRAY));
        String bodyFontFamily = DynamicTheme.getFontFamily(colorsetPath, ".text.font", "Helvetica");

        // h1
        String h1Color = ColorHelper.to6HexString(DynamicTheme.getColor(colorsetPath, ".title.normal_color", Color.BLACK));
        String h1FontFamily = DynamicTheme.getFontFamily(colorsetPath, ".title.font", "Helvetica");

        // a:link, a:visited
        String aLinkColor = ColorHelper.to6HexString(DynamicTheme.getColor(colorsetPath, ".bright_text.normal_color", Color.BLACK));
        String aLinkFontFamily = DynamicTheme.getFontFamily(colorsetPath, ".bright_text.font", "Helvetica");

        // input[type='submit']
        int inputSubmitBorderRadius = (int) DynamicTheme.getDouble("button", ".corner_radius", 0.0);
        String inputSubmitBackgroundColor = ColorHelper.to6HexString(DynamicTheme.getBackground("button.state_background", ".normal_background", Color.BLACK).getRelevantColor());
        String inputSubmitHighlightedBackgroundColor = ColorHelper.to6HexString(DynamicTheme.getBackground("button.state_background", ".highlighted_background", Color.BLACK).getRelevantColor());
        String inputSubmitColor = ColorHelper.to6HexString(DynamicTheme.getColor("button.text", ".normal_color", Color.WHITE));
        String inputSubmitHighlightedColor = ColorHelper.to6HexString(DynamicTheme.getColor("button.text", ".highlighted_color", Color.WHITE));
        String inputSubmitFontFamily = DynamicTheme.getFontFamily("button.text", ".font", "Helvetica");

        // Locale.US keeps the %d radius in ASCII digits whatever the device locale, which CSS
        // needs.
        return String.format(Locale.US, HEAD_CSS,
                bodyColor, bodyFontFamily,
                h1Color, h1FontFamily,
                aLinkColor, aLinkFontFamily,
                inputSubmitBorderRadius,
                inputSubmitBackgroundColor,
                inputSubmitColor,
                inputSubmitFontFamily,
                inputSubmitHighlightedBackgroundColor,
                inputSubmitHighlightedColor);
    }

    private String generateJsScriptTag(String rawJsScript) {
        return String.format(Locale.US, JS_FILE_WRAPPER, rawJsScript);
    }

    /**
     * Reads the raw script file again on each call and wraps it in a script tag.
     */
    private String generateCustomJs() {
        String customJs = "";
        // basic HTML5 bridge js methods
        customJs += generateJsScriptTag(FileHelper.readRawTextFile(getContext(), R.raw.webview_js_bridge_js));
        return customJs;
    }

    public void loadFullHtmlContents(String baseUrl, String fullHtmlContents) {
        // add mobile HTML
        if (fullHtmlContents.contains(FULL_HTML_MOBILE_INJECTION_LABEL)) {
            String mobileHead = generateThemeCss();
            mobileHead += generateCustomJs();
            fullHtmlContents = fullHtmlContents.replace(FULL_HTML_MOBILE_INJECTION_LABEL, mobileHead);
        }

        // load HTML
        this.addJavascriptInterfaces();
        // The bridge object is registered just before this load because a WebView exposes an added
        // interface only to pages loaded after the call. Relative links in the page resolve
        // against baseUrl.
        this.webView.loadDataWithBaseURL(baseUrl, fullHtmlContents, "text/html", "UTF-8", null);
    }

    public void loadFullHtmlContents(String fullHtmlContents) {
        String baseUrl = "http://localhost";
        this.loadFullHtmlContents(baseUrl, fullHtmlContents);
    }

    public void loadJustBodyContents(String bodyContents) {
        final String noHeadContents = "";
        this.loadJustBodyContents(noHeadContents, bodyContents);
    }

    /**
     * The built page has no injection marker unless the caller's head or body holds one, so the
     * CSS and script are normally added only here and not a second time by loadFullHtmlContents.
     */
    public void loadJustBodyContents(String headContents, String bodyContents) {
        String fullHTML = "";

        // head meta
        String metaContents = HEAD_META;

        // head css
        String cssContents = generateThemeCss();

        // head js
        String jsContents = generateCustomJs();

        fullHTML = String.format(Locale.US, COMPLETE_HTML, metaContents, cssContents, jsContents, headContents, bodyContents);

        this.loadFullHtmlContents(fullHTML);
    }

    private void addJavascriptInterfaces() {
        // custom HTML5 <-> NATIVE
        this.webView.addJavascriptInterface(new WebViewJsBridgeJsInterface(webView), "Android_WebViewJsBridge");
    }

    public static interface LocalWebViewListener extends Html5WebView.Html5WebViewListener {
        void mustOpenUrl(String url);
    }

    /**
     * Returns false for a null or empty URL, leaving the WebView to handle it. For any other URL
     * it calls mustOpenUrl and returns true, so this view stays on its current page.
     */
    private class LocalWebViewClient extends Html5WebView.WebViewClient {
        @Override
        public boolean adaptedShouldOverrideUrlLoading(WebView view, String url, WebResourceRequest request) {
            if (StringHelper.isNullOrEmpty(url)) {
                return false;
            }

            localWebViewListener.mustOpenUrl(url);

            return true;
        }
    }
}
