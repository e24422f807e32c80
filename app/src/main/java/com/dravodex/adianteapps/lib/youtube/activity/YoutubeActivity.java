/*
 * Shows a paged list of YouTube videos for the configured module, and opens a clicked video in an
 * external app. The module settings are wrapped during pre-create, the list view is added during
 * create, and the first page is requested in post-create, so the settings exist before any request
 * reads them. Each page comes from YoutubeClient.asyncGetVideos, and the token it returns is kept
 * so that only the newest request's callback is handled. The status field keeps at most one page
 * request in flight and goes back to Idle on either result.
 */
package com.dravodex.adianteapps.lib.youtube.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.activity.AppModuleStartBaseActivity;
import com.dravodex.adianteapps.lib.core.helper.ActivityLauncherHelper;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.dravodex.adianteapps.lib.core.model.YoutubeVideo;
import com.dravodex.adianteapps.lib.youtube.model.AppModuleYoutube;
import com.dravodex.adianteapps.lib.youtube.network.YoutubeClient;
import com.dravodex.adianteapps.lib.youtube.view.YoutubeVideoListView;

import java.util.List;

public class YoutubeActivity extends AppModuleStartBaseActivity implements YoutubeVideoListView.YoutubeVideoListViewListener,
        YoutubeClient.YoutubeClientGetVideosListener {
    /**
     * Idle means no request is pending; the two retrieving states are left only through a matching
     * success or error callback.
     */
    private enum YoutubeActivity_Status {
        Idle, RetrievingFirstPage, RetrievingNewPage
    }

    private AppModuleYoutube appModuleYoutube;
    private YoutubeActivity_Status status = YoutubeActivity_Status.Idle;
    private YoutubeVideoListView youtubeVideoListView = null;
    /**
     * Token of the latest request; callbacks carrying any other token are ignored.
     */
    private int asyncGetVideosToken = 0;
    /**
     * Continuation token from the last successful page; null or empty means no further page
     * exists.
     */
    private String nextPageToken = null;

    @Override
    protected void onPreCreateActivity(Bundle savedInstanceState) {
        super.onPreCreateActivity(savedInstanceState);
        appModuleYoutube = new AppModuleYoutube(appModule);
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        buildUi();
    }

    @Override
    protected void onPostCreateActivity(Bundle savedInstanceState) {
        super.onPostCreateActivity(savedInstanceState);
        startRetrievingFirstPage();
    }

    private void buildUi() {
        youtubeVideoListView = new YoutubeVideoListView(this, this);
        appModuleBaseActivityMainContainer.addView(youtubeVideoListView);
    }

    private void startRetrievingFirstPage() {
        status = YoutubeActivity_Status.RetrievingFirstPage;
        actionBar.showSpinningWheel(null);
        // A null page token asks for the first page, since YoutubeApiProxy.videoList adds
        // pageToken only when it is non-empty.
        asyncGetVideosToken = YoutubeClient.asyncGetVideos(appModuleYoutube.getUrl(), appModuleYoutube
                .getYoutubeListType(), appModuleYoutube.getUser(), appModuleYoutube.getPlaylist(), null, this);
    }

    private void startRetrievingNewPage(String nextPageToken) {
        // Requests that arrive while the first page or another page is still loading are dropped,
        // not queued, so scrolling cannot start duplicate fetches.
        if (status == YoutubeActivity_Status.Idle) {
            status = YoutubeActivity_Status.RetrievingNewPage;
            actionBar.showSpinningWheel(null);
            asyncGetVideosToken = YoutubeClient.asyncGetVideos(appModuleYoutube.getUrl(), appModuleYoutube
                    .getYoutubeListType(), appModuleYoutube.getUser(), appModuleYoutube.getPlaylist(), nextPageToken,
                    this);
        }
    }

    @Override
    public void onGetVideosError(int token) {
        // Stale callbacks from a superseded request return early, so they cannot hide the spinner
        // or change status for the current one.
        if (token != asyncGetVideosToken) {
            return;
        }
        if (status == YoutubeActivity_Status.RetrievingFirstPage || status == YoutubeActivity_Status.RetrievingNewPage) {
            actionBar.hideSpinningWheel();
            status = YoutubeActivity_Status.Idle;
            Toast.makeText(this, R.string.generic_network_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onGetVideosOk(int token, List<YoutubeVideo> youtubeVideoList, String nextPageToken) {
        if (token != asyncGetVideosToken) {
            return;
        }
        if (status == YoutubeActivity_Status.RetrievingFirstPage || status == YoutubeActivity_Status.RetrievingNewPage) {
            actionBar.hideSpinningWheel();
            status = YoutubeActivity_Status.Idle;
            YoutubeActivity.this.nextPageToken = nextPageToken;
            // The list is told more pages exist only when the new token is non-empty; a final page
            // without nextPageToken leaves nextPageToken null and stops further requests.
            youtubeVideoListView.addMoreVideos(youtubeVideoList, !StringHelper.isNullOrEmpty(nextPageToken));
        }
    }

    @Override
    public void onYoutubeVideoClicked(String youtubeVideoId) {
        String url = "https://www.youtube.com/watch?v=" + youtubeVideoId;
        ActivityLauncherHelper.launchUrlOnExternalApp(this, url);
    }

    @Override
    public void onMoreVideosRequested(int itemsAlreadyLoaded) {
        // With no stored token this does nothing, which ends paging after the last page.
        if (!StringHelper.isNullOrEmpty(nextPageToken)) {
            startRetrievingNewPage(nextPageToken);
        }
    }
}
