/*
 * Tests the camera-and-skin module: tests register cameras with Host, open starts the backend,
 * launches the main activity and taps Instapic, then each test takes a picture through
 * Host.cameraPicture, checks it under the skin pager, stores it through the content resolver and
 * offers it in a share chooser. setUp does not start the backend; open does, so a test can change
 * cameras or the permission answer first. Native graphics mode makes pixel reads on the taken and
 * merged bitmaps return drawn colours. Button counts in the left and right toolbar containers tell
 * camera mode from share mode.
 */
package com.dravodex.adianteapps.lib.instapic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.host.TestBackend;
import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.instapic.view.InstapicCameraView;
import com.dravodex.adianteapps.lib.instapic.view.InstapicSkinViewPagerView;
import com.dravodex.adianteapps.mainapp.StandaloneMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstapicActivityTest {

	private TestBackend backend;
	private Host host;

	@Before
	public void setUp() throws Exception {
		backend = new TestBackend();
		host = new Host();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private void addFrontAndBackCameras() {
		// With one back and one front camera the swap button is offered.
		host.addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
		host.addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
	}

	/** Starts the app and opens INSTAPIC from the root menu. */
	private Activity open() throws Exception {
		// The backend starts here, after any camera or permission setup the test did.
		backend.start();
		host.launch(StandaloneMainActivity.class, new Intent(Intent.ACTION_MAIN));
		host.tap("Instapic");
		return host.top();
	}

	/**
	 * Depth-first search returning the first view of the type in child order, or null.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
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

	private <T extends View> T find(Class<T> type) {
		return find(host.top().getWindow().getDecorView(), type);
	}

	private LinearLayout toolbarButtons(int id) {
		return (LinearLayout) host.top().findViewById(id);
	}

	@Test
	public void previewShowsTheSkinsAndSwapSwitchesToTheBackCamera() throws Exception {
		addFrontAndBackCameras();
		Activity activity = open();

		assertTrue(activity instanceof InstapicActivity);
		// Both camera and external storage write access must be requested.
		assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
				.containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
		// The counter shows the current skin out of the three served.
		assertTrue(host.texts().contains("1 / 3"));
		assertEquals(3, find(InstapicSkinViewPagerView.class).getAdapter().getCount());
		assertNull(host.toast());
		// a swipe to the next skin
		find(InstapicSkinViewPagerView.class).setCurrentItem(1);
		// Lets the page change settle before the counter is read.
		host.settle();
		assertTrue(host.texts().contains("2 / 3"));

		// the swap button shows with a back and a front camera
		host.tap("camera_swap");
		host.tap("take_picture");
		host.cameraPicture();

		// a back camera's picture is not mirrored
		assertEquals(Color.BLACK, find(InstapicCameraView.class).getCurrentPicture().getPixel(10, 300));
		assertNull(host.toast());
	}

	@Test
	public void takeShowsThePictureUnderTheSkinAndSwitchesToShare() throws Exception {
		addFrontAndBackCameras();
		open();

		host.tap("take_picture");
		// the still capture is asked for: no error, and the picture is awaited
		assertNull(host.toast());
		// Until the picture arrives, the left toolbar stays empty.
		assertEquals(0, toolbarButtons(R.id.generic_toolbar_left_buttons).getChildCount());

		host.cameraPicture();
		InstapicCameraView cameraView = find(InstapicCameraView.class);
		Bitmap shown = cameraView.getCurrentPicture();
		// The taken picture is square, 600 by 600 pixels.
		assertEquals(600, shown.getWidth());
		assertEquals(600, shown.getHeight());
		assertEquals(View.VISIBLE, find(InstapicSkinViewPagerView.class).getVisibility());
		// share mode: new picture on the left, share in the centre, no swap
		assertEquals(1, toolbarButtons(R.id.generic_toolbar_left_buttons).getChildCount());
		assertEquals(0, toolbarButtons(R.id.generic_toolbar_right_buttons).getChildCount());
	}

	@Test
	public void shareStoresThePictureMergedWithTheSkinAndOffersIt() throws Exception {
		addFrontAndBackCameras();
		Activity activity = open();
		host.tap("take_picture");
		host.cameraPicture();

		// Taken before sharing so the insert count covers only this share and the later back
		// press.
		ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
		host.tap("share_big");

		assertEquals(1, resolver.getInsertStatements().size());
		// The first stored image is written as 1.jpg, matching Host.mediaStoreImage(1) below.
		byte[] jpeg = Files.readAllBytes(Paths.get("target/media/1.jpg"));
		Bitmap merged = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(merged.getWidth(), merged.getHeight());
		// the skin's frame over the picture's edge, the picture through the skin's open middle
		int edge = merged.getPixel(merged.getWidth() - 5, merged.getHeight() / 2);
		// Near the right edge the skin's frame must be strongly red with little green.
		assertTrue(Color.red(edge) > 180 && Color.green(edge) < 100);
		// At one third of the width the expected colour is strongly red, at two thirds almost no
		// red.
		assertTrue(Color.red(merged.getPixel(merged.getWidth() / 3, merged.getHeight() / 2)) > 200);
		assertTrue(Color.red(merged.getPixel(merged.getWidth() * 2 / 3, merged.getHeight() / 2)) < 50);

		Intent chooser = host.outsideIntents.get(host.outsideIntents.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Host.mediaStoreImage(1), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// back stores nothing twice and returns to the camera
		host.back();
		// Back after sharing must not insert the picture a second time, and the camera view drops
		// the picture.
		assertEquals(1, resolver.getInsertStatements().size());
		assertTrue(host.top() instanceof InstapicActivity);
		assertNull(find(InstapicCameraView.class).getCurrentPicture());
	}

	@Test
	public void aNewPictureAndPauseStoreAnUnsharedPictureAndAFailureToasts() throws Exception {
		addFrontAndBackCameras();
		Activity activity = open();
		ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
		host.tap("take_picture");
		host.cameraPicture();
		host.tap("new_picture");
		// Starting a new picture stores the unshared one.
		assertEquals(1, resolver.getInsertStatements().size());
		assertEquals(1, toolbarButtons(R.id.generic_toolbar_right_buttons).getChildCount());

		host.tap("take_picture");
		host.cameraPicture();
		// The output stream for image 2 fails on close, so the store on pause fails.
		resolver.registerOutputStream(Host.mediaStoreImage(2), new ByteArrayOutputStream() {
			@Override
			public void close() throws IOException {
				throw new IOException("disk full");
			}
		});
		host.stack.get(host.stack.size() - 1).pause();
		// The insert is still recorded although writing failed, and the failure shows a toast.
		assertEquals(2, resolver.getInsertStatements().size());
		assertEquals(host.app().getString(R.string.image_cannot_be_stored_or_shared), host.toast());
	}

	/**
	 * The timeout fails the test instead of hanging if the download keeps waiting for the third
	 * skin the server counts but never sends.
	 */
	@Test(timeout = 120000)
	public void aFullDownloadTheServerAsksForReplacesAllAndAShortPageEndsIt() throws Exception {
		addFrontAndBackCameras();
		open();
		host.back();
		// rebuilt at version 2; the server counts one skin more than it sends
		backend.write("modules/instapic.json", "{\"full_since\": 2, \"every_page\": {\"total_items\": 3}, \"items\": ["
				+ "{\"id\": \"n1\", \"position\": 1, \"url\": \"{base}/files/instapic/skin1.png\", \"thumb_url\": \"{base}/files/instapic/skin1.png\", \"added_in\": 2},"
				+ "{\"id\": \"n2\", \"position\": 2, \"url\": \"{base}/files/instapic/skin2.png\", \"thumb_url\": \"{base}/files/instapic/skin2.png\", \"added_in\": 2}]}");

		// Opened again from the root menu, where only the two sent skins must appear.
		host.tap("Instapic");
		assertEquals(2, find(InstapicSkinViewPagerView.class).getAdapter().getCount());
	}

	@Test
	public void withNoCameraTheErrorShowsAndTheScreenCloses() throws Exception {
		// No cameras were added, so the camera error toast shows and the screen closes.
		open();

		assertEquals(host.app().getString(R.string.mod_instapic_error_connecting_camera), host.toast());
		assertFalse(host.top() instanceof InstapicActivity);
	}

	@Test
	public void refusedPermissionsCloseTheScreen() throws Exception {
		addFrontAndBackCameras();
		// The refused request closes the screen with the permission toast.
		host.grantPermissions = false;
		open();

		assertEquals(host.app().getString(R.string.runtime_permissions_required_for_feature), host.toast());
		assertFalse(host.top() instanceof InstapicActivity);
	}
}
