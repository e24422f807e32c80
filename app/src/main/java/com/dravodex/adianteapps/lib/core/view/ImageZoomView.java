package com.dravodex.adianteapps.lib.core.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView with pinch to zoom and drag to pan. Zoom 1 is the image fitted to the view; every zoom
 * change is reported, and a new image starts again at 1. The drawable given is kept as it is.
 */
public class ImageZoomView extends ImageView {

	public interface ZoomListener {
		void onZoomChanged(float newZoomValue);
	}

	/**
	 * Relative to the fitted image, so 4 means four times the fit size.
	 */
	private static final float MAX_ZOOM = 4f;

	private float zoom = 1f;
	/**
	 * Offset of the image from its centred place, in pixels; kept so no edge comes inside the view.
	 */
	private float panX = 0f;
	private float panY = 0f;
	private float lastTouchX;
	private float lastTouchY;

	private ScaleGestureDetector scaleGestureDetector;
	private ZoomListener zoomListener = null;

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImageZoomView(Context context) {
		super(context);
		init();
	}

	private void init() {
		// MATRIX scale type is needed for setImageMatrix to take effect.
		setScaleType(ScaleType.MATRIX);
		scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Factors multiply per event: zoom 2 with factor 1.1 asks for 2.2.
				zoomAround(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public void setZoomListener(ZoomListener _zoomListener) {
		zoomListener = _zoomListener;
	}

	/**
	 * setImageBitmap comes here too. The reset is reported only when it changes the zoom, so pages
	 * loading beside a zoomed one do not unlock the pager.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		boolean changed = zoom != 1f;
		zoom = 1f;
		panX = 0f;
		panY = 0f;
		applyMatrix();
		if (changed && zoomListener != null) {
			zoomListener.onZoomChanged(zoom);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The fit scale depends on the view size, and the pan is clamped again to the new bounds.
		applyMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleGestureDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastTouchX = event.getX();
				lastTouchY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A pinch belongs to this view, so the pager must not take it for a swipe.
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Dragging goes on with the finger that stays down.
				int staying = event.getActionIndex() == 0 ? 1 : 0;
				lastTouchX = event.getX(staying);
				lastTouchY = event.getY(staying);
				break;
			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() == 1 && !scaleGestureDetector.isInProgress()) {
					panX += event.getX() - lastTouchX;
					panY += event.getY() - lastTouchY;
					lastTouchX = event.getX();
					lastTouchY = event.getY();
					applyMatrix();
				}
				break;
		}
		// Always consuming keeps ACTION_MOVE and the pointer events coming to this view.
		return true;
	}

	/**
	 * Zooms to newZoom (kept within 1 and MAX_ZOOM), keeping the image point under (focusX, focusY)
	 * where it is.
	 */
	private void zoomAround(float newZoom, float focusX, float focusY) {
		newZoom = Math.max(1f, Math.min(MAX_ZOOM, newZoom));
		if (newZoom == zoom) {
			return;
		}
		float ratio = newZoom / zoom;
		float centreX = getWidth() / 2f + panX;
		float centreY = getHeight() / 2f + panY;
		// E.g. width 100, panX 0, focus at 75, zoom 1 to 2: centre 50 moves to 75 + (50 - 75) * 2
		// = 25, so panX is -25.
		panX = focusX + (centreX - focusX) * ratio - getWidth() / 2f;
		panY = focusY + (centreY - focusY) * ratio - getHeight() / 2f;
		zoom = newZoom;
		applyMatrix();
		if (zoomListener != null) {
			zoomListener.onZoomChanged(zoom);
		}
	}

	private void applyMatrix() {
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
				|| getWidth() == 0 || getHeight() == 0) {
			return;
		}
		// E.g. view 100x200 and image 50x50 give min(2, 4) = 2, so at zoom 1 the image is 100x100.
		float scale = zoom * Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
				(float) getHeight() / drawable.getIntrinsicHeight());
		float imageWidth = drawable.getIntrinsicWidth() * scale;
		float imageHeight = drawable.getIntrinsicHeight() * scale;
		// An image side smaller than the view stays centred; a larger one may move up to its edges.
		float maxPanX = Math.max(0f, (imageWidth - getWidth()) / 2f);
		float maxPanY = Math.max(0f, (imageHeight - getHeight()) / 2f);
		panX = Math.max(-maxPanX, Math.min(maxPanX, panX));
		panY = Math.max(-maxPanY, Math.min(maxPanY, panY));

		Matrix matrix = new Matrix();
		// Translate is applied after the scale, so the offsets are in view pixels.
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - imageWidth) / 2f + panX, (getHeight() - imageHeight) / 2f + panY);
		setImageMatrix(matrix);
	}
}
