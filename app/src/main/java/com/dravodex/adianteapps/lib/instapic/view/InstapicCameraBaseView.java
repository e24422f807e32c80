/*
 * Declares an abstract RelativeLayout that runs a camera, switches between the live preview and a
 * taken picture, and overlays a selectable list of skins. Subclasses supply the camera, display,
 * skin and image operations. Results and failures go back through the listener given to the
 * constructor, which is kept in a protected field so subclasses can call it directly.
 */
package com.dravodex.adianteapps.lib.instapic.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RelativeLayout;

import com.dravodex.adianteapps.lib.instapic.model.InstapicSkin;

import java.util.List;

public abstract class InstapicCameraBaseView extends RelativeLayout {
	
	// ----------------------------------------------------
	// ----- INSTAPIC CAMERA LAYOUT LISTENER
	// ----------------------------------------------------
	public interface InstapicCameraLayoutBaseListener {
		public void onInstapicCameraError(Throwable throwable);
		public void onTakePictureError(Throwable throwable);
		public void onPictureTaken(Bitmap bitmap);
		/**
		 * Reports the newly selected skin position together with the total number of skins, so a
		 * caller can show a position such as 2 of 5.
		 */
		public void onCurrentSkinChanged(int skinIndex, int skinCount);
	}

	// ----------------------------------------------------
	// ----- INSTAPIC CAMERA BASE CONSTRUCTOR
	// ----------------------------------------------------
	protected InstapicCameraLayoutBaseListener listener = null;
	
	/**
	 * Rejects a null listener with a RuntimeException, so subclasses can call listener without
	 * checking it for null.
	 */
	public InstapicCameraBaseView(Context context, InstapicCameraLayoutBaseListener listener) {
		super(context);
		if (listener == null) {
			throw new RuntimeException("InstapicCameraLayoutBaseListener must NOT be null");
		}
		this.listener = listener;
	}
	
	// ----------------------------------------------------
	// ----- CAMERA METHODS
	// ----------------------------------------------------
	abstract public void startInstapicCamera();
	abstract public void stopInstapicCamera();	
	abstract public void takePicture();	
	abstract public void swapCamera();	
	abstract public boolean canSwapCamera();
	
	// ----------------------------------------------------
	// ----- SHOW CAMERA / SHOW PICTURE METHODS
	// ----------------------------------------------------
	abstract public void showCamera();
	abstract public void showPicture();
	
	// ----------------------------------------------------
	// ----- SKIN DATA PUBLIC METHODS
	// ----------------------------------------------------
	abstract public void replaceSkinList(List<InstapicSkin> skinList);
	abstract public void setCurrentSkin(int skinIndex);	
	
	// ----------------------------------------------------
	// ----- IMAGE DATA PUBLIC METHODS
	// ----------------------------------------------------
	abstract public Bitmap getCurrentMergedImage();
	abstract public Bitmap getCurrentPicture();
}
