package com.dravodex.adianteapps.lib.core.view.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RelativeLayout;

import com.dravodex.adianteapps.lib.core.view.camera.camera2.Camera2View;

/**
 * Base for a camera view with a live preview that takes pictures; events go to a listener that is
 * required.
 */
public abstract class CameraBaseView extends RelativeLayout {

	// ----------------------------------------------------
	// ----- CAMERA LAYOUT LISTENER
	// ----------------------------------------------------
	public interface CameraLayoutBaseListener {
		public void onCameraError(Throwable throwable);
		public void onTakePictureError(Throwable throwable);
		public void onPictureTaken(Bitmap bitmap);
	}

	// ----------------------------------------------------
	// ----- CAMERA BASE CONSTRUCTOR
	// ----------------------------------------------------
	protected CameraLayoutBaseListener listener = null;
	// 0 means the back facing camera, any other value the front facing one
	protected int defaultCameraFacing = 0;
	/**
	 * This class only stores the desired size and never reads it.
	 */
	protected int cameraDesiredWidth = 0;
	protected int cameraDesiredHeight = 0;

	/**
	 * Stores the facing and desired size as given; none of them is checked here.
	 */
	protected CameraBaseView(Context context, CameraLayoutBaseListener listener, int defaultCameraFacing, int cameraDesiredWidth, int cameraDesiredHeight) {
		super(context);
		// Fails at construction so that no later callback has to check the listener for null.
		if (listener == null) {
			throw new RuntimeException("CameraLayoutBaseListener must NOT be null");
		}
		this.listener = listener;
		this.defaultCameraFacing = defaultCameraFacing;
		this.cameraDesiredWidth = cameraDesiredWidth;
		this.cameraDesiredHeight = cameraDesiredHeight;
	}

	/**
	 * The context must be an Activity; camera2 is the only implementation.
	 */
	public static CameraBaseView create(Context context, CameraLayoutBaseListener listener, int defaultCameraFacing, int cameraDesiredWidth, int cameraDesiredHeight) {
		// Every call builds a new Camera2View. A null listener throws from the base constructor,
		// which is the only one a subclass can call.
		return new Camera2View(context, listener, defaultCameraFacing, cameraDesiredWidth, cameraDesiredHeight);
	}

	// ----------------------------------------------------
	// ----- CAMERA METHODS
	// ----------------------------------------------------
	abstract public void startCamera();
	abstract public void stopCamera();
	abstract public void takePicture(boolean preserveAspectRatio);
	abstract public void swapCamera();
	abstract public boolean canSwapCamera();
}
