package com.dravodex.adianteapps.lib.core.view.camera.camera2;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Log;

import com.dravodex.adianteapps.lib.core.helper.Configuration;

/**
 * Finds the device's cameras by the way they face. Camera access errors are logged and answered
 * as if there were no such camera.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Helper {

	private static Camera2Helper instance	= null;
	
	private CameraManager cameraManager		= null;
	
	/**
	 * Lazily creates one shared instance; synchronized so concurrent first calls cannot create
	 * two. Configuration must already hold a context, since the constructor reads it.
	 */
	public static synchronized Camera2Helper getInstance() {
		
		if(instance == null)
			instance = new Camera2Helper();
		
		return instance;
	}
	
	private Camera2Helper() {
		
		this.cameraManager = (CameraManager)Configuration.getContext().getSystemService(Context.CAMERA_SERVICE);
	}
	
	/**
	 * The first camera facing back, or null when there is none.
	 */
	public String getFacingBackCameraId() {
		return getCameraIdFacing(CameraCharacteristics.LENS_FACING_BACK);
	}
	
	/**
	 * The first camera facing front, or null when there is none.
	 */
	public String getFacingFrontCameraId() {
		return getCameraIdFacing(CameraCharacteristics.LENS_FACING_FRONT);
	}
	
	/**
	 * A back camera for a front one, and a front camera for any other id, null included.
	 */
	public String getOppositeCameraId(String _cameraId) {
		
		// An id that cannot be read counts as not front, so its opposite is the front camera.
		if(isFacingFrontCameraId(_cameraId))
			return getFacingBackCameraId();
		
		return getFacingFrontCameraId();
	}
	
	public boolean hasBackAndFrontCamera() {
		// Each check lists the cameras again, so this reads every camera up to twice.
		return getFacingBackCameraId() != null && getFacingFrontCameraId() != null;
	}
	
	public boolean isFacingFrontCameraId(String _cameraId) {
		
		if(_cameraId == null)
			return false;
		
		try {
			
			return getLensFacing(_cameraId) == CameraCharacteristics.LENS_FACING_FRONT;
		} 
		catch(CameraAccessException _e) {
			
			Log.e("AdianteApps", "Camera2Helper: cannot read camera " + _cameraId, _e);
			return false;
		}
	}
	
	private String getCameraIdFacing(int _lensFacing) {
		
		try {
			
			// Cameras are checked in the order the system lists them, and the first match wins. A
			// camera whose details cannot be read stops the whole search with null.
			for(String cameraId : this.cameraManager.getCameraIdList()) {
				
				if(getLensFacing(cameraId) == _lensFacing)
					return cameraId;
			}
		} 
		catch(CameraAccessException _e) {
			
			Log.e("AdianteApps", "Camera2Helper: cannot list the cameras", _e);
		}
		
		return null;
	}
	
	/**
	 * -1 when the camera does not say which way it faces.
	 */
	private int getLensFacing(String _cameraId) throws CameraAccessException {
		
		final Integer lensFacing = this.cameraManager.getCameraCharacteristics(_cameraId).get(CameraCharacteristics.LENS_FACING);
		
		// -1 is never one of the LENS_FACING values, so a camera that reports no facing never
		// matches a search.
		return lensFacing == null ? -1 : lensFacing;
	}
}
