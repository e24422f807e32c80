/*
 * Holds one YouTube video's metadata (title, id, watch URL, publish date, description, author,
 * thumbnail, duration) and builds it from a JSON item whose fields are read by dotted path through
 * JSONObjectWrapper. parseFromJson fills the object through its setters, which store a blank
 * description or author as an empty string and turn the publish timestamp into a Date. The static
 * helpers take a video id from a URL, first from the v or V query parameter and then from two path
 * forms. The getters format the date relative to now and the duration as clock text for display.
 */
package com.dravodex.adianteapps.lib.core.model;

import android.net.Uri;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.DateUtil;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.dravodex.adianteapps.lib.core.model.json.JSONObjectWrapper;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class YoutubeVideo implements Serializable {
    private static final long serialVersionUID = -287669025678768079L;
    //---------------------------------------------------------------------
    // Variables
    //---------------------------------------------------------------------
    private String url;
    private String title;
    private String youtubeId;
    private Date publishingDate;
    /**
     * Description and author start as empty strings and their setters keep them non-null, so
     * callers can use them without null checks.
     */
    private String description = "";
    private String author = "";
    /**
     * Null means no thumbnail was found; getThumbnailUrl then builds a default URL from youtubeId.
     */
    private String bigThumbnail = null;
    private int durationSeconds = 0;// video duration in seconds
    static java.text.DateFormat dateFormat;

    public YoutubeVideo() {
        // The field is static, so each new instance replaces the one shared value with the date
        // format for the Configuration context.
        dateFormat = android.text.format.DateFormat.getDateFormat(Configuration.getContext());
    }

    //---------------------------------------------------------------------
    // Static methods
    //---------------------------------------------------------------------
    public static boolean validateVideoUrl(String videoUrl) {
        // A URL is valid only when it carries a v or V query parameter, so youtu.be links and /v/
        // paths, which parseYoutubeIdFromUrl accepts, fail this check.
        return videoIdFromUrl(videoUrl) != null;
    }

    public static String videoIdFromUrl(String videoUrl) {
        Uri uri = Uri.parse(videoUrl);
        // Lowercase v is tried first. An empty value there falls through to uppercase V, whose
        // value is returned as is, even if null.
        String videoId = uri.getQueryParameter("v");
        if (!StringHelper.isNullOrEmpty(videoId)) {
            return videoId;
        }
        return uri.getQueryParameter("V");
    }

    public static String parseYoutubeIdFromUrl(String youtubeUrl) {

        String videoId = videoIdFromUrl(youtubeUrl);
        // Any non-null query value is returned, even an empty one, because only null leads on to
        // the path patterns.
        if (videoId != null) {
            return videoId;
        }
        // Each pattern takes the text after /v/ or youtu.be/ up to the first &, ?, # or /, so
        // youtu.be/abc123?t=5 yields abc123.
        String pattern = "youtube.com/v/([^&?#/]+)";
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(youtubeUrl);
        if (matcher.find()) {
            return matcher.group(1);
        }
        pattern = "youtu.be/([^&?#/]+)";
        compiledPattern = Pattern.compile(pattern);
        matcher = compiledPattern.matcher(youtubeUrl);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }
    //---------------------------------------------------------------------
    // Public methods
    //---------------------------------------------------------------------

    public static YoutubeVideo parseFromJson(JSONObject node) {
        YoutubeVideo video = new YoutubeVideo();

        JSONObjectWrapper objectWrapper = new JSONObjectWrapper(node);

        // Returns null when the title, publishedAt or contentDetails.videoId is missing or not a
        // string, so callers must skip null items. The other fields are optional.
        String value = objectWrapper.getString("snippet.title");
        if (value == null)
            return null;
        video.setTitle(value);

        value = objectWrapper.getString("snippet.publishedAt");
        if (value == null)
            return null;
        // A timestamp in another format does not reject the video, because setPublishingDate
        // stores a date instead of failing.
        video.setPublishingDate(value);

        value = objectWrapper.getString("contentDetails.videoId");
        if (value == null)
            return null;
        video.setYoutubeId(value);
        // The watch URL is built from the id, not read from the JSON, so it always has the v query
        // parameter that videoIdFromUrl reads.
        video.setUrl("https://www.youtube.com/watch?v=" + value);

        value = objectWrapper.getString("snippet.description");
        // The setters store a null or empty description or channel title as an empty string.
        video.setDescription(value);
        value = objectWrapper.getString("snippet.channelTitle");
        video.setAuthor(value);

        value = null;
        // The high-resolution URL is tried only on high-density screens. Otherwise, or when it is
        // missing, medium and then default are tried, and if all are absent bigThumbnail stays
        // null.
        if (Configuration.isDensityHigh())
            value = objectWrapper.getString("snippet.thumbnails.high.url");
        if (StringHelper.isNullOrEmpty(value)) {
            value = objectWrapper.getString("snippet.thumbnails.medium.url");
            if (StringHelper.isNullOrEmpty(value))
                value = objectWrapper.getString("snippet.thumbnails.default.url");
        }
        video.setBigThumbnail(value);

        return video;
    }
    //---------------------------------------------------------------------
    // Getters and Setters
    //---------------------------------------------------------------------

    public String getUrl() {
        return url;
    }

    public void setUrl(String videoUrl) {
        this.url = videoUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    public void setYoutubeId(String youtubeId) {
        this.youtubeId = youtubeId;
    }

    public Date getPublishingDate() {
        return publishingDate;
    }

    /**
     * Expects milliseconds and a literal Z, read as UTC; any other format falls back to the
     * current time.
     */
    public void setPublishingDate(String publishingDate) {
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.US);
        // The text is parsed as UTC so that the literal Z suffix gives the right instant whatever
        // the device time zone is.
        sf.setTimeZone(TimeZone.getTimeZone("UTC"));
        //2013-04-25T14:00:01.000Z
        try {
            this.publishingDate = sf.parse(publishingDate);
        } catch (ParseException e) {
            this.publishingDate = new Date();
        }
    }

    public String getFormattedPublishingDate() {
        // The date is formatted against the current time on each call, so the text changes as time
        // passes.
        return DateUtil.stringRelativeToNow(publishingDate);
    }

    public void setDescription(String description) {
        if (StringHelper.isNullOrEmpty(description)) {
            this.description = "";
        } else {
            this.description = description;
        }
    }

    public String getDescription() {
        return description;
    }

    public void setAuthor(String author) {
        if (StringHelper.isNullOrEmpty(author)) {
            this.author = "";
        } else {
            this.author = author;
        }
    }

    public String getAuthor() {
        return author;
    }

    public void setBigThumbnail(String bigThumbnail) {
        this.bigThumbnail = bigThumbnail;
    }

    public String getBigThumbnail() {
        return bigThumbnail;
    }

    public String getThumbnailUrl() {
        // Only null triggers the fallback. An empty string stored through setBigThumbnail is
        // returned as is.
        if (bigThumbnail != null)
            return bigThumbnail;
        return "http://img.youtube.com/vi/" + this.youtubeId + "/default.jpg";
    }


    public void setDurationSeconds(int durationSeconds) {
        this.durationSeconds = durationSeconds;
    }


    public int getDurationSeconds() {
        return this.durationSeconds;
    }


    public String getFormattedDuration() {
        // Zero or negative durations, including the default 0 when none was set, give an empty
        // string.
        if (durationSeconds <= 0)
            return "";
        int hours = durationSeconds / 3600;
        int remaining = durationSeconds % 3600;

        int minutes = remaining / 60;
        // Example: 3725 s gives hours 1, remaining 125, minutes 2 and seconds 3725 - 3600 - 120 =
        // 5, so the text is 1:02:05. 125 s gives 2:05 with no hour part.
        int seconds = durationSeconds - hours * 3600 - minutes * 60;
        String str;
        // Locale.US keeps the digits and separators the same whatever the device locale is.
        if (hours > 0)
            str = String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        else
            str = String.format(Locale.US, "%d:%02d", minutes, seconds);
        return str;
    }


}
