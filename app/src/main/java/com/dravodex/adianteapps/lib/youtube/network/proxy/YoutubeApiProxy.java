/*
 * Calls the YouTube Data API v3 through WebServiceClient and turns its JSON replies into plain
 * results. playlistForUserChannel resolves a user or channel to its uploads playlist id through
 * the channels endpoint, and videoList fetches one page of that playlist's items; both send the
 * API key in a Hashtable query. Any JSON parsing failure is logged and rethrown as
 * WebServiceClient.WebServiceClientException, so callers handle a single checked exception type.
 */
package com.dravodex.adianteapps.lib.youtube.network.proxy;

import android.util.Log;

import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.dravodex.adianteapps.lib.core.model.YoutubeVideo;
import com.dravodex.adianteapps.lib.core.network.proxy.WebServiceClient;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeApiProxy {
    public static String YOUTUBE_ANDROID_API_KEY = "YOUR_YOUTUBE_API_KEY";
    public static String YOUTUBE_API_BASE_URL = "https://www.googleapis.com/youtube/v3";
    /**
     * Page size sent as maxResults with each playlistItems request.
     */
    public static int YOUTUBE_MAX_RESULTS = 50;

    /*
     * OUTPUT
     */
    public static class YoutubeVideoResult {
        /**
         * Null when the response carried no nextPageToken, which marks the last page.
         */
        private String nextPageToken;
        private ArrayList<YoutubeVideo> youtubeVideoList;

        public YoutubeVideoResult(String nextPageToken, ArrayList<YoutubeVideo> youtubeVideoList) {
            this.nextPageToken = nextPageToken;
            this.youtubeVideoList = youtubeVideoList;
        }

        public String getNextPageToken() {
            return nextPageToken;
        }

        public ArrayList<YoutubeVideo> getYoutubeVideoList() {
            return youtubeVideoList;
        }
    }

    /**
     * @param url
     * @param user
     * @return playlist for the user/channel
     * @throws WebServiceClient.WebServiceClientException
     */
    public static String playlistForUserChannel(String url, String user) throws WebServiceClient.WebServiceClientException {
        String channelListEndpointUrl = YOUTUBE_API_BASE_URL + "/channels";
        Hashtable<String, String> query = new Hashtable<String, String>();
        query.put("key", YOUTUBE_ANDROID_API_KEY);
        query.put("part", "contentDetails");
        // Only one channel is needed, since parsePlaylist reads just the first item.
        query.put("maxResults", Integer.toString(1));
        // The url is lowercased before matching, so a path containing "/User/" also selects the
        // forUsername lookup; any other url, including an empty one, sends user as the channel id.
        if (url.toLowerCase().contains("/user/")) {
            query.put("forUsername", user);
        } else {
            query.put("id", user);
        }
        String result = WebServiceClient.getResultAsString(channelListEndpointUrl, query);
        return parsePlaylist(result);
    }

    /**
     * @param playlist
     * @param nextPageToken
     * @throws WebServiceClient.WebServiceClientException
     */
    public static YoutubeVideoResult videoList(String playlist, String nextPageToken) throws WebServiceClient.WebServiceClientException {
        String playlistItemsEndpointUrl = YOUTUBE_API_BASE_URL + "/playlistItems";
        Hashtable<String, String> query = new Hashtable<String, String>();
        query.put("key", YOUTUBE_ANDROID_API_KEY);
        query.put("part", "snippet,contentDetails");
        query.put("maxResults", Integer.toString(YOUTUBE_MAX_RESULTS));
        query.put("playlistId", playlist);
        // Without a token the API returns the first page; YoutubeActivity passes null for that
        // case.
        if (!StringHelper.isNullOrEmpty(nextPageToken)) {
            query.put("pageToken", nextPageToken);
        }
        String result = WebServiceClient.getResultAsString(playlistItemsEndpointUrl, query);
        return parseVideoList(result);
    }

    private static YoutubeVideoResult parseVideoList(String result) throws WebServiceClient.WebServiceClientException {
        try {
            ArrayList<YoutubeVideo> youtubeVideos = new ArrayList<YoutubeVideo>();

            // parse youtube videos
            JSONObject jsonObj = new JSONObject(result);
            JSONArray items = jsonObj.getJSONArray("items");
            for (int i = 0; i < items.length(); ++i) {
                YoutubeVideo video = YoutubeVideo.parseFromJson(items.getJSONObject(i));
                // Items that YoutubeVideo.parseFromJson turns into null are skipped, so the list
                // can be shorter than the page, for example 48 videos from 50 items.
                if (video != null) {
                    youtubeVideos.add(video);
                }
            }

            // parse next page token
            String nextPageToken = jsonObj.optString("nextPageToken", null);
            // optString with a null fallback gives null when the key is absent, and callers use
            // that to stop paging.
            return new YoutubeVideoResult(nextPageToken, youtubeVideos);
        } catch (JSONException ex) {
            Log.e("AdianteApps", "Error parsing youtube response");
            throw new WebServiceClient.WebServiceClientException(ex);
        }
    }

    private static String parsePlaylist(String result) throws WebServiceClient.WebServiceClientException {
        try {
            JSONObject jsonObj = new JSONObject(result);
            JSONArray items = jsonObj.getJSONArray("items");
            // An empty items array, as when no channel matches, returns null; YoutubeClient then
            // fails the request with an exception instead of listing videos.
            if (items.length() > 0) {
                JSONObject item = items.getJSONObject(0);
                // Reads items[0].contentDetails.relatedPlaylists.uploads; a missing key anywhere
                // on this path throws JSONException, which is wrapped below.
                return item.getJSONObject("contentDetails").getJSONObject("relatedPlaylists").getString("uploads");
            } else {
                return null;
            }
        } catch (JSONException ex) {
            Log.e("AdianteApps", "Error parsing youtube response");
            throw new WebServiceClient.WebServiceClientException(ex);
        }
    }
}
