package com.dravodex.adianteapps.lib.rss.model;

import android.net.Uri;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.MD5Helper;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.rometools.rome.feed.synd.SyndContent;
import com.rometools.rome.feed.synd.SyndEntry;

import java.util.Date;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FeedEntry {
    private String feedUrl;
    private String code;

    private Date date;
    private String author;
    private String title;
    private String content;

    private String link;

    private String imageUrl = null;
    private boolean imageUrlCalculated = false;

    private String summary = null;
    private boolean summaryCalculated = false;

    /**
     * Built once per entry from the app context, so the long date style follows the device locale
     * at construction time.
     */
    private java.text.DateFormat dateFormat = DateFormat.getDateFormat(Configuration.getContext());

    public FeedEntry(String feedUrl, String code, Date date, String author, String title, String content, String link) {
        this.feedUrl  = feedUrl;

        this.code    = code;

        this.date    = date;
        this.author  = author;
        this.title   = title;
        this.content = content;

        this.link = link;
    }

    public FeedEntry(String feedUrl, String code, Date date, String author, String title, String content, String link, String imageUrl, String summary) {
        this(feedUrl, code, date, author, title, content, link);

        setImageUrl(imageUrl);
        setSummary(summary);
    }

    /**
     * Date falls back from published to updated to now, so every entry gets a non-null date; text
     * fields become empty strings, never null.
     */
    public static FeedEntry fromSyndEntry(String feedUrl, SyndEntry syndEntry) {
        // date
        Date date = syndEntry.getPublishedDate();
        if (date == null) {
            date = syndEntry.getUpdatedDate();
        }
        if (date == null) {
            date = new Date();
        }

        // author
        String author = syndEntry.getAuthor() != null ? syndEntry.getAuthor().trim() : "";

        // title
        String title = syndEntry.getTitle() != null ? syndEntry.getTitle().trim() : "";

        // contents
        String finalContent = "";
        // Only the first content block is used; an empty or blank one falls through to the
        // description below.
        if (syndEntry.getContents() != null && syndEntry.getContents().size() > 0) {
            SyndContent content = (SyndContent) syndEntry.getContents().get(0);
            if (content.getValue() != null) {
                finalContent = content.getValue().trim();
            }
        }
        if ("".equals(finalContent)) {
            if (syndEntry.getDescription() != null && syndEntry.getDescription().getValue() != null) {
                finalContent = syndEntry.getDescription().getValue().trim();
            }
        }

        // link
        String link = syndEntry.getLink() != null ? syndEntry.getLink().trim() : "";

        // Code is left null here and derived lazily in getCode from title, link and content.
        return new FeedEntry(feedUrl, null, date, author, title, finalContent, link);
    }

    public String getFeedUrl() {
        return feedUrl;
    }

    public void setFeedUrl(String feedUrl) {
        this.feedUrl = feedUrl;
    }

    /**
     * Generated on first access and kept, so later setTitle or setLink calls do not change an
     * already computed code.
     */
    public String getCode() {
        if (code == null) {
            generateCode();
        }
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Date getDate() {
        return date;
    }

    public String getFormattedDate() {
        Date now = new Date();
        // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which still fits in an int; older entries show
        // an absolute date, newer ones a relative span like "3 hours ago".
        if (now.getTime() - this.date.getTime() > 7 * 24 * 60 * 60 * 1000) {  // > 7 days
            return dateFormat.format(this.date);

        } else {
            return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.SECOND_IN_MILLIS).toString();
        }
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * The result, including null for "no image", is cached via setImageUrl, so parsing runs at
     * most once unless setImageUrl is called again.
     */
    public String getImageUrl() {
        if (imageUrlCalculated) {
            return imageUrl;
        }

        if (StringHelper.isNullOrEmpty(content)) {
            return setImageUrl(null);
        }

        String imageUrlExtracted;

        // Parse HTML content with JSoup
        Document doc = Jsoup.parse(content);

        // Get first valid image URL
        Elements imgElements = doc.select("img");
        // The first img that survives makeImageUrlValid wins; document order decides.
        for (int i = 0; i < imgElements.size(); i++) {
            Element imgElement = imgElements.get(i);
            if (imgElement == null) {
                continue;
            }

            imageUrlExtracted = makeImageUrlValid(imgElement.attr("src"), imgElement.attr("width"), imgElement.attr("height"));
            if (!StringHelper.isNullOrEmpty(imageUrlExtracted)) {
                return setImageUrl(imageUrlExtracted);
            }
        }

        // No images found
        return setImageUrl(null);
    }

    /**
     * Returns null to reject an image; otherwise returns an absolute URL with a scheme.
     */
    public String makeImageUrlValid(String url, String width, String height) {
        String urlExtracted = url;
        if (StringHelper.isNullOrEmpty(urlExtracted)) {
            return null;
        }

        // Check if image URL belongs to a blacklisted domain. Discard if so.
        if (urlExtracted.contains("doubleclick.net")) {
            return null;
        }
        if (urlExtracted.contains("ads.pheedo.com")) {
            return null;
        }
        if (urlExtracted.contains("stats.wordpress.com")) {
            return null;
        }

        // Check that image is wide enhough (only if a valid width has been specified).
        // This will filter out most pixel trackers used often my RSS.
        if (!isDimensionValid(width)) {
            return null;
        }
        if (!isDimensionValid(height)) {
            return null;
        }

        // Discard embedded base64 encoded jpegs
        if (urlExtracted.contains("data:") && urlExtracted.contains(";base64,") ) {
            return null;
        }

        // Add http protocol to URL if it has't. Otherwise images may not load
        if (!(urlExtracted.startsWith("http://") || urlExtracted.startsWith("https://"))) {
            if (urlExtracted.startsWith("//")) {
                urlExtracted = "http:" + urlExtracted;  // URLs starting with // seem to load fine when prepending them with "http:"
            } else {
                urlExtracted = "http://" + urlExtracted;
            }
        }

        // Check if image URL belongs to a domain. If it does not (relative images), try to resolve it against the entry link.
        if (StringHelper.isNullOrEmpty(Uri.parse(urlExtracted).getHost())) {

            if (StringHelper.isNullOrEmpty(getLink())) {
                return null;
            }

            // Will try to get a domain from item link and use it as host for the RSS URL
            Uri entryUri = Uri.parse(getLink());
            if (StringHelper.isNullOrEmpty(entryUri.getHost())) {
                return null;
            }

            // Uses the raw url argument, not the scheme-prefixed value, so the entry's host is
            // joined directly to the original src.
            urlExtracted = entryUri.getHost() + url;
            if (!StringHelper.isNullOrEmpty(entryUri.getScheme())) {
                urlExtracted = entryUri.getScheme() + "://" + urlExtracted;
            } else {
                urlExtracted = "http://" + urlExtracted;
            }
        }

        return urlExtracted;
    }

    /**
     * Marks the value as computed even when null, which stops getImageUrl from parsing again.
     */
    public String setImageUrl(String imageUrl) {
        imageUrlCalculated = true;
        this.imageUrl = imageUrl;
        return this.imageUrl;
    }

    /**
     * Null content returns "" without caching, so a later setContent is still picked up; any other
     * content is parsed once and cached.
     */
    public String getSummary() {
        if (summaryCalculated) {
            return summary;
        }

        // No content to extract summary from
        if (content == null) {
            return "";
        }

        // Parse HTML content with JSoup
        Document doc = Jsoup.parse(content);

        // Summary depends on content. Cache it for later use.
        String extractedSummary = doc.text();
        if (extractedSummary == null) {
            setSummary("");
        } else {
            setSummary(extractedSummary.trim());
        }

        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
        this.summaryCalculated = true;
    }

    /**
     * Example: "1" or "9" is invalid; "0", "10", "abc" and "" are valid.
     */
    private boolean isDimensionValid(String dimensionString) {
        // Valid false only if dimensionString holds a numeric value smaller than 10
        if (dimensionString != null && !"".equals(dimensionString)) {
            int dimension = 0;
            try {
                dimension = Integer.parseInt(dimensionString);
            } catch (NumberFormatException e) {
                // Do nothing
            }
            if (dimension != 0 && dimension < 10) {
                return false;
            }
        }
        return true;
    }

    /**
     * The MD5 of feedUrl plus title and link is stable across refreshes, so the same item keeps
     * its code; only the random fallback differs per call.
     */
    private void generateCode() {
        String codeSource = "";

        // Prefer title and link as code generation source
        codeSource += title == null ? "" : title;
        codeSource += link == null ? "" : link;

        // Fallback to content if neither title or link where found
        if ("".equals(codeSource)) {
            codeSource = content == null ? "" : content;
        }

        // Fallback to random string if neither of the above was found
        if ("".equals(codeSource)) {
            codeSource = Integer.toString(new Random().nextInt());
        }

        // md5sum so that a consistent identifier is generated, no matter what
        // characters where used as input
        this.code = MD5Helper.md5(feedUrl + codeSource);
    }

    /**
     * An entry with no title counts as empty even if it has content or a link.
     */
    public boolean isEmpty() {
        return this.title == null || "".equals(this.title);
    }
}
