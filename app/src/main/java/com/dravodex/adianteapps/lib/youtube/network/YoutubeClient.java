package com.dravodex.adianteapps.lib.youtube.network;

import com.dravodex.adianteapps.lib.core.helper.CustomAsyncTask;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.dravodex.adianteapps.lib.core.model.YoutubeVideo;
import com.dravodex.adianteapps.lib.youtube.network.proxy.YoutubeApiProxy;

import java.util.Hashtable;
import java.util.List;

public class YoutubeClient {
    public static String YOUTUBE_LIST_TYPE_UPLOADED = "UPLOADED";
    public static String YOUTUBE_LIST_TYPE_PLAYLIST = "PLAYLIST";

    /**
     * Shared across all requests and threads; Hashtable is synchronized, so concurrent tasks may
     * read and write it, at worst both resolving the same user.
     */
    public static Hashtable<String, String> userChannelToPlaylistMap = new Hashtable<String, String>();

    public interface YoutubeClientGetVideosListener {
        /**
         * Called after a previously requested video list has been retrieved
         * without errors for the given token.
         *
         * @param token            id previously returned by the asynchronous request
         * @param youtubeVideoList list of youtube videos retrieved from Youtube
         * @param nextPageToken    next page token to allow fetching next page or null
         */
        void onGetVideosOk(int token, List<YoutubeVideo> youtubeVideoList, String nextPageToken);

        /**
         * Called after a requested video list has failed for the given token.
         *
         * @param token id previously returned by the asynchronous request
         */
        void onGetVideosError(int token);
    }

    /**
     * Starts a background fetch and returns its token; the listener is later called with that
     * token exactly once, on success or on error.
     */
    public static int asyncGetVideos(String url, String youtubeListType, String user, String playlist,
                                     String nextPageToken, YoutubeClientGetVideosListener youtubeClientGetVideosListener) {
        if (youtubeClientGetVideosListener == null) {
            // A null listener would fail only later in the background callback, so it is rejected
            // up front.
            throw new RuntimeException("youtubeClientGetVideosListener cannot be null");
        }
        GetVideosIn in = new GetVideosIn();
        in.url = url;
        in.youtubeListType = youtubeListType;
        in.user = user;
        in.playlist = playlist;
        in.nextPageToken = nextPageToken;
        in.youtubeClientGetVideosListener = youtubeClientGetVideosListener;
        return new GetVideosTask().executeAsync(in);
    }

    private static class GetVideosIn {
        String url;
        String youtubeListType;
        String user;
        String playlist;
        String nextPageToken;
        YoutubeClientGetVideosListener youtubeClientGetVideosListener;
    }

    private static class GetVideosOut {
        List<YoutubeVideo> youtubeVideoList;
        String nextPageToken;
    }

    private static class GetVideosTask extends CustomAsyncTask<GetVideosIn, GetVideosOut> {

        @Override
        protected GetVideosOut executeInBackground(GetVideosIn in) throws Throwable {
            GetVideosOut out = new GetVideosOut();

            // retrieve playlist
            if (StringHelper.isNullOrEmpty(in.playlist)) {
                // check cache
                in.playlist = userChannelToPlaylistMap.get(in.user);
                // retrieve playlist from youtube api
                if (StringHelper.isNullOrEmpty(in.playlist)) {
                    // A cache miss costs one extra API call; the url decides whether user is
                    // looked up as a username or a channel id.
                    in.playlist = YoutubeApiProxy.playlistForUserChannel(in.url, in.user);
                    if (StringHelper.isNullOrEmpty(in.playlist)) {
                        // An empty or missing uploads playlist is turned into an error so the
                        // listener gets onGetVideosError.
                        throw new Exception("Could not retrieve a valid playlist for user/channel");
                    } else {
                        // add to cache
                        userChannelToPlaylistMap.put(in.user, in.playlist);
                    }
                }
            }

            // retrieve video list
            YoutubeApiProxy.YoutubeVideoResult youtubeVideoResult = YoutubeApiProxy.videoList(in.playlist, in.nextPageToken);

            // populate output
            out.nextPageToken = youtubeVideoResult.getNextPageToken();
            // May be empty if the page held no items that parsed.
            out.youtubeVideoList = youtubeVideoResult.getYoutubeVideoList();

            return out;
        }

        @Override
        protected void onOk(int token, GetVideosIn in, GetVideosOut out) {
            // Called with the token from executeAsync so the caller can discard stale results.
            in.youtubeClientGetVideosListener.onGetVideosOk(token, out.youtubeVideoList, out.nextPageToken);
        }

        @Override
        protected void onError(int token, GetVideosIn in, Throwable t) {
            // The cause is not passed on; callers only learn that the request failed.
            in.youtubeClientGetVideosListener.onGetVideosError(token);
        }
    }
}
