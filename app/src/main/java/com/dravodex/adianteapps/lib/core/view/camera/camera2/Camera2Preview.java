/*
 * Hosts a single TextureView and positions it so that a preview of a known pixel size keeps its
 * aspect ratio inside this layout. Until setPreviewSize has stored positive dimensions, onLayout
 * stretches the texture over the whole view. After that it either letterboxes the texture inside
 * the bounds (center fit) or enlarges it past the bounds so the view is fully covered (center
 * fill). setPreviewSize and setScaleType only store state and call requestLayout, so all
 * positioning happens in the next onLayout pass.
 */
package com.dravodex.adianteapps.lib.core.view.camera.camera2;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.RelativeLayout;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Preview extends RelativeLayout {
	
	public static final int SCALE_TYPE_CENTER_FIT	= 1; 
	public static final int SCALE_TYPE_CENTER_FILL	= 2;
	
	private TextureView textureView					= null;
	private int scaleType 							= SCALE_TYPE_CENTER_FIT;
	private int previewWidth						= 0;
	private int previewHeight						= 0;
	/**
	 * Preview width divided by preview height, set together with the two sizes. It stays 0 while
	 * no size is set, which is why onLayout checks the sizes before any code divides by it.
	 */
	private float previewAspectRatio				= 0.0f;
	
	public Camera2Preview(Context _context) {
		super(_context);
		initialization();
	}
	
	public Camera2Preview(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
		initialization();
	}
	
	public Camera2Preview(Context _context, AttributeSet _attrs, int _defStyle) {
		super(_context, _attrs, _defStyle);
		initialization();
	}
	
	private void initialization() {
		
		// Created in every constructor, so getTextureView returns this same instance for the whole
		// life of the layout.
		textureView = new TextureView(getContext());
		addView(textureView);
	}
	
	@Override
	protected void onLayout(boolean _changed, int _l, int _t, int _r, int _b) {
		
		// Without a preview size the ratio is 0, and the fit and fill math divides by it, so the
		// texture just covers the view instead.
		if(previewWidth > 0 && previewHeight > 0)
			layoutTextureView(_r, _b);
		else
			textureView.layout(0, 0, _r, _b);
	}
	
	private void layoutTextureView(int _viewWidth, int _viewHeight) {
		
		final float viewAspectRatio 	= (float)_viewWidth / (float)_viewHeight;
		
		if(this.scaleType == SCALE_TYPE_CENTER_FIT)
			layoutTextureViewCenterFit(_viewWidth, _viewHeight, viewAspectRatio);
		else
			layoutTextureViewCenterFill(_viewWidth, _viewHeight, viewAspectRatio);
	}
	
	/**
	 * Example for the else branch: a 1200 by 1200 view with a 4:3 preview gives widthFill 1200,
	 * heightFill 900, heightExtra 300, top 150 and bottom 1050, which leaves equal bands above and
	 * below.
	 */
	private void layoutTextureViewCenterFit(int _viewWidth, int _viewHeight, float _viewAspectRatio) {
	
		int widthFill;
		int heightFill;
		int widthExtra;
		int heightExtra;
	
		if(previewAspectRatio < _viewAspectRatio) {
			
			heightFill 		= _viewHeight;
			widthFill		= Math.round(heightFill * this.previewAspectRatio);
			widthExtra		= _viewWidth - widthFill;
		
			final int left		= Math.round(widthExtra / 2.0f);
			// Taking the right edge from the remaining gap keeps the texture exactly widthFill
			// wide. With an odd gap of 301, left is 151 and the right gap is 150.
			final int right 	= _viewWidth - (widthExtra - left);
		
			textureView.layout(left, 0, right, _viewHeight);
		} 
		else {
			
			widthFill		= _viewWidth;
			heightFill		= Math.round(widthFill / this.previewAspectRatio);
			heightExtra		= _viewHeight - heightFill;
		
			final int top		= Math.round(heightExtra / 2.0f);
			final int bottom	= _viewHeight - (heightExtra - top);
		
			textureView.layout(0, top, _viewWidth, bottom);
		}
	}
	
	/**
	 * Example: a 1200 by 1200 view with a 4:3 preview takes the else branch, giving widthFill
	 * 1600, widthExtra 400, left 200 and a layout from -200 to 1400, so 200 pixels hang off each
	 * side.
	 */
	private void layoutTextureViewCenterFill(int _viewWidth, int _viewHeight, float _viewAspectRatio) {
	
		int widthFill;
		int heightFill;
		int widthExtra;
		int heightExtra;
	
		if(this.previewAspectRatio < _viewAspectRatio) {
			
			widthFill		= _viewWidth;
			heightFill		= Math.round(widthFill / this.previewAspectRatio);
			heightExtra		= heightFill - _viewHeight;
		
			final int top		= Math.round(heightExtra / 2.0f);
		
			// The negative top and the bottom beyond the view height place the texture partly
			// outside this layout, and a ViewGroup by default clips children to its bounds.
			textureView.layout(0, -top, _viewWidth, _viewHeight + (heightExtra - top));
		} 
		else {
			
			heightFill 		= _viewHeight;
			widthFill		= Math.round(heightFill * this.previewAspectRatio);
			widthExtra		= widthFill - _viewWidth;
		
			final int left		= Math.round(widthExtra / 2.0f);
		
			textureView.layout(-left, 0, _viewWidth + (widthExtra - left), _viewHeight);
		}
	}
	
	public TextureView getTextureView() {
		return this.textureView;
	}
	
	public void setPreviewSize(int _previewWidth, int _previewHeight) {
		
		// The check keeps previewAspectRatio finite and positive, since both layout methods divide
		// by it.
		if(_previewWidth <= 0 || _previewHeight <= 0)
			throw new IllegalArgumentException("_previewWidth and _previewHeight have to be positive");
		
		this.previewWidth 		= _previewWidth;
		this.previewHeight 		= _previewHeight;
		this.previewAspectRatio = (float)this.previewWidth / (float)this.previewHeight;
		
		this.requestLayout();
	}
	
	public void setScaleType(int _scaleType) {
		
		// Only the two constants are accepted, because layoutTextureView treats every value other
		// than center fit as center fill.
		if(_scaleType != SCALE_TYPE_CENTER_FIT && _scaleType != SCALE_TYPE_CENTER_FILL)
			throw new RuntimeException("Invalid scaleType");
		
		this.scaleType = _scaleType;
		
		this.requestLayout();
	}
}
