/*
 * Shows one feed entry as a styled HTML page in a LocalWebView. Colors and fonts come from
 * DynamicTheme with fallback values. The entry's HTML-encoded title, formatted date and content
 * are nested into body templates, and the result fills the last slot of a page template whose CSS
 * slots take the theme values. The page loads against a base URL built from the scheme and host of
 * the entry's link, so relative addresses in the content resolve to the article's site.
 */
package com.dravodex.adianteapps.lib.rss.view;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.dravodex.adianteapps.lib.core.helper.ColorHelper;
import com.dravodex.adianteapps.lib.core.helper.DateUtil;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.theme.ThemeBackground;
import com.dravodex.adianteapps.lib.core.view.webview.LocalWebView;
import com.dravodex.adianteapps.lib.rss.model.FeedEntry;

import java.util.Locale;

/*
 * WebView to display an article's content.
 */
public class FeedEntryWebView extends LocalWebView
{
    /**
     * Four %s slots: a leading fragment (always "" here), the title block, the date text and the
     * entry content.
     */
    private static String HTML_BODY_CONTAINER = "%s <div id=\"main_body_container\"> %s <div id=\"article_date\"> %s </div> <div id=\"article_body_container\"> %s </div> </div>";
    private static String HTML_IMAGE_TITLE = "<div id=\"article_title_container\"> <div id=\"article_title_no_gradient\"> <div id=\"article_title\"> %s </div> </div> </div>";
    private static String HTML_SIMPLIFIED_TITLE = "<div id=\"article_title_simple\"> %s </div>";
    private static final String COLORSET_PATH = "colorset";

    /**
     * The placeholders are filled by position, so the argument list in loadFeedEntry must keep
     * this exact order. Each %% becomes a literal percent sign in the CSS.
     */
    private static String HTML_MAIN_CONTAINER = "<html> <head> <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=10.0, user-scalable=yes\" /> <style type='text/css'> body { " +
            "  margin: 0px ; " +
            "  padding: 0px ; " +
            "  background-color:transparent ; " +
            "  color:#%s ; " +
            "  font-family:%s ; " +
            "  font-size: 16px ; } " +
            "div#article_title_container { " +
            "  background-image:url(\"%s\") ; " +
            "  background-repeat: no-repeat ; " +
            "  background-position: center center ; " +
            "  background-size: cover ; } " +
            "div#article_title_gradient { " +
            "  background: -webkit-linear-gradient(top, rgba(%d, %d, %d, %f), rgba(%d, %d, %d, %f) %d%%, rgba(%d, %d, %d, %f)) ; } " +
            "div#article_title_no_gradient { " +
            "  background-color:rgba(%d, %d, %d, %f) ; } " +
            "div#article_title { " +
            "  height: 120px ; " +
            "  padding: 10px ; " +
            "  display: table-cell ; " +
            "  vertical-align: bottom ; " +
            "  font-size: 22px ; " +
            "  font-weight: bold ; " +
            "  color:#%s ; " +
            "  font-family:%s ; } " +
            "div#main_body_container { " +
            "  margin: 8px ; } " +
            "div#article_title_simple { " +
            "  font-size: 28px ; " +
            "  font-weight: bold ; " +
            "  color:#%s ; " +
            "  font-family:%s ; } " +
            "div#article_date { " +
            "  font-size: 18px ; " +
            "  color:#%s ; " +
            "  font-family:%s ; } " +
            "img { " +
            "  max-width:100%% !important ; " +
            "  height:auto; } " +
            "a:link, a:visited { " +
            "  color:#%s ; " +
            "  font-family:%s ; } " +
            "iframe { " +
            "  max-width: 100%% !important ; }" +
            " pre { " +
            "  max-width: 100%% !important ; " +
            "  overflow: scroll ; }" +
            "</style> </head> <body>   %s </body> </html>";

    /*
     * Constructor.
     */
    public FeedEntryWebView(Context context, LocalWebViewListener listener, ViewGroup itemContainer)
    {
        super(context, listener, itemContainer);
    }

