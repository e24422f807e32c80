/*
 * Shows a module's images in a paged grid fed from local storage, while the storage manager
 * refreshes that storage from the network. On creation it asks for external-storage write
 * permission, builds the grid, registers as the storage listener, starts the download and requests
 * the first page of 48 images. Later pages are requested when the grid asks for more. Each async
 * request returns a token, and a small status machine together with that token decides whether a
 * result replaces the grid, appends to it or is dropped. A finished download reloads the first
 * page, and tapping an image opens ImageFullScreenActivity at that image's position.
 */
package com.dravodex.adianteapps.lib.images.activity;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.activity.AppModuleStartBaseActivity;
import com.dravodex.adianteapps.lib.core.helper.PermissionHelper;
import com.dravodex.adianteapps.lib.images.model.AppModuleImages;
import com.dravodex.adianteapps.lib.images.model.Image;
import com.dravodex.adianteapps.lib.images.storagemanager.ImagesStorageManager;
import com.dravodex.adianteapps.lib.images.view.ImageGridView;

import java.util.List;

public class ImagesActivity extends AppModuleStartBaseActivity implements ImagesStorageManager.ImagesStorageManagerListener, ImageGridView.ImageGridViewListener {

    /**
     * A new page may only be requested in Idle. The two retrieving states tell onGetImagesOk
     * whether to replace the grid or append to it.
     */
    private enum ImagesActivity_Status {
        Idle, // Not doing anything
        RetrievingFirstPage,
        RetrievingNewPage
    }

    // CONSTANTS
    public static int ImagesActivity_IMAGES_PER_PAGE = 48;

    // MEMBERS
    private ImagesActivity_Status status = ImagesActivity_Status.Idle;
    private ImageGridView imageGridView;

    private AppModuleImages appModuleImages;
    private PermissionHelper permissionHelper;
    private boolean allPermissionsGranted = false;

    // Storage manager interfacing
    private ImagesStorageManager imagesStorageManager;
    /**
     * Token of the latest request. Answers carrying any other token are stale and are ignored.
     */
    private int storageManagerAsyncToken = 0;

    @Override
    protected void onPreCreateActivity(Bundle savedInstanceState) {
        super.onPreCreateActivity(savedInstanceState);

        permissionHelper = new PermissionHelper(new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        });
        // If permission is missing, the request is made but creation continues. A later refusal
        // finishes the activity through onRequestPermissionsResult.
        allPermissionsGranted = permissionHelper.areAllPermissionsGranted(this);
        if (!allPermissionsGranted) {
            permissionHelper.requestPendingPermissions(this);
        }

