package com.dravodex.adianteapps.lib.core.view.camera.camera2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * One camera2 device: a repeating preview into the Camera2Preview's texture and JPEG pictures
 * through an ImageReader, on a background thread of its own. Listener calls come from any thread.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Camera {

	public interface Camera2CameraListener {
		public void onPictureTaken(Bitmap _bitmap);
		public void onCameraError(Throwable _e);
		public void onTakePictureError(Throwable _e);
	}
	
	private final Activity activity;
	private final Camera2CameraListener listener;
	private final int minWidth;
	private final int minHeight;
	private final int maxWidth;
	private final int maxHeight;
	private final Camera2Preview preview;
	
	// Kept while the preview's TextureView has its surface, whether started or not.
	private SurfaceTexture surfaceTexture			= null;
	
	// The started camera; all null while stopped.
	private HandlerThread cameraThread				= null;
	private Handler cameraHandler					= null;
	private CameraDevice cameraDevice				= null;
	private Surface previewSurface					= null;
	private CameraCaptureSession captureSession		= null;
	private ImageReader imageReader					= null;
	private Size previewSize						= null;
	private int pictureRotation						= 0;
	private boolean isTakingPicture					= false;
	
	/**
	 * Opens nothing: the min and max sizes bound the picture size that start chooses.
	 */
	public Camera2Camera(Activity _activity, Camera2CameraListener _listener, int _minWidth, int _minHeight, int _maxWidth, int _maxHeight, Camera2Preview _preview) {
		
		this.activity	= _activity;
		this.listener	= _listener;
		this.minWidth	= _minWidth;
		this.minHeight	= _minHeight;
		this.maxWidth	= _maxWidth;
		this.maxHeight	= _maxHeight;
		this.preview	= _preview;
		
		this.preview.getTextureView().setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			
			public void onSurfaceTextureAvailable(SurfaceTexture _surface, int _width, int _height) {
				
				// Texture callbacks run on the UI thread while start and stop may run elsewhere,
				// hence the lock.
				synchronized(Camera2Camera.this) {
					
					Camera2Camera.this.surfaceTexture = _surface;
					startPreview();
				}
			}
			
			public boolean onSurfaceTextureDestroyed(SurfaceTexture _surface) {
				
				synchronized(Camera2Camera.this) {
					
					// Only forgets the texture; an open preview is left for stop to close.
					// Returning true lets the TextureView release the SurfaceTexture.
					Camera2Camera.this.surfaceTexture = null;
				}
				return true;
			}
			
			public void onSurfaceTextureSizeChanged(SurfaceTexture _surface, int _width, int _height) {
			}
			
			public void onSurfaceTextureUpdated(SurfaceTexture _surface) {
			}
		});
	}
	
	/**
	 * Restarts when already started. The device opens on the camera thread, and the preview runs
	 * once both the device and the preview's texture are there.
	 */
	public synchronized void start(String _cameraId) throws CameraAccessException {
		
		// Stopping first closes the earlier device, reader and thread before new ones replace the
		// fields.
		stop();
		
		final CameraManager cameraManager				= (CameraManager)this.activity.getSystemService(Context.CAMERA_SERVICE);
		final CameraCharacteristics characteristics		= cameraManager.getCameraCharacteristics(_cameraId);
		final StreamConfigurationMap configurationMap	= characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		
		this.pictureRotation = getPictureRotation(characteristics);
		
		// Sizes are listed in the sensor's orientation and the bounds are upright, so a sensor
		// turned a quarter compares them swapped.
		final boolean sideways	= this.pictureRotation % 180 != 0;
		final int minW			= sideways ? this.minHeight : this.minWidth;
		final int minH			= sideways ? this.minWidth : this.minHeight;
		final int maxW			= sideways ? this.maxHeight : this.maxWidth;
		final int maxH			= sideways ? this.maxWidth : this.maxHeight;
		
		final Size pictureSize	= chooseSize(configurationMap == null ? null : configurationMap.getOutputSizes(ImageFormat.JPEG), minW, minH, maxW, maxH);
		this.previewSize		= chooseSize(configurationMap == null ? null : configurationMap.getOutputSizes(SurfaceTexture.class), minW, minH, maxW, maxH);
		
		// The view gets the upright preview size: at rotation 90, a 1920x1080 preview becomes
		// 1080x1920.
		final int previewWidth	= sideways ? this.previewSize.getHeight() : this.previewSize.getWidth();
		final int previewHeight	= sideways ? this.previewSize.getWidth() : this.previewSize.getHeight();
		
		// The preview is a view, so its size is set on the UI thread.
		this.activity.runOnUiThread(new Runnable() {
			public void run() {
				
				Camera2Camera.this.preview.setPreviewSize(previewWidth, previewHeight);
			}
		});
		
		this.cameraThread = new HandlerThread("Camera2Camera");
		this.cameraThread.start();
		this.cameraHandler = new Handler(this.cameraThread.getLooper());
		
		// A buffer of one image: there is only one picture in flight at a time.
		this.imageReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 1);
		this.imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
			public void onImageAvailable(ImageReader _reader) {
				
				onPictureAvailable(_reader);
			}
		}, this.cameraHandler);
		
		// Each start has its own thread, which tells a device opened for an earlier start.
		final HandlerThread startThread = this.cameraThread;
		
		cameraManager.openCamera(_cameraId, new CameraDevice.StateCallback() {
			
			@Override
			public void onOpened(CameraDevice _camera) {
				
				synchronized(Camera2Camera.this) {
					
					// A device opened for a start that a stop or a newer start has superseded is
					// closed and never used.
					if(Camera2Camera.this.cameraThread != startThread) {
						
						_camera.close();
						return;
					}
					
					Camera2Camera.this.cameraDevice = _camera;
					startPreview();
				}
			}
			
			@Override
			public void onDisconnected(CameraDevice _camera) {
				
				// A disconnect takes the error path with code -1, so the listener sees it as
				// onCameraError.
				onError(_camera, -1);
			}
			
			@Override
			public void onError(CameraDevice _camera, int _error) {
				
				// Closed before the lock and the check, so a superseded device is closed as well;
				// the listener hears only about the current one.
				_camera.close();
				
				synchronized(Camera2Camera.this) {
					
					if(Camera2Camera.this.cameraThread != startThread)
						return;
				}
				
				Camera2Camera.this.listener.onCameraError(new RuntimeException("Camera " + _camera.getId() + " failed, error " + _error));
			}
		}, this.cameraHandler);
	}
	
	/**
	 * Closes whatever is open; safe when not started, and never throws. A picture still being
	 * taken is dropped.
	 */
	public synchronized void stop() {
		
		// Cleared first, so endPicture drops a capture result that arrives after this stop.
		this.isTakingPicture = false;
		
		closeQuietly(this.captureSession);
		closeQuietly(this.cameraDevice);
		closeQuietly(this.imageReader);
		
		try {
			
			if(this.previewSurface != null)
				this.previewSurface.release();
			
			// quitSafely lets messages already due on the camera thread run before it ends.
			if(this.cameraThread != null)
				this.cameraThread.quitSafely();
		} 
		catch(Throwable _e) {
			
			Log.e("AdianteApps", "Camera2Camera: error stopping", _e);
		}
		
		this.captureSession	= null;
		this.cameraDevice	= null;
		this.imageReader	= null;
		this.previewSurface	= null;
		this.cameraThread	= null;
		this.cameraHandler	= null;
	}
	
	/**
	 * Ends in exactly one listener call, onPictureTaken with an upright picture or
	 * onTakePictureError, also when the camera is not started.
	 */
	public synchronized void takePicture() {
		
		try {
			
			// The session is also null between start and onConfigured, so an early takePicture
			// reports an error.
			if(this.captureSession == null)
				throw new IllegalStateException("The camera is not started");
			
			final CaptureRequest.Builder request = this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			request.addTarget(this.imageReader.getSurface());
			
			// Set before the capture is queued; callbacks check it under this same lock, so they
			// cannot see it unset.
			this.isTakingPicture = true;
			this.captureSession.capture(request.build(), new CameraCaptureSession.CaptureCallback() {
				
				@Override
				public void onCaptureFailed(CameraCaptureSession _session, CaptureRequest _request, CaptureFailure _failure) {
					
					endPicture(null, new RuntimeException("Capture failed, reason " + _failure.getReason()));
				}
			}, this.cameraHandler);
		} 
		catch(Throwable _e) {
			
			// Reset so that a result from a capture that failed to queue is dropped.
			this.isTakingPicture = false;
			this.listener.onTakePictureError(_e);
		}
	}
	
	/**
	 * The caller holds the lock. Sends the preview to the texture, and asks for no picture until
	 * takePicture.
	 */
	private void startPreview() {
		
		// Reached both when the device opens and when the texture appears; whichever comes second
		// starts the preview. A non-null previewSurface means it is already running.
		if(this.cameraDevice == null || this.surfaceTexture == null || this.previewSurface != null)
			return;
		
		try {
			
			// Buffers match the chosen preview size instead of the view's own size.
			this.surfaceTexture.setDefaultBufferSize(this.previewSize.getWidth(), this.previewSize.getHeight());
			this.previewSurface = new Surface(this.surfaceTexture);
			
			final CameraDevice device	= this.cameraDevice;
			final Surface surface		= this.previewSurface;
			
			// Session outputs are fixed at creation, so the reader's surface is included now and
			// takePicture can target it without reconfiguring.
			device.createCaptureSession(Arrays.asList(surface, this.imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
				
				@Override
				public void onConfigured(CameraCaptureSession _session) {
					
					synchronized(Camera2Camera.this) {
						
						// A session built for a device that a stop or restart has replaced is
						// closed instead of kept.
						if(Camera2Camera.this.cameraDevice != device) {
							
							_session.close();
							return;
						}
						
						Camera2Camera.this.captureSession = _session;
						
						try {
							
							final CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
							request.addTarget(surface);
							request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
							
							_session.setRepeatingRequest(request.build(), null, Camera2Camera.this.cameraHandler);
						} 
						catch(Throwable _e) {
							
							Camera2Camera.this.listener.onCameraError(_e);
						}
					}
				}
				
				@Override
				public void onConfigureFailed(CameraCaptureSession _session) {
					
					Camera2Camera.this.listener.onCameraError(new RuntimeException("Camera session configuration failed"));
				}
			}, this.cameraHandler);
		} 
		catch(Throwable _e) {
			
			this.listener.onCameraError(_e);
		}
	}
	
	/**
	 * Runs on the camera thread: decodes the JPEG and turns it upright.
	 */
	private void onPictureAvailable(ImageReader _reader) {
		
		Bitmap picture		= null;
		Throwable error		= null;
		Image image			= null;
		
		try {
			
			image = _reader.acquireLatestImage();
			
			if(image == null)
				return;
			
			final ByteBuffer buffer = image.getPlanes()[0].getBuffer();
			final byte[] jpeg = new byte[buffer.remaining()];
			buffer.get(jpeg);
			
			final Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
			
			if(decoded == null)
				throw new RuntimeException("The picture cannot be decoded");
			
			picture = rotatePicture(decoded, this.pictureRotation);
		} 
		catch(Throwable _e) {
			
			error = _e;
		} 
		finally {
			
			// Closed in finally, so the reader's single slot is freed even when decoding fails.
			if(image != null)
				image.close();
		}
		
		// Outside the try, so exactly one outcome reaches endPicture; a null image returns before
		// this and ends nothing.
		endPicture(picture, error);
	}
	
	/**
	 * Tells the listener the end of the picture asked for; anything after that end, or after a
	 * stop, is dropped.
	 */
	private void endPicture(Bitmap _picture, Throwable _error) {
		
		synchronized(this) {
			
			if(!this.isTakingPicture) {
				
				// Recycled because no listener will receive it.
				if(_picture != null)
					_picture.recycle();
				return;
			}
			
			this.isTakingPicture = false;
		}
		
		if(_error == null)
			this.listener.onPictureTaken(_picture);
		else
			this.listener.onTakePictureError(_error);
	}
	
	/**
	 * Degrees to turn the sensor's picture clockwise so it is upright on the display as it is
	 * now; the front camera's picture is not mirrored yet, hence its other sign.
	 */
	private int getPictureRotation(CameraCharacteristics _characteristics) {
		
		final Integer sensorOrientation	= _characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
		final Integer lensFacing		= _characteristics.get(CameraCharacteristics.LENS_FACING);
		final int sensorDegrees			= sensorOrientation == null ? 0 : sensorOrientation;
		// getRotation gives 0 to 3 quarter turns; times 90 gives degrees. Example: sensor 90 with
		// display 90 gives 0 for the back camera and 180 for the front.
		final int displayDegrees		= this.activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
		
		if(lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT)
			return (sensorDegrees + displayDegrees) % 360;
		
		// Adding 360 keeps the value non-negative before %, which in Java keeps the dividend's
		// sign. Example: sensor 0, display 270 gives 90.
		return (sensorDegrees - displayDegrees + 360) % 360;
	}
	
	/**
	 * The source is recycled when a turned copy is made.
	 */
	private static Bitmap rotatePicture(Bitmap _source, int _degrees) {
		
		if(_degrees == 0)
			return _source;
		
		final Matrix matrix = new Matrix();
		matrix.postRotate(_degrees);
		
		final Bitmap rotated = Bitmap.createBitmap(_source, 0, 0, _source.getWidth(), _source.getHeight(), matrix, true);
		
		// createBitmap may return the source itself, which must not be recycled.
		if(rotated != _source)
			_source.recycle();
		
		return rotated;
	}
	
	/**
	 * The size nearest to the bounds (0 away when within them), the larger on a tie; the min
	 * bounds when the camera lists no size.
	 */
	static Size chooseSize(Size[] _sizes, int _minWidth, int _minHeight, int _maxWidth, int _maxHeight) {
		
		Size chosen			= null;
		int chosenDistance	= 0;
		
		// A null size array is treated as empty.
		for(Size size : _sizes == null ? new Size[0] : _sizes) {
			
			// Example: with width bounds 640 to 1920 and height bounds 480 to 1080, 1280x720
			// scores 0 and 3840x2160 scores 1920 + 1080 = 3000.
			final int distance = distanceToBounds(size.getWidth(), _minWidth, _maxWidth) + distanceToBounds(size.getHeight(), _minHeight, _maxHeight);
			
			if(chosen == null || distance < chosenDistance 
					|| (distance == chosenDistance && size.getWidth() * size.getHeight() > chosen.getWidth() * chosen.getHeight())) {
				
				chosen			= size;
				chosenDistance	= distance;
			}
		}
		
		return chosen != null ? chosen : new Size(_minWidth, _minHeight);
	}
	
	private static int distanceToBounds(int _value, int _min, int _max) {
		
		if(_value < _min)
			return _min - _value;
		
		// Example: value 2000 with bounds 640 to 1920 gives 80; value 500 gives 140.
		return _value > _max ? _value - _max : 0;
	}
	
	private static void closeQuietly(AutoCloseable _closeable) {
		
		if(_closeable == null)
			return;
		
		try {
			
			// Errors are logged rather than thrown, so stop goes on to close the remaining
			// resources.
			_closeable.close();
		} 
		catch(Throwable _e) {
			
			Log.e("AdianteApps", "Camera2Camera: error closing " + _closeable, _e);
		}
	}
}
