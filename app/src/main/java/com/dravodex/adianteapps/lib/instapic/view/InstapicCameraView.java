/*
 * Implements the camera view by stacking three children in one RelativeLayout: a CameraBaseView
 * preview, an ImageView for the captured picture, and a skin pager that replaceSkinList adds on
 * top. Camera callbacks come in through CameraBaseView.CameraLayoutBaseListener, and skin changes
 * come in through the pager listener; both are forwarded to the outer listener. A taken picture is
 * held in pictureBitmap until showCamera or the next picture recycles it. getCurrentMergedImage
 * scales that picture to the current skin's size and draws the skin over it. replaceSkinList must
 * run before setCurrentSkin or getCurrentMergedImage, because both use the pager without a null
 * check.
 */
package com.dravodex.adianteapps.lib.instapic.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.view.camera.CameraBaseView;
import com.dravodex.adianteapps.lib.instapic.model.InstapicSkin;

import java.util.List;

public class InstapicCameraView extends InstapicCameraBaseView 
	implements 	CameraBaseView.CameraLayoutBaseListener,
				InstapicSkinViewPagerView.InstapicSkinViewPagerLayoutListener {

	// ----------------------------------------------------
	// ----- CONSTS
	// ----------------------------------------------------
	private static final int PICTURE_WIDTH = 640;
	private static final int PICTURE_HEIGHT = 640;
		
	// ----------------------------------------------------
	// ----- UI MEMBERS
	// ----------------------------------------------------
	// camera	
	private CameraBaseView camera = null;
	// picture preview
	private ImageView pictureView = null;
	private Bitmap pictureBitmap = null;	
	// skins viewpager
	private InstapicSkinViewPagerView skinViewPager = null;
	
	// ----------------------------------------------------
	// ----- MISCELLANEOUS INFO
	// ----------------------------------------------------
	private int defaultCameraFacing = -1;
	
	// ----------------------------------------------------
	// ----- INSTAPIC CAMERA VIEW CONSTRUCTOR
	// ----------------------------------------------------
	public InstapicCameraView(Context context, 
							  InstapicCameraBaseView.InstapicCameraLayoutBaseListener listener,
							  int defaultCameraFacing) {
		super(context, listener);
		// set outer view group layout params
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
												   ViewGroup.LayoutParams.MATCH_PARENT));
		
		// save default camera facing
		this.defaultCameraFacing = defaultCameraFacing;
		
		// finally build UI
		buildUi();
	}

	// ----------------------------------------------------
	// ----- BUILD USER INTERFACE
	// ----------------------------------------------------	
	private void buildUi() {  
		// outer view container background
		this.setBackgroundColor(Color.BLACK);

		// camera
		this.camera = CameraBaseView.create(getContext(), this, this.defaultCameraFacing, PICTURE_WIDTH, PICTURE_HEIGHT);
		// Children are drawn in the order they are added, so the picture view added next covers
		// the preview, and the skin pager added later by replaceSkinList covers both.
		this.addView(this.camera);
		
		// picture image view
		this.pictureView = new ImageView(getContext());
		this.pictureView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
					  		   									    ViewGroup.LayoutParams.MATCH_PARENT));
		this.pictureView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		this.addView(this.pictureView);
	}

	// ----------------------------------------------------
	// ----- UTILITY METHODS
	// ----------------------------------------------------	
	private Bitmap mergePictureWithSkin(Bitmap _pictureBitmap, Bitmap _skinBitmap) {
		// With no picture there is nothing to merge, so null is returned before any allocation.
		if (_pictureBitmap == null) {
			return null;
		}
		
		Bitmap resultBitmap = null;
		try {
			// The result has the picture's size and pixel config, so any part of a larger skin
			// beyond those bounds is cut off.
			resultBitmap = Bitmap.createBitmap(_pictureBitmap.getWidth(), _pictureBitmap.getHeight(), _pictureBitmap.getConfig());
			resultBitmap.setDensity(Configuration.getScreenDpi());
			Canvas canvas = new Canvas(resultBitmap);
			
			Matrix m = new Matrix();
            // An identity matrix draws the picture unscaled at the origin, copying it into the new
            // bitmap.
            canvas.drawBitmap(_pictureBitmap, m, null);
                        
            // A null skin yields a plain copy of the picture.
            if (_skinBitmap != null) {
            	canvas.drawBitmap(_skinBitmap, 0, 0, null);
            }            
		}
		catch (Throwable throwable) {
			// Any Throwable, including an allocation failure, is logged and turned into a null
			// result.
			Log.e("AdianteApps", "Error on mergePictureWithSkin", throwable);
			return null;
		}
		
		return resultBitmap; 
	}
	
	// ----------------------------------------------------
	// ----- INSTAPIC VIEW METHODS IMPLEMENTATION
	// ----------------------------------------------------
	@Override
	public void startInstapicCamera() {
		this.camera.startCamera();
	}

	@Override
	public void stopInstapicCamera() {
		this.camera.stopCamera();
	}

	@Override
	public void takePicture() {
		this.camera.takePicture(true);		
	}

	@Override
	public void swapCamera() {
		this.camera.swapCamera();		
	}

	@Override
	public boolean canSwapCamera() {
		return this.camera.canSwapCamera();
	}

	@Override
	public void showCamera() {
		// The image view is cleared before recycle so it never draws a recycled bitmap; afterwards
		// getCurrentPicture returns null.
		if (this.pictureBitmap != null) {
			this.pictureView.setImageBitmap(null);
			this.pictureBitmap.recycle();
			this.pictureBitmap = null;
		}
		
		this.camera.setVisibility(View.VISIBLE);
		this.pictureView.setVisibility(View.GONE);
	    
		// The preview is restarted every time the camera view is shown again.
		startInstapicCamera();
	}

	@Override
	public void showPicture() {
		// Only the visibility is swapped here; the camera is not stopped.
		this.pictureView.setVisibility(View.VISIBLE);
		this.camera.setVisibility(View.GONE);	
	}

	@Override
	public void replaceSkinList(List<InstapicSkin> skinList) {
		// remove old view
		if (skinViewPager != null) {
			// The old pager is removed first so only one pager stays in the layout; the new one is
			// added last and sits above the camera and picture views.
			this.removeView(skinViewPager);
			skinViewPager = null;
		}
		
		// add new one
		skinViewPager = new InstapicSkinViewPagerView(getContext(), this, skinList);
		this.addView(skinViewPager);
	}
	
	@Override
	public void setCurrentSkin(int skinIndex) {
		// skinViewPager is null until replaceSkinList has run.
		skinViewPager.setCurrentSkin(skinIndex);
	}

	@Override
	public Bitmap getCurrentMergedImage() {
		// With no taken picture there is nothing to merge.
		if (pictureBitmap == null) {
			return null;
		}
		
		// get current skin
		Bitmap currentSkinBitmap = skinViewPager.getCurrentSkin();
		
		// calculate picture width and height
		int width = PICTURE_WIDTH;
		int height = PICTURE_HEIGHT;
		// Low and medium density screens use a smaller 320x320 default.
		if ((Configuration.isDensityLow() == true) || (Configuration.isDensityMedium() == true)) {
			width = 320;
			height = 320;
		}
		// A loaded skin overrides both defaults, e.g. a 500x700 skin scales a 640x640 picture to
		// 500x700, changing its aspect ratio.
		if (currentSkinBitmap != null) {
			width = currentSkinBitmap.getWidth();
			height = currentSkinBitmap.getHeight();
		}				

		try {
			// scale picture to required width and height (if needed)
			Bitmap scaledPictureBitmap = pictureBitmap;
			if ((scaledPictureBitmap.getWidth() != width) || (scaledPictureBitmap.getHeight() != height)) {
				// Scaling produces a new bitmap, so pictureBitmap itself stays unchanged; in
				// either branch mergePictureWithSkin draws into a new bitmap for the caller.
				scaledPictureBitmap = Bitmap.createScaledBitmap(scaledPictureBitmap, width, height, true);
				scaledPictureBitmap.setDensity(Configuration.getScreenDpi());
			}
			if (scaledPictureBitmap == null) {
				Log.e("AdianteApps", "Error scaling pictureBitmap");
				return null;
			}
			
			// merge scaled picture with skin
			return mergePictureWithSkin(scaledPictureBitmap, currentSkinBitmap);
		}
		catch(Throwable throwable) {
			Log.e("AdianteApps", "Error scaling/generating merged image", throwable);
			return null;
		}
	}

	@Override
	public Bitmap getCurrentPicture() {
		// Returns the held bitmap itself, which is recycled by showCamera or by the next
		// onPictureTaken.
		return pictureBitmap;
	}

	// ----------------------------------------------------
	// ----- INSTAPIC CAMERA LAYOUT LISTENER IMPLEMENTATION
	// ----------------------------------------------------
	@Override
	public void onCameraError(Throwable throwable) {
		listener.onInstapicCameraError(throwable);
	}

	@Override
	public void onTakePictureError(Throwable throwable) {
		listener.onTakePictureError(throwable);
	}
	
	@Override
	public void onPictureTaken(Bitmap bitmap) {
		// if a previous picture bitmap exists, destroy it
		if (pictureBitmap != null) {
			this.pictureView.setImageBitmap(null);
			this.pictureBitmap.recycle();
			this.pictureBitmap = null;
		}		
		
		// save picture bitmap and set it as image view bitmap
		pictureBitmap = bitmap;
		this.pictureView.setImageBitmap(bitmap);
		
		// send event to outer view
		listener.onPictureTaken(bitmap);
		
		// show picture
		showPicture();		
	}

	@Override
	public void onCurrentSkinChanged(int currentSkinIndex, int skinCount) {
		// send event to outer view
		listener.onCurrentSkinChanged(currentSkinIndex, skinCount);
	}
}