    /*
     * Load article.
     */
    public void loadFeedEntry(FeedEntry entry)
    {
        // The image URL goes into a double-quoted CSS url("..."), so it is escaped for that
        // context; with no image the url is left empty.
        String articleImageUrl = (!StringHelper.isNullOrEmpty(entry.getImageUrl())) ? escapeCssString(entry.getImageUrl()) : "";

        // Only the bottom color of this background is used. Its channels fill every rgba() slot,
        // and its alpha is divided by 255.0 for %f: an alpha of 255 gives 1.000000. Locale.US
        // keeps the decimal point from becoming a comma.
        ThemeBackground tableCellStateBackground = DynamicTheme.getBackground("table2.cell.state_background", ".normal_background", Color.parseColor("#80000000"));

        String cellColorsetPath = "table2.cell.colorset";
        // The hex strings follow a '#' in the CSS.
        String cellTitleNormalColorHex = ColorHelper.to6HexString(DynamicTheme.getColor(cellColorsetPath, ".title.normal_color", Color.WHITE));
        String cellTitleFontString = DynamicTheme.getFontFamily(cellColorsetPath, ".title.font", "Helvetica");

        String colorsetPath = COLORSET_PATH;

        String textColorHex = ColorHelper.to6HexString(DynamicTheme.getColor(colorsetPath, ".text.normal_color", Color.GRAY));
        String textFontString = DynamicTheme.getFontFamily(colorsetPath, ".text.font", "Helvetica");

        String titleColorHex = ColorHelper.to6HexString(DynamicTheme.getColor(colorsetPath, ".title.normal_color", Color.BLACK));
        String titleFontString = DynamicTheme.getFontFamily(colorsetPath, ".title.font", "Helvetica");

        String brightTextColorHex = ColorHelper.to6HexString(DynamicTheme.getColor(colorsetPath, ".bright_text.normal_color", Color.BLACK));
        String brightTextFontString = DynamicTheme.getFontFamily(colorsetPath, ".bright_text.font", "Helvetica");

        // Links read the same bright_text keys as the date, so both share one color and font.
        String linkColorHex = ColorHelper.to6HexString(DynamicTheme.getColor(colorsetPath, ".bright_text.normal_color", Color.BLACK));
        String linkFontString = DynamicTheme.getFontFamily(colorsetPath, ".bright_text.font", "Helvetica");

        // Simplified title.
        String entryTitle = entry.getTitle();
        // The title is HTML-encoded before insertion; a null title is formatted as the text
        // "null".
        String simplifiedTitleHtml = String.format(Locale.US, HTML_SIMPLIFIED_TITLE, (entryTitle != null) ? TextUtils.htmlEncode(entryTitle) : null);

        // Body.
        String htmlBodyContainer = String.format(Locale.US, HTML_BODY_CONTAINER, "", simplifiedTitleHtml, DateUtil.fullDateTime(entry.getDate()), entry.getContent());

        // Apply format with all params.
        String htmlString = String.format(Locale.US, HTML_MAIN_CONTAINER,
                textColorHex, textFontString,
                articleImageUrl,
                Color.red(tableCellStateBackground.getBottomColor()),
                Color.green(tableCellStateBackground.getBottomColor()),
                Color.blue(tableCellStateBackground.getBottomColor()),
                Color.alpha(tableCellStateBackground.getBottomColor()) / 255.0,
                Color.red(tableCellStateBackground.getBottomColor()),
                Color.green(tableCellStateBackground.getBottomColor()),
                Color.blue(tableCellStateBackground.getBottomColor()),
                Color.alpha(tableCellStateBackground.getBottomColor()) / 255.0,
                50,
                Color.red(tableCellStateBackground.getBottomColor()),
                Color.green(tableCellStateBackground.getBottomColor()),
                Color.blue(tableCellStateBackground.getBottomColor()),
                Color.alpha(tableCellStateBackground.getBottomColor()) / 255.0,
                Color.red(tableCellStateBackground.getBottomColor()),
                Color.green(tableCellStateBackground.getBottomColor()),
                Color.blue(tableCellStateBackground.getBottomColor()),
                Color.alpha(tableCellStateBackground.getBottomColor()) / 255.0,
                cellTitleNormalColorHex, cellTitleFontString,
                titleColorHex, titleFontString,
                brightTextColorHex, brightTextFontString,
                linkColorHex, linkFontString,
                htmlBodyContainer);

        // This default stays when the link is null or has no host, which is the case for strings
        // that Uri.parse reads as relative.
        String baseUrl = "http://localhost";
        if (entry.getLink() != null)
        {
            Uri link = Uri.parse(entry.getLink());
            if ((link != null) && (link.getHost() != null))
            {
                if (link.getScheme() != null)
                {
                    // Only scheme and host are kept; the link's path and query are dropped from
                    // the base.
                    baseUrl = link.getScheme() + "://" + link.getHost();
                }
                else
                {
                    baseUrl = "http://" + link.getHost();
                }
            }
        }

        // Hands the base URL and the complete page to the LocalWebView superclass.
        loadFullHtmlContents(baseUrl, htmlString);
    }

    /*
     * Escape a value placed inside a quoted CSS string.
     */
    private static String escapeCssString(String value)
    {
        // Characters that could close the quoted string, end the style or markup, or act as
        // control codes become CSS hex escapes; everything else is copied unchanged.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char ch = value.charAt(i);
            if ((ch == '"') || (ch == '\'') || (ch == '\\') || (ch == '<') || (ch == '>') || (ch == '&') || (ch < 0x20) || (ch == 0x7f))
            {
                // The trailing space ends the hex escape, so a following hex-digit character is
                // not read as part of it. Example: '"' becomes "\22 ".
                sb.append(String.format(Locale.US, "\\%x ", (int) ch));
            }
            else
            {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
