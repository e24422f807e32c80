/*
 * Exercises the images module end to end: each test launches the standalone main activity against
 * a TestBackend, opens the Gallery entry and checks the thumbnail grid, the full-screen pager,
 * pinch zoom, sharing into the media store, the storage permission and how downloads update the
 * images kept in ImageListExtendedStorage. The grid, pager and zoom helpers read whatever activity
 * Host reports on top, so they must be called after the screen they read is open. Stored positions
 * are sorted before comparison with oneTo, so storage order does not matter.
 */
package com.dravodex.adianteapps.lib.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.host.TestBackend;
import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.view.ImageZoomView;
import com.dravodex.adianteapps.lib.images.activity.ImageFullScreenActivity;
import com.dravodex.adianteapps.lib.images.activity.ImagesActivity;
import com.dravodex.adianteapps.lib.images.model.Image;
import com.dravodex.adianteapps.lib.images.storagemanager.storage.ImageListExtendedStorage;
import com.dravodex.adianteapps.lib.images.view.ImageViewPagerView;
import com.dravodex.adianteapps.mainapp.StandaloneMainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

	/**
	 * Id under which the gallery's images are stored and read back from ImageListExtendedStorage.
	 */
	private static final int GALLERY = 1000;

	private TestBackend backend;
	private Host host;

	@Before
	public void setUp() throws Exception {
		backend = new TestBackend().start();
		host = new Host();
		// Every test begins at the root menu, from which openGallery taps the entry.
		host.launch(StandaloneMainActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** Opens the IMAGES module from the root menu. */
	private void openGallery() {
		host.tap("Gallery");
	}

	private GridView grid() {
		// The cast yields null if the top activity has no view with this id.
		return (GridView) host.top().findViewById(R.id.base_grid_view_common_id);
	}

	private ImageViewPagerView pager() {
		// Searched from the decor view, since the pager is not looked up by id.
		return find(host.top().getWindow().getDecorView(), ImageViewPagerView.class);
	}

	/** The image of the page on screen. */
	private Image shownImage() {
		return pager().getShownImage();
	}

	private TextView shownTitle() {
		return (TextView) pager().getCurrentView().findViewById(R.id.image_viewpager_item_title);
	}

	private ImageZoomView shownZoomView() {
		return (ImageZoomView) pager().getCurrentView().findViewById(R.id.image_viewpager_item_imagezoomview);
	}

	/**
	 * Reads only the horizontal scale of the image matrix; tests compare it with the scale right
	 * after opening instead of with fixed values.
	 */
	private static float scale(ImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Depth-first search in child order; returns the first view of the type, or null when none
	 * exists, including the root view itself.
	 */
	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private List<Integer> storedPositions() {
		List<Integer> positions = new ArrayList<>();
		// Includes rows the backend never sent, such as one added directly by a test.
		for (Image image : ImageListExtendedStorage.getImages(GALLERY, 0, 1000).imageList) {
			positions.add(image.getPosition());
		}
		Collections.sort(positions);
		return positions;
	}

	/**
	 * Builds 1..n, empty for n below 1; oneTo(3) gives [1, 2, 3].
	 */
	private static List<Integer> oneTo(int n) {
		List<Integer> positions = new ArrayList<>();
		for (int i = 1; i <= n; i++) {
			positions.add(i);
		}
		return positions;
	}

	@Test
	public void gridShowsThumbnailsNewestFirstAndScrollingLoadsTheRest() throws Exception {
		openGallery();

		assertTrue(host.top() instanceof ImagesActivity);
		// Opening the grid must ask for write access to external storage.
		assertTrue(Arrays.asList(shadowOf(host.top()).getLastRequestedPermission().requestedPermissions)
				.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
		// Newest first: the first page holds 48 items in 4 columns, led by position 60.
		assertEquals(48, grid().getCount());
		assertEquals(4, grid().getNumColumns());
		assertEquals(60, ((Image) grid().getItemAtPosition(0)).getPosition());
		ImageView thumb = (ImageView) grid().getChildAt(0).findViewById(R.id.image_grid_item_image);
		// The grid cell shows the 150-pixel-wide thumbnail bitmap.
		assertEquals(150, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

		// Scrolling to the end loads the remaining 12, so index 59 holds position 1.
		host.scrollToEnd();
		assertEquals(60, grid().getCount());
		assertEquals(1, ((Image) grid().getItemAtPosition(59)).getPosition());

		// on its side
		host.back();
		// Leaving first means the grid is built again under the landscape qualifier, which must
		// give 6 columns.
		RuntimeEnvironment.setQualifiers("+land");
		openGallery();
		assertEquals(6, grid().getNumColumns());
	}

	@Test
	public void tapOpensThePagerAtThatImageWithItsTitleAndSwipingMovesOn() throws Exception {
		openGallery();
		// Grid index i holds position 60 - i, so index 3 opens position 57.
		host.tapItem(3);

		assertTrue(host.top() instanceof ImageFullScreenActivity);
		assertEquals(57, shownImage().getPosition());
		assertEquals("Photo 57", shownTitle().getText().toString());
		// the thumbnail first, then the full image
		assertEquals(800, pager().getShownBitmap().getWidth());

		// A leftward swipe moves to the next page, position 56, whose title view is gone.
		host.swipe(-0.6f, 0);
		assertEquals(56, shownImage().getPosition());
		assertEquals(View.GONE, shownTitle().getVisibility());
	}

	@Test
	public void pinchZoomsAndSwipingStaysOnThePageUntilZoomedOut() throws Exception {
		openGallery();
		host.tapItem(0);
		// Scale at which the image is fitted, used as the base for zoom checks.
		float fitted = scale(shownZoomView());

		host.pinch(3.5f);
		assertTrue(scale(shownZoomView()) > fitted * 1.2f);
		// While zoomed in, the swipe must not change page.
		host.swipe(-0.6f, 0);
		assertEquals(60, shownImage().getPosition());

		// Pinching out returns the scale to the fitted value, and swiping works again.
		host.pinch(0.3f);
		assertEquals(fitted, scale(shownZoomView()), 0.001f);
		host.swipe(-0.6f, 0);
		assertEquals(59, shownImage().getPosition());
	}

	@Test
	public void shareStoresTheShownImageInTheGalleryAndOffersItOrSaysThereIsNone() throws Exception {
		// Moving the image files away makes sharing fail with a toast and no media store insert.
		File files = new File(backend.data, "files/images");
		File away = new File(backend.data, "files/away");
		assertTrue(files.renameTo(away));
		openGallery();
		host.tapItem(0);
		host.tap("share");
		assertEquals(host.app().getString(R.string.mod_images_image_error_sharing), host.toast());
		assertTrue(shadowOf(host.app().getContentResolver()).getInsertStatements().isEmpty());

		// With the files back, the share is repeated from the grid.
		assertTrue(away.renameTo(files));
		host.back();
		host.tapItem(0);
		host.tap("share");
		// The first insert is this share's, since the failed attempt inserted nothing.
		ShadowContentResolver.InsertStatement insert = shadowOf(host.app().getContentResolver()).getInsertStatements().get(0);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
		assertEquals("image/jpeg", insert.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
		Intent chooser = host.outsideIntents.get(host.outsideIntents.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		Uri stored = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(stored.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
		// the host keeps what the app writes to the media store
		assertTrue(new File("target/media/" + stored.getLastPathSegment() + ".jpg").length() > 0);
	}

	@Test
	public void refusingOrInterruptingTheStoragePermissionRequestClosesTheGrid() throws Exception {
		// A refused request must close the grid and show the permission toast.
		host.grantPermissions = false;
		openGallery();

		assertFalse(host.top() instanceof ImagesActivity);
		assertEquals(host.app().getString(R.string.runtime_permissions_required_for_feature), host.toast());

		// an interrupted request answers with empty arrays
		host.grantPermissions = true;
		openGallery();
		ImagesActivity activity = (ImagesActivity) host.top();
		// Empty arrays stand for an interrupted request, which must close the grid like a refusal.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
		host.settle();
		assertFalse(host.top() instanceof ImagesActivity);
	}

	@Test
	public void withoutTheBackendAnEmptyGridSaysTheNetworkFailed() throws Exception {
		// With no backend and nothing stored, the grid stays empty and the network toast is shown.
		backend.stop();
		openGallery();

		assertEquals(0, grid().getCount());
		assertEquals(host.app().getString(R.string.generic_network_error), host.toast());
	}

	@Test
	public void incrementalMergesTheChangesAndFullReplacesAllKeepingPositionsOneToN() throws Exception {
		openGallery();
		host.back();
		assertEquals(oneTo(60), storedPositions());
		// Version 1 JSON is kept to restore it after the incremental change.
		String first = new String(Files.readAllBytes(new File(backend.data, "modules/images.json").toPath()), StandardCharsets.UTF_8);
		// a row the backend never sent: an INCREMENTAL download leaves it, a FULL one does not
		ImageListExtendedStorage.putImage(GALLERY, Image.parse(new JSONObject("{\"id\":\"mine\",\"thumb_url\":\"t\",\"url\":\"u\",\"position\":99}")));

		// Version 2 removes img5, retitles img10 and adds img61.
		backend.edit("modules/images.json", json -> json
				.replace("{\"id\": \"img5\", ", "{\"id\": \"img5\", \"removed_in\": 2, ")
				.replace("{\"id\": \"img10\", ", "{\"id\": \"img10\", \"title\": \"Sunset\", \"modified_in\": 2, ")
				.replace("\n  ]", ",\n    {\"id\": \"img61\", \"added_in\": 2, \"thumb_url\": \"t\", \"url\": \"u\"}\n  ]"));
		openGallery();
		host.back();
		List<Integer> positions = storedPositions();
		// The incremental download keeps row 99; removing img5 shifts img6 from 6 to 5 and img10
		// from 10 to 9, and img61 takes 60, so positions stay 1..60.
		assertTrue(positions.remove(Integer.valueOf(99)));
		assertEquals(oneTo(60), positions);
		assertEquals("img61", ImageListExtendedStorage.getImage(GALLERY, 60).getId());
		assertEquals("Sunset", ImageListExtendedStorage.getImage(GALLERY, 9).getTitle());
		assertEquals("img6", ImageListExtendedStorage.getImage(GALLERY, 5).getId());

		// back to version 1: older than the stored one, so all is downloaded again
		backend.write("modules/images.json", first);
		openGallery();
		assertEquals(oneTo(60), storedPositions());
		assertEquals("img5", ImageListExtendedStorage.getImage(GALLERY, 5).getId());
	}

	/**
	 * The timeout fails the test instead of hanging if the download keeps waiting for the third
	 * item the server counts but never sends.
	 */
	@Test(timeout = 120000)
	public void aFullDownloadTheServerAsksForReplacesAllAndAShortPageEndsIt() throws Exception {
		openGallery();
		host.back();
		// rebuilt at version 2; the server counts one image more than it sends
		backend.write("modules/images.json", "{\"numbered\": \"position\", \"full_since\": 2, \"every_page\": {\"total_items\": 3}, \"items\": ["
				+ "{\"id\": \"n1\", \"added_in\": 2, \"thumb_url\": \"t\", \"url\": \"u\"},"
				+ "{\"id\": \"n2\", \"added_in\": 2, \"thumb_url\": \"t\", \"url\": \"u\"}]}");

		openGallery();
		assertEquals(oneTo(2), storedPositions());
	}

	@Test
	public void pagesRunFromTheNewestToPositionOneAndKeepTheShownImageOnRecreate() throws Exception {
		openGallery();
		host.scrollToEnd();
		// Index 59 holds position 1, the oldest image.
		host.tapItem(59);
		assertEquals(59, pager().getCurrentItem());
		assertEquals(1, shownImage().getPosition());

		// A rightward swipe moves to the lower index 58, position 2.
		host.swipe(0.6f, 0);
		assertEquals(58, pager().getCurrentItem());
		assertEquals(2, shownImage().getPosition());

		// Recreating the activity must keep the page shown, position 2.
		host.stack.get(host.stack.size() - 1).recreate();
		host.settle();
		assertEquals(2, shownImage().getPosition());
	}

	@Test
	public void zoomStaysBetweenOneAndFourAndANewImageResetsItAndUnlocksSwiping() throws Exception {
		openGallery();
		host.tapItem(0);
		ImageZoomView zoomView = shownZoomView();
		float fitted = scale(zoomView);

		// Pinching out below the fitted scale stays at the fitted scale.
		host.pinch(0.3f);
		assertEquals(fitted, scale(zoomView), 0.001f);
		// Already 3.5 times 3.5 is 12.25, past the cap, so the five pinches must end at exactly 4
		// times the fitted scale.
		for (int i = 0; i < 5; i++) {
			host.pinch(3.5f);
		}
		assertEquals(4 * fitted, scale(zoomView), 0.001f);

		// Setting a bitmap resets zoom to the fitted scale and unlocks swiping, so the swipe
		// reaches position 59.
		zoomView.setImageBitmap(((BitmapDrawable) zoomView.getDrawable()).getBitmap());
		host.settle();
		assertEquals(fitted, scale(zoomView), 0.001f);
		host.swipe(-0.6f, 0);
		assertEquals(59, shownImage().getPosition());
	}
}