        // We should always be able to access the contents here.
        appModuleImages = new AppModuleImages(appModule);
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        buildUi();
    }

    @Override
    protected void onPostCreateActivity(Bundle savedInstanceState) {
        super.onPostCreateActivity(savedInstanceState);

        imagesStorageManager = ImagesStorageManager.getInstance();
        // Registered before the download check and the download start, so callbacks those calls
        // trigger can reach this activity.
        imagesStorageManager.registerListener(this);
        // This will check for the need of downloading the data
        if (imagesStorageManager.isDataDownloading(appModuleId)) {
            // For a download already in progress, shows the spinner through the same handler the
            // manager calls when a download starts.
            ImagesActivity.this.onUpdateDataStarted(appModuleId);
        }
        imagesStorageManager.startDownloadData(appModuleId, appModuleImages.getVersionServiceUrl(), appModuleImages.getDataServiceUrl());

        // Loads the page from whatever is stored locally without waiting for the download.
        // onUpdateDataFinished reloads it when fresh data arrives.
        startRetrievingFirstPage();
    }

    @Override
    protected void onDestroy() {
        // Null if the activity is destroyed before onPostCreateActivity ran. Unregistering stops
        // the shared manager from calling back into this activity.
        if (imagesStorageManager != null) {
            imagesStorageManager.unregisterListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If any permission is denied, the activity shows a toast and finishes.
        allPermissionsGranted = permissionHelper.onRequestPermissionsResultAreAllPermissionsGranted(requestCode, permissions, grantResults);
        if (!allPermissionsGranted) {
            finishDueToLackOfPermissions();
        }
    }

    /**
     * Builds the app module specific area.
     */
    private void buildUi() {
        imageGridView = new ImageGridView(this, this);
        appModuleBaseActivityMainContainer.addView(imageGridView);
    }

    /**
     * Starts retrieving the first page of images (asynchronously)
     */
    private void startRetrievingFirstPage() {
        // Called on creation and after each finished download. It overwrites any pending page
        // request, whose later answer then fails the token check.
        status = ImagesActivity_Status.RetrievingFirstPage;
        storageManagerAsyncToken = imagesStorageManager.asyncGetImages(appModuleId, 0, ImagesActivity_IMAGES_PER_PAGE);
    }

    /**
     * Starts retrieving new pages of images (asynchronously)
     */
    private void startRetrievingNewPage(int startPos) {
        // A request that arrives while any retrieval is running is dropped, not queued.
        if (status == ImagesActivity_Status.Idle) {
            status = ImagesActivity_Status.RetrievingNewPage;
            // For example, startPos 48 with 48 per page asks for positions 48 to 95.
            storageManagerAsyncToken = imagesStorageManager.asyncGetImages(appModuleId, startPos, ImagesActivity_IMAGES_PER_PAGE);
        }
    }

    /**
     * Shows a message and terminates the activity gracefully.
     */
    private void finishDueToLackOfPermissions() {
        Log.d("AdianteApps", "Permissions denied by user");
        Toast.makeText(this, R.string.runtime_permissions_required_for_feature, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onGetImagesOk(int token, int appModuleId, List<Image> images, boolean hasMore) {
        // Drops the answer if its token is stale, then if it is for another module, then if no
        // retrieval is expected.
        if (token != this.storageManagerAsyncToken) {
            return;
        }

        if (appModuleId != this.appModuleId) {
            return;
        }

        if (status == ImagesActivity_Status.RetrievingFirstPage || status == ImagesActivity_Status.RetrievingNewPage) {
            if (status == ImagesActivity_Status.RetrievingFirstPage) {
                // The first page replaces the grid content and later pages append to it. hasMore
                // is passed to the grid unchanged.
                imageGridView.replaceImages(images, hasMore);
            } else if (status == ImagesActivity_Status.RetrievingNewPage) {
                imageGridView.addMoreImages(images, hasMore);
            }

            status = ImagesActivity_Status.Idle;
        }
    }

    @Override
    public void onGetImagesError(int token, int appModuleId) {
        if (token != this.storageManagerAsyncToken) {
            return;
        }

        if (appModuleId != this.appModuleId) {
            return;
        }

        // On error, status returns to Idle so the next page request is accepted. The grid is left
        // as it was.
        if (status == ImagesActivity_Status.RetrievingFirstPage || status == ImagesActivity_Status.RetrievingNewPage) {
            status = ImagesActivity_Status.Idle;
            Log.e("AdianteApps", "ImagesActivity: Error retrieving events from local storage");
        }
    }

    @Override
    public void onUpdateDataStarted(int appModuleId) {
        if (appModuleId != this.appModuleId) {
            return;
        }

        actionBar.showSpinningWheel(null);
    }

    @Override
    public void onUpdateDataFinished(int appModuleId) {
        if (appModuleId != this.appModuleId) {
            return;
        }

        actionBar.hideSpinningWheel();

        // Reloads from the start so the grid shows the refreshed data. The new token discards any
        // page request still running.
        startRetrievingFirstPage();
    }

    @Override
    public void onUpdateDataError(int appModuleId) {
        if (appModuleId != this.appModuleId) {
            return;
        }

        actionBar.hideSpinningWheel();

        // Show generic error message only if local storage does not have any data either
        if (imagesStorageManager != null && !imagesStorageManager.hasDataDownloaded(appModuleId)) {
            Toast.makeText(this, R.string.generic_network_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onImageClicked(Image image) {
        // Passes null extras, so start creates a fresh bundle to carry the position.
        ImageFullScreenActivity.start(this, appCode, appModuleId, image.getPosition(), null);
    }

    @Override
    public void onMoreImagesRequested(int startPos) {
        startRetrievingNewPage(startPos);
    }
}
