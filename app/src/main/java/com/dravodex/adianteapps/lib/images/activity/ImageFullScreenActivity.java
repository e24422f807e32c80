/*
 * Shows a module's images full screen in a swipeable pager, with a share button in the action bar.
 * The start position arrives as the mandatory "image_gallery_start_position" intent extra and is
 * read in onPreCreateActivity. A value saved by onSaveInstanceState can replace it, and
 * onPostCreateActivity applies it to the pager that buildUi created. Sharing takes the bitmap
 * currently shown, stores it through ShareHelper to get a Uri, and hands that Uri to
 * ActivityLauncherHelper.
 */
package com.dravodex.adianteapps.lib.images.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.activity.AppModuleBaseActivity;
import com.dravodex.adianteapps.lib.core.helper.ActivityLauncherHelper;
import com.dravodex.adianteapps.lib.core.helper.ShareHelper;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.view.CustomButton;
import com.dravodex.adianteapps.lib.images.model.Image;
import com.dravodex.adianteapps.lib.images.storagemanager.ImagesStorageManager;
import com.dravodex.adianteapps.lib.images.view.ImageViewPagerView;

public class ImageFullScreenActivity extends AppModuleBaseActivity {

    private ImageViewPagerView imageViewPagerView;
    private int imageGalleryStartPosition = 0;

    /**
     * Starts an {@link ImageFullScreenActivity}
     *
     * @param activity                  the {@linkplain Activity}
     * @param appCode                   the {@linkplain App} code
     * @param appModuleId               the {@linkplain AppModule} id
     * @param imageGalleryStartPosition the position of the image shown first
     * @param extras                    the {@linkplain Bundle} with any extra parameters needed by the activity
     */
    public static void start(Activity activity, int appCode, int appModuleId, int imageGalleryStartPosition, Bundle extras) {
        // A null bundle, or the shared Bundle.EMPTY instance, is replaced with a fresh one, so the
        // position is never written into a bundle that other callers share.
        if (extras == null || Bundle.EMPTY.equals(extras)) {
            extras = new Bundle();
        }

        // loadInputParams requires this same key and onSaveInstanceState writes it, so all three
        // must change together.
        extras.putInt("image_gallery_start_position", imageGalleryStartPosition);

        AppModuleBaseActivity.start(activity, ImageFullScreenActivity.class, appCode, appModuleId, extras);
    }

    @Override
    protected void onPreCreateActivity(Bundle savedInstanceState) {
        super.onPreCreateActivity(savedInstanceState);

        loadInputParams();

        this.initiallyShowAds = false;
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        // this needs to be called before onPostCreateActivity is called.
        buildUi();
    }

    @Override
    protected void onPostCreateActivity(Bundle savedInstanceState) {
        super.onPostCreateActivity(savedInstanceState);

        // After recreation, the saved position wins over the launch extra. For example, if the
        // activity was launched at 3 and the user swiped to 7, the pager reopens at 7.
        if (savedInstanceState != null && savedInstanceState.containsKey("image_gallery_start_position")) {
            imageGalleryStartPosition = savedInstanceState.getInt("image_gallery_start_position");
        }

        imageViewPagerView.setShownImage(imageGalleryStartPosition);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The pager is null if state is saved before buildUi ran. If no image is shown, nothing is
        // written, and the next restore falls back to the intent extra.
        if (imageViewPagerView != null) {
            Image shownImage = imageViewPagerView.getShownImage();

            if (shownImage != null) {
                outState.putInt("image_gallery_start_position", shownImage.getPosition());
            }
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Loads the module parameters
     */
    private void loadInputParams() {
        Bundle extras = getIntent().getExtras();

        // The key check comes first, so without the key the activity refuses to start. The default
        // 0 only matters when the key is present.
        if (extras != null && extras.containsKey("image_gallery_start_position")) {
            imageGalleryStartPosition = extras.getInt("image_gallery_start_position", 0);
        } else {
            throw new RuntimeException("image_gallery_start_position is MANDATORY");
        }
    }

    /**
     * Builds the app module specific area.
     */
    private void buildUi() {
        // Share button on topbar
        CustomButton shareButton = new CustomButton(this);
        DynamicTheme.configureImageNavBarButton(
                shareButton,
                "navigation_bar.button1",
                0,
                Color.WHITE,
                "navigation_bar.background",
                Color.BLACK,
                "share"
        );

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        actionBar.addRightView(shareButton);

        // The pager's image count is read once from the storage manager, when the UI is built.
        imageViewPagerView = new ImageViewPagerView(
                this,
                appModuleId,
                ImagesStorageManager.getInstance().getImagesCount(appModuleId));

        imageViewPagerView.setBackgroundColor(Color.BLACK);

        appModuleBaseActivityMainContainer.addView(imageViewPagerView);
    }

    /**
     * Share an image.
     */
    private void share() {
        // A null bitmap means there is nothing to share, so an error toast is shown instead.
        Bitmap shownBitmap = imageViewPagerView.getShownBitmap();

        if (shownBitmap == null) {
            Toast.makeText(this, R.string.mod_images_image_error_sharing, Toast.LENGTH_SHORT).show();
        } else {
            // Returns null when the bitmap could not be stored, and that case gets its own
            // message, separate from the missing-bitmap case.
            Uri shareUri = ShareHelper.storeAndBuildShareUriForBitmap(this, shownBitmap);
            if (shareUri == null) {
                Toast.makeText(this, R.string.image_cannot_be_stored_or_shared, Toast.LENGTH_SHORT).show();
            } else {
                ActivityLauncherHelper.shareImage(this, shareUri);
            }
        }
    }
}
