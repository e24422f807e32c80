/*
 * Checks the Camera2 camera code in four tests. Camera2Helper finds the back and front cameras by
 * facing, and Camera2Camera.chooseSize picks a size within bounds or falls back. A Camera2Camera
 * that was never started can be stopped and reports an error when asked for a picture. A front
 * camera's picture is mirrored and cropped to the aspect asked for. Every callback lands in told
 * through Recorder. Native graphics mode gives the bitmaps real pixels for the final checks.
 */
package com.dravodex.adianteapps.lib.core.view.camera.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;

import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.lib.core.view.camera.CameraBaseView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Camera2CameraTest {

	private Host host;
	private Activity activity;
	/** What the camera told its listener, in order. */
	private final List<Object> told = new ArrayList<>();

	@Before
	public void setUp() {
		host = new Host();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * One object serves both listener interfaces, so the same recorder can go to Camera2Camera or
	 * to CameraBaseView.create. It stores a picture as its Bitmap and an error as a short string.
	 */
	private class Recorder implements Camera2Camera.Camera2CameraListener, CameraBaseView.CameraLayoutBaseListener {
		public void onPictureTaken(Bitmap bitmap) {
			told.add(bitmap);
		}

		public void onCameraError(Throwable e) {
			told.add("camera error");
		}

		public void onTakePictureError(Throwable e) {
			told.add("take error");
		}
	}

	@Test
	public void camerasAreChosenByTheWayTheyFace() {
		// With no cameras added yet, neither facing has an id.
		Camera2Helper helper = Camera2Helper.getInstance();
		assertNull(helper.getFacingFrontCameraId());
		assertNull(helper.getFacingBackCameraId());
		assertFalse(helper.hasBackAndFrontCamera());

		host.addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
		assertEquals("0", helper.getFacingBackCameraId());
		assertNull(helper.getFacingFrontCameraId());
		// With only a back camera there is no opposite, so switching is not possible.
		assertNull(helper.getOppositeCameraId("0"));
		assertFalse(helper.hasBackAndFrontCamera());

		host.addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
		assertEquals("1", helper.getFacingFrontCameraId());
		assertEquals("1", helper.getOppositeCameraId("0"));
		assertEquals("0", helper.getOppositeCameraId("1"));
		assertTrue(helper.hasBackAndFrontCamera());
		// Only the camera added as LENS_FACING_FRONT counts as front, and a null id counts as not
		// front.
		assertTrue(helper.isFacingFrontCameraId("1"));
		assertFalse(helper.isFacingFrontCameraId("0"));
		assertFalse(helper.isFacingFrontCameraId(null));
	}

	@Test
	public void theSizeIsTheLargestWithinTheBoundsOrTheNearest() {
		// The four ints read as lower width, lower height, upper width, upper height. The null
		// case below, which returns the first two, shows this order.
		Size[] sizes = {new Size(640, 480), new Size(960, 720), new Size(800, 800), new Size(1920, 1080)};
		// 960x720 and 800x800 both fit 704..960; 960x720 has the larger area (691200 > 640000).
		assertEquals(new Size(960, 720), Camera2Camera.chooseSize(sizes, 704, 704, 960, 960));
		// A lower bound of 750 excludes 960x720 (height 720), which leaves 800x800.
		assertEquals(new Size(800, 800), Camera2Camera.chooseSize(sizes, 750, 750, 960, 960));
		// No size falls within 1600..1700 by 1000..1100, and the expected fallback is 1920x1080.
		assertEquals(new Size(1920, 1080), Camera2Camera.chooseSize(sizes, 1600, 1000, 1700, 1100));
		// a camera that lists no size gets the lower bounds
		assertEquals(new Size(704, 704), Camera2Camera.chooseSize(null, 704, 704, 960, 960));
	}

	@Test
	public void stopIsSafeAndTakeEndsInAnErrorWhenNotStarted() {
		// These are the same bounds as the chooseSize cases above.
		Camera2Camera camera = new Camera2Camera(activity, new Recorder(), 704, 704, 960, 960, new Camera2Preview(activity));
		// Stopping twice before any start reports nothing.
		camera.stop();
		camera.stop();
		assertTrue(told.isEmpty());

		// Without a started session, takePicture reports the take error rather than a camera
		// error.
		camera.takePicture();
		assertEquals(List.of("take error"), told);
	}

	@Test
	public void theFrontCamerasPictureIsMirroredAndCroppedToTheDesiredAspect() {
		host.addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
		// The desired picture is 640x480, so the delivered picture should have a 4:3 aspect.
		CameraBaseView view = CameraBaseView.create(activity, new Recorder(), 1, 640, 480);
		activity.setContentView(view);
		view.startCamera();
		TextureView texture = ((Camera2Preview) view.getChildAt(0)).getTextureView();
		// Reporting a 320x240 surface as available makes the view start opening the front camera.
		texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
		// the device opens and the session is configured on the camera's thread
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof HandlerThread && thread.getName().equals("Camera2Camera") && thread.isAlive()) {
				shadowOf(((HandlerThread) thread).getLooper()).idle();
			}
		}
		view.takePicture(true);
		shadowOf(Looper.getMainLooper()).idle();
		// The emulated camera gives no image, so nothing has been delivered yet.
		assertTrue(told.isEmpty());

		// the picture Robolectric's camera does not give: black left, white right
		Bitmap picture = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
		// An 800x800 bitmap, white with its left half (x 0 to 400) black, is passed in as if the
		// camera took it.
		Canvas canvas = new Canvas(picture);
		canvas.drawColor(Color.WHITE);
		Paint black = new Paint();
		black.setColor(Color.BLACK);
		canvas.drawRect(0, 0, 400, 800, black);
		((Camera2View) view).onPictureTaken(picture);
		// Runs the main-looper work that processes the picture and calls the listener.
		shadowOf(Looper.getMainLooper()).idle();

		Bitmap delivered = (Bitmap) told.get(0);
		assertEquals(800, delivered.getWidth());
		// 800x800 is cropped to 4:3 keeping the width: 800 * 480 / 640 = 600 rows.
		assertEquals(600, delivered.getHeight());
		// Black was on the left, so white at x 10 and black at x 790 show the picture was mirrored
		// left to right.
		assertEquals(Color.WHITE, delivered.getPixel(10, 300));
		assertEquals(Color.BLACK, delivered.getPixel(790, 300));
		view.stopCamera();
	}
}
