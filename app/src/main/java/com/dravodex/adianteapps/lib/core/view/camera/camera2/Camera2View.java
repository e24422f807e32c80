/*
 * Connects a Camera2Camera to a Camera2Preview and relays camera results to the listener held by
 * CameraBaseView. The constructor builds the preview first and then hands it to the camera. A
 * camera id is picked on the first start from defaultCameraFacing through the Camera2Helper
 * singleton, and it is kept across restarts. Callbacks from the camera are posted to the main
 * looper before they reach the listener. Picture bitmaps are mirrored for a front camera and can
 * be cropped to the desired aspect ratio.
 */
package com.dravodex.adianteapps.lib.core.view.camera.camera2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.dravodex.adianteapps.lib.core.helper.ImageHelper;
import com.dravodex.adianteapps.lib.core.view.camera.CameraBaseView;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2View extends CameraBaseView implements Camera2Camera.Camera2CameraListener {

	private Camera2Camera camera2Camera		= null;
	private Camera2Preview camera2Preview	= null;
	private String currentCameraId 			= null;
	private boolean preserveAspectRatio		= false;
	
	public Camera2View(Context _context, CameraLayoutBaseListener _listener, int _defaultCameraFacing, int _cameraDesiredWidth, int _cameraDesiredHeight) {
		
		super(_context, _listener, _defaultCameraFacing, _cameraDesiredWidth, _cameraDesiredHeight);
		
		buildUi();
		
		// buildUi must run first because camera2Preview is passed in here, and the context must be
		// an Activity for the cast to succeed. The integer casts truncate, so a desired 1000 by
		// 800 gives 1100 by 880 and 1500 by 1200.
		this.camera2Camera = new Camera2Camera(
				(Activity)getContext(), 
				this, 
				(int)(_cameraDesiredWidth * 1.1f), 
				(int)(_cameraDesiredHeight * 1.1f), 
				(int)(_cameraDesiredWidth * 1.5f), 
				(int)(_cameraDesiredHeight * 1.5f),
				this.camera2Preview
				);
	}
	
	private void buildUi() {
		
		this.camera2Preview = new Camera2Preview(getContext());
		
		RelativeLayout.LayoutParams previewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		previewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		this.camera2Preview.setLayoutParams(previewParams);
		// Fill mode makes the preview cover the whole view, cropping the overflow instead of
		// showing bands.
		this.camera2Preview.setScaleType(Camera2Preview.SCALE_TYPE_CENTER_FILL);
		
		addView(this.camera2Preview);
	}
	
	/**
	 * An id that is already set is kept, so the id chosen by swapCamera survives the restart that
	 * follows it. A null result from the helper throws, and startCamera catches it.
	 */
	private void autoSelectCameraId() {
		
		if(this.currentCameraId != null)
			return;
		
		// 0 means back facing camera
		if(this.defaultCameraFacing == 0)
			this.currentCameraId = Camera2Helper.getInstance().getFacingBackCameraId();
		else
			this.currentCameraId = Camera2Helper.getInstance().getFacingFrontCameraId();
		
		if(this.currentCameraId == null)
			throw new RuntimeException("Could not select a valid cameraId");
	}
	
	/**
	 * Posting always defers the runnable to a later main-loop turn, even when the caller is
	 * already on the main thread.
	 */
	private void runOnUiThread(Runnable _runnable) {
		
		new Handler(getContext().getMainLooper()).post(_runnable);
	}
	
	@Override
	public void startCamera() {

		// Failures here, including a missing camera id, reach the listener directly on the calling
		// thread rather than being thrown.
		try {

			autoSelectCameraId();
			
			this.camera2Camera.start(this.currentCameraId);
		} 
		catch(final Throwable _e) {
			
			this.listener.onCameraError(_e);
		} 
	}
	
	@Override
	public void stopCamera() {
		
		try {

			this.camera2Camera.stop();
		} 
		catch(final Throwable _e) {
			
			this.listener.onCameraError(_e);
		} 
	}

	@Override
	public void takePicture(boolean _preserveAspectRatio) {
		
		// Stored because the flag is needed later in onPictureTaken, which the camera calls back
		// once the capture has finished.
		this.preserveAspectRatio = _preserveAspectRatio;
		this.camera2Camera.takePicture();
	}
	
	@Override
	public void swapCamera() {

		// The id switches between stop and start, so the camera restarts on the opposite lens.
		stopCamera();
		this.currentCameraId = Camera2Helper.getInstance().getOppositeCameraId(this.currentCameraId);
		startCamera();
	}

	@Override
	public boolean canSwapCamera() {
		return Camera2Helper.getInstance().hasBackAndFrontCamera();
	}
	
	@Override
	public void onPictureTaken(Bitmap _bitmap) {
		
		Bitmap resultBitmap = _bitmap;
		
		if(Camera2Helper.getInstance().isFacingFrontCameraId(this.currentCameraId)) {
			
			final Bitmap flippedBitmap = ImageHelper.flipHorizontally(resultBitmap);
			
			// The old bitmap is recycled only when the helper returned a new one; recycling the
			// same instance would ruin the result being kept.
			if(flippedBitmap != resultBitmap) {
				
				resultBitmap.recycle();
				resultBitmap = flippedBitmap;
			}
		}
		
		if(this.preserveAspectRatio) {
			
			// Crops to the ratio of the desired width and height that were given to the
			// constructor.
			final Bitmap croppedBitmap = ImageHelper.bitmapCropToAspectRatio(resultBitmap, this.cameraDesiredWidth, this.cameraDesiredHeight);
			
			if(croppedBitmap != resultBitmap) {
				
				resultBitmap.recycle();
				resultBitmap = croppedBitmap;
			}
		}
		
		final Bitmap finalBitmap = resultBitmap;
		
		runOnUiThread(new Runnable() {
			public void run() {
				
				Camera2View.this.listener.onPictureTaken(finalBitmap);
			}
		});
	}

	@Override
	public void onCameraError(final Throwable _e) {
		
		runOnUiThread(new Runnable() {
			public void run() {
				
				Camera2View.this.listener.onCameraError(_e);
			}
		});
	}

	@Override
	public void onTakePictureError(final Throwable _e) {
		
		runOnUiThread(new Runnable() {
			public void run() {
				
				Camera2View.this.listener.onTakePictureError(_e);
			}
		});
	}
}
