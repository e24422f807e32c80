/*
 * Runs a camera screen that overlays downloadable skins on a square preview and lets the user
 * take, store and share the merged picture. On creation it checks camera and storage permissions,
 * builds the layout, registers with the shared skins storage manager, starts a data download and
 * asks that manager for the skin list, and it asks again each time a download finishes. Skin
 * results are applied only when their async token and module id match the latest request. The
 * flags isShowingTakenPicture and pictureWasStored record whether a taken picture is on screen and
 * whether its merged image has already been written. While pictureWasStored is true, storePicture
 * does not write again; taking a picture or changing the skin clears the flag. The selected skin
 * index and the taken-picture flag are carried across recreation through the saved-instance
 * bundle.
 */
package com.dravodex.adianteapps.lib.instapic.activity;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.activity.AppModuleStartBaseActivity;
import com.dravodex.adianteapps.lib.core.helper.ActivityLauncherHelper;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.PermissionHelper;
import com.dravodex.adianteapps.lib.core.helper.ShareHelper;
import com.dravodex.adianteapps.lib.core.view.ViewPagerCounterView;
import com.dravodex.adianteapps.lib.instapic.model.AppModuleInstapic;
import com.dravodex.adianteapps.lib.instapic.model.InstapicSkin;
import com.dravodex.adianteapps.lib.instapic.storagemanager.InstapicSkinsStorageManager;
import com.dravodex.adianteapps.lib.instapic.view.InstapicCameraBaseView;
import com.dravodex.adianteapps.lib.instapic.view.InstapicCameraView;
import com.dravodex.adianteapps.lib.instapic.view.InstapicToolbar;

import java.util.List;

public class InstapicActivity
        extends AppModuleStartBaseActivity
        implements InstapicSkinsStorageManager.InstapicSkinsStorageManagerListener,
                InstapicCameraBaseView.InstapicCameraLayoutBaseListener,
                InstapicToolbar.InstapicToolbarListener {

    private static final int INSTAPIC_DEFAULT_CAMERA = 1;

    /**
     * Tracks whether a skin request is outstanding; skin callbacks change anything only while the
     * status is not Idle.
     */
    private enum Status {
        Idle,
        RetrievingFirstPage,
        RetrievingNewPage
    }

    private PermissionHelper permissionHelper;
    private Status status = Status.Idle;
    private AppModuleInstapic appModuleInstapic;

    private boolean allPermissionsGranted = false;

    private InstapicSkinsStorageManager instapicSkinsStorageManager;

    /**
     * Zero-based index of the selected skin; the counter view shows it plus one.
     */
    private int currentInstapicSkin = 0;

    private boolean isShowingTakenPicture = false;
    private boolean pictureWasStored = false;
    private Uri storedPictureUri = null;

    private InstapicCameraBaseView instapicCamera;
    private ViewPagerCounterView viewPagerCounter;
    private InstapicToolbar instapicToolbar;
    /**
     * Set when a capture starts and cleared by each capture result or camera error callback, so
     * repeated button taps start only one capture.
     */
    private boolean isTakingPicture = false;

    /**
     * Token returned by the latest asyncGetInstapicSkins call; callbacks carrying any other token
     * belong to an older request and are ignored.
     */
    private int storageManagerAsyncToken = 0;

    @Override
    protected void onPreCreateActivity(Bundle savedInstanceState) {
        super.onPreCreateActivity(savedInstanceState);

        // Both permissions are needed; if either is missing they are requested, and the answer
        // arrives in onRequestPermissionsResult.
        permissionHelper = new PermissionHelper(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});

        allPermissionsGranted = permissionHelper.areAllPermissionsGranted(this);
        if (!allPermissionsGranted) {
            permissionHelper.requestPendingPermissions(this);
        }

        appModuleInstapic = new AppModuleInstapic(appModule);

        initiallyShowAds = false;
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        buildUi();
    }

    @Override
    protected void onPostCreateActivity(Bundle state) {
        super.onPostCreateActivity(state);

        isShowingTakenPicture = false;
        pictureWasStored = false;

        // The listener is registered before the download state is checked, so a download already
        // running still shows the spinner and later callbacks reach this activity.
        instapicSkinsStorageManager = InstapicSkinsStorageManager.getInstance();
        instapicSkinsStorageManager.registerListener(this);

        if (instapicSkinsStorageManager.isDataDownloading(appModuleId)) {
            onUpdateDataStarted(appModuleId);
        }
        instapicSkinsStorageManager.startDownloadData(appModuleId, appModuleInstapic.getVersionServiceUrl(), appModuleInstapic.getDataServiceUrl());

        // Skins are requested from local storage at once, without waiting for the download, so
        // stored skins can appear early; onUpdateDataFinished repeats the request.
        startRetrievingFirstPage();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When resuming with a taken picture that the camera view still holds, that picture is
        // shown again in share mode; in every other case the live camera is restarted.
        boolean showTakePictureMode = true;

        if (isShowingTakenPicture && (instapicCamera != null) && (instapicCamera.getCurrentPicture() != null)){
            if (instapicToolbar != null) {
                instapicToolbar.setNewPictureShareMode();
                instapicCamera.showPicture();
                showTakePictureMode = false;
            }
        }

        if (showTakePictureMode) {
            showInstapicCamera();
        }
    }

    @Override
    protected void onPause() {
        // Any picture not yet written is stored before the camera is stopped, so leaving the
        // screen keeps it.
        storePicture();

        if (instapicCamera != null) {
            instapicCamera.stopInstapicCamera();
        }

        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Keys are checked first so a bundle without them leaves the current values unchanged.
        if (state.containsKey("current_instapic_skin")) {
            currentInstapicSkin = state.getInt("current_instapic_skin", 0);
        }

        if (state.containsKey("must_resume_with_taken_picture")) {
            isShowingTakenPicture = state.getBoolean("must_resume_with_taken_picture", false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Index 0 is not written because a missing key leaves the field at its default of 0 on
        // restore.
        if (currentInstapicSkin > 0) {
            state.putInt("current_instapic_skin", currentInstapicSkin);
        }

        state.putBoolean("must_resume_with_taken_picture", isShowingTakenPicture);

        super.onSaveInstanceState(state);
    }

    @Override
    protected void onDestroy() {
        if (instapicSkinsStorageManager != null) {
            instapicSkinsStorageManager.unregisterListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While a taken picture is shown, Back stores it and returns to the camera instead of
        // closing the screen.
        if (isShowingTakenPicture) {
            prepareForNewPicture();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A denial of any requested permission closes the screen.
        allPermissionsGranted = permissionHelper.onRequestPermissionsResultAreAllPermissionsGranted(requestCode, permissions, grantResults);
        if (!allPermissionsGranted) {
            finishDueToLackOfPermissions();
        }
    }

    private void buildUi() {

        LinearLayout toolbarLayout = (LinearLayout) View.inflate(this, R.layout.toolbar_activity, null);
        toolbarLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        appModuleBaseActivityMainContainer.addView(toolbarLayout);

        RelativeLayout mainContainer = (RelativeLayout) toolbarLayout.findViewById(R.id.toolbar_activity_main_container);
        RelativeLayout toolbarContainer = (RelativeLayout) toolbarLayout.findViewById(R.id.toolbar_activity_toolbar_container);

        RelativeLayout instapicLayout = (RelativeLayout) View.inflate(this, R.layout.instapic_activity, null);
        instapicLayout.setBackgroundColor(Color.BLACK);
        RelativeLayout imageContainer = (RelativeLayout) instapicLayout.findViewById(R.id.instapic_activity_image_container);

        Point displaySize = new Point();
        Configuration.getDisplaySize(displaySize);

        // The image container is a square sized to the shorter display side; for example 1080 by
        // 1920 gives a 1080 by 1080 container.
        int minSize = Math.min(displaySize.x, displaySize.y);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(minSize, minSize);
        imageContainer.setLayoutParams(layoutParams);

        instapicCamera = new InstapicCameraView(this, this, INSTAPIC_DEFAULT_CAMERA);
        imageContainer.addView(instapicCamera);

        RelativeLayout viewPagerCounterContainer = (RelativeLayout) instapicLayout.findViewById(R.id.instapic_activity_viewpager_counter_container);

        viewPagerCounter = new ViewPagerCounterView(this, Configuration.fromDipToPixels(40));
        viewPagerCounter.setBackgroundColor(Color.argb(200, 0, 0, 0));
        viewPagerCounterContainer.addView(viewPagerCounter);

        mainContainer.addView(instapicLayout);

        int toolbarBackgroundColor = Color.parseColor("#FF1A1A1A");
        actionBar.forceCustomColor(toolbarBackgroundColor, Color.WHITE);

        instapicToolbar = new InstapicToolbar(this, this, toolbarBackgroundColor);
        toolbarContainer.addView(instapicToolbar);
    }

    /**
     * All skins are requested as one page: the stored skin count is used as the page size,
     * starting at offset 0.
     */
    private void startRetrievingFirstPage() {
        status = Status.RetrievingFirstPage;
        int firstPageSize = instapicSkinsStorageManager.getInstapicSkinsCount(appModuleId);
        storageManagerAsyncToken = instapicSkinsStorageManager.asyncGetInstapicSkins(appModuleId, 0, firstPageSize);
    }

    private void showInstapicCamera() {
        // Without permissions the camera is not started and the taken-picture flag is left
        // unchanged.
        if (!allPermissionsGranted) return;

        if (instapicCamera != null) {
            instapicCamera.showCamera();
        }

        if (instapicToolbar != null) {
            // The toolbar switches to capture mode and gets whether the camera can be swapped.
            instapicToolbar.setTakePictureMode(instapicCamera.canSwapCamera());
        }
        isShowingTakenPicture = false;
    }

    private void prepareForNewPicture() {
        storePicture();
        showInstapicCamera();
    }

    /**
     * Writes the merged picture at most once per picture and skin. storedPictureUri is cleared
     * first, so after a failure it stays null and sharing does nothing.
     */
    private void storePicture() {
        if (pictureWasStored) return;

        storedPictureUri = null;

        // No taken picture means nothing to store, and the uri stays null.
        if (instapicCamera.getCurrentPicture() == null) return;

        try {
            Bitmap mergedImage = getMergedImage();

            storedPictureUri = ShareHelper.storeAndBuildShareUriForBitmap(this, mergedImage);

            // A null uri is turned into an exception so that it reaches the same log and toast
            // path as other storage errors.
            if (storedPictureUri == null) {
                throw new RuntimeException("Cannot store image");
            }

            pictureWasStored = true;

            mergedImage.recycle();
        }
        catch (Throwable error) {
            Log.e("AdianteApps", "Error storing image", error);
            Toast.makeText(this, R.string.image_cannot_be_stored_or_shared, Toast.LENGTH_SHORT).show();
        }
    }

    private Bitmap getMergedImage() {
        // A null merged image raises an exception, which storePicture catches.
        Bitmap mergedImage = instapicCamera.getCurrentMergedImage();
        if (mergedImage == null) {
            throw new RuntimeException("getCurrentMergedImage is null");
        }
        return mergedImage;
    }

    private void finishDueToLackOfPermissions() {
        Log.d("AdianteApps", "Permissions denied by user");
        Toast.makeText(this, R.string.runtime_permissions_required_for_feature , Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onGetInstapicSkinsOk(int asyncToken, int appModuleId, List<InstapicSkin> instapicSkins, boolean thereAreMore) {
        if (asyncToken != storageManagerAsyncToken) return;
        if (appModuleId != this.appModuleId) return;

        if ((status == Status.RetrievingFirstPage) || (status == Status.RetrievingNewPage)) {

            // Only the first-page result replaces the skin list; a saved skin index above 0 is
            // then reapplied, and the counter shows it one-based, so index 2 of 5 skins displays
            // as 3 of 5.
            if (status == Status.RetrievingFirstPage) {
                instapicCamera.replaceSkinList(instapicSkins);
                if (currentInstapicSkin > 0) {
                    instapicCamera.setCurrentSkin(currentInstapicSkin);
                }
                viewPagerCounter.setCurrentViewPagerItem(currentInstapicSkin + 1, instapicSkins.size());
            }

            // Returning to Idle makes any later duplicate callback for the same token do nothing.
            status = Status.Idle;
        }
    }

    @Override
    public void onGetInstapicSkinsError(int asyncToken, int appModuleId) {
        if (asyncToken != storageManagerAsyncToken) return;
        if (appModuleId != this.appModuleId) return;

        // A failed read just ends the request; the skins already shown, if any, are kept.
        if ((status == Status.RetrievingFirstPage) || (status == Status.RetrievingNewPage)) {
            status = Status.Idle;
            Log.e("AdianteApps", "InstapicActivity: Error retrieving skins from local storage");
        }
    }

    @Override
    public void onUpdateDataStarted(int appModuleId) {
        if (appModuleId != this.appModuleId) return;

        actionBar.showSpinningWheel(null);
    }

    @Override
    public void onUpdateDataFinished(int appModuleId) {
        if (appModuleId != this.appModuleId) return;

        actionBar.hideSpinningWheel();

        // New data has been downloaded, so the skin list is read again from storage under a fresh
        // token.
        startRetrievingFirstPage();
    }

    @Override
    public void onUpdateDataError(int appModuleId) {
        if (appModuleId != this.appModuleId) return;

        actionBar.hideSpinningWheel();

        // The network error toast appears only when no data has ever been downloaded for this
        // module; otherwise the skins already stored are kept without a message.
        if ((instapicSkinsStorageManager != null) && !instapicSkinsStorageManager.hasDataDownloaded(appModuleId)) {
            Toast.makeText(this, R.string.generic_network_error, Toast.LENGTH_SHORT).show();
        }
    }


    // *** InstapicCamera callbacks ***

    @Override
    public void onInstapicCameraError(Throwable error) {
        // A camera connection failure stops the camera and closes the screen.
        isTakingPicture = false;
        Toast.makeText(this, R.string.mod_instapic_error_connecting_camera, Toast.LENGTH_SHORT).show();

        if (instapicCamera != null) {
            instapicCamera.stopInstapicCamera();
        }

        finish();
    }

    @Override
    public void onPictureTaken(Bitmap picture) {
        isTakingPicture = false;
        isShowingTakenPicture = true;
        // The new picture has not been written yet, so the next storePicture call will store it.
        pictureWasStored = false;
        instapicToolbar.setNewPictureShareMode();
    }

    @Override
    public void onTakePictureError(Throwable error) {
        isTakingPicture = false;
        Toast.makeText(this, R.string.mod_instapic_error_taking_picture, Toast.LENGTH_SHORT).show();
        prepareForNewPicture();
    }

    @Override
    public void onCurrentSkinChanged(int currentSkin, int skinCount) {
        // A new skin changes the merged image, so an earlier stored copy no longer matches and
        // must be written again.
        pictureWasStored = false;
        currentInstapicSkin = currentSkin;
        viewPagerCounter.setCurrentViewPagerItem(currentInstapicSkin + 1, skinCount);
    }

    // InstapicToolbar callbacks

    @Override
    public void onTakePictureButtonClicked() {
        // Ignored while a capture is still pending; the flag is cleared in onPictureTaken,
        // onTakePictureError or onInstapicCameraError.
        if (isTakingPicture) return;
        isTakingPicture = true;

        instapicCamera.takePicture();
    }

    @Override
    public void onNewPictureButtonClicked() {
        storePicture();
        showInstapicCamera();
    }

    /**
     * Sharing first stores the picture if needed; if storing failed the uri is null and nothing is
     * shared.
     */
    @Override
    public void onSharePictureButtonClicked() {
        storePicture();
        if (storedPictureUri == null) return;

        ActivityLauncherHelper.shareImage(this, storedPictureUri);
    }

    @Override
    public void onCameraSwapButtonClicked() {
        instapicCamera.swapCamera();
    }
}
