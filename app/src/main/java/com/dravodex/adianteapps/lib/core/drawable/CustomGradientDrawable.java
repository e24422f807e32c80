/*
 * Paints a rounded rectangle filled with a two-color linear gradient whose blend can be pushed
 * toward either end. Static factories pair two of these drawables into a normal/pressed state list
 * through DrawableUtils. The constructors turn the colors and the gradient point into fixed color
 * and stop arrays once. draw() maps the fractional start and end coordinates onto the current
 * bounds, and rebuilds the shader and the rounded shape only when those pixel values or the pixel
 * corner radius change. The cached values are kept in the gradient* fields and cornerRadiusPixels.
 */
package com.dravodex.adianteapps.lib.core.drawable;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.theme.ThemeBackground;

public class CustomGradientDrawable extends ShapeDrawable {
	/**
	 * Radius in dip as passed in; draw converts it to pixels each time it runs.
	 */
	private double cornerRadiusDip;
	/**
	 * Pixel radius of the last shape built; draw compares against it to detect a change.
	 */
	private int cornerRadiusPixels;

	/**
	 * Pixel endpoints of the last shader built; they start at 0 and only mean something once
	 * linearGradient is non-null.
	 */
	private float gradientStartX;
	private float gradientStartY;
	private float gradientEndX;
	private float gradientEndY;
	/**
	 * Colors and stops handed to LinearGradient; built once in the constructor, both with the same
	 * length (two or three).
	 */
	private int[] colorArray;
	private float[] positionArray;

	/**
	 * Start and end points as fractions of width and height; for example, 0.5 and 0 is the top
	 * center.
	 */
	private float startX;
	private float startY;
	private int startColor;
	private float endX;
	private float endY;
	private int endColor;
	/**
	 * Kept within 0..1; it sets where the blend sits between the start and end points.
	 */
	private double gradientPoint;

	private LinearGradient linearGradient = null;
	
	/**
	 * The first seven gradient arguments build the normal drawable and the second seven build the
	 * pressed one; both use the same corner radius.
	 */
	public static StateListDrawable customGradientStateList(
			float startX, float startY, int startColor, 
			float endX, float endY, int endColor, 
			float gradientPoint, 
			float startX2, float startY2, int startColor2, 
			float endX2, float endY2, int endColor2, 
			float gradientPoint2, 
			double cornerRadiusDip
		)
	{
		return DrawableUtils.stateListDrawable(
				new CustomGradientDrawable(startX, startY, startColor, endX, endY, endColor, gradientPoint, cornerRadiusDip), 
				new CustomGradientDrawable(startX2, startY2, startColor2, endX2, endY2, endColor2, gradientPoint2, cornerRadiusDip)
			);
	}

	/**
	 * Same pairing, but using the default vertical top-to-bottom direction for both drawables.
	 */
	public static StateListDrawable customGradientStateList(
			int startColor, 
			int endColor, 
			float gradientPoint, 
			int startColor2, 
			int endColor2, 
			float gradientPoint2, 
			double cornerRadiusDip
		)
	{
		return DrawableUtils.stateListDrawable(new CustomGradientDrawable(
						startColor, 
						endColor, 
						gradientPoint, 
						cornerRadiusDip
					), 
				new CustomGradientDrawable(
						startColor2, 
						endColor2, 
						gradientPoint2, 
						cornerRadiusDip
					)
			);
	}
	
	public CustomGradientDrawable(
					float startX, float startY, int startColor, 
					float endX, float endY, int endColor, 
					double gradientPoint, 
					double cornerRadiusDip 
			) 
	{
		// Starts as a plain rectangle; the first draw replaces it with a RoundRectShape.
		super(new RectShape());
		this.startX = startX;
		this.startY = startY;
		this.startColor = startColor;
		this.endX = endX;
		this.endY = endY;
		this.endColor = endColor;
		this.gradientPoint = gradientPoint;
		// Out-of-range points are clamped; for example, -0.2 becomes 0 and 1.3 becomes 1.
		if (this.gradientPoint < 0) {
			this.gradientPoint = 0;
		}
		if (this.gradientPoint > 1) {
			this.gradientPoint = 1;
		}
		// For p=0.25, colors start,end,end sit at stops 0,0.5,1: the blend fills the first half
		// and the rest is solid end color. p=0 gives stops 0,0,1, which is end color throughout.
		if (this.gradientPoint < 0.5) {
			this.colorArray = new int[] {this.startColor, this.endColor, this.endColor};
			this.positionArray = new float[] {(float)0, (float)(this.gradientPoint*2), (float)1};
		} else if (this.gradientPoint > 0.5) {
			this.colorArray = new int[] {this.startColor, this.startColor, this.endColor};
			this.positionArray = new float[] {(float)0, (float)(this.gradientPoint*2-1), (float)1};
		} else {
			this.colorArray = new int[] {this.startColor, this.endColor};
			this.positionArray = new float[] {(float)0, (float)1};
		}
		this.cornerRadiusDip = cornerRadiusDip;
		this.gradientStartX = 0;
		this.gradientStartY = 0;
		this.gradientEndX = 0;
		this.gradientEndY = 0;
		// Zeroed cache values together with a null linearGradient force the first draw to build
		// the shader and shape.
		this.cornerRadiusPixels = 0;
	}
	
	public CustomGradientDrawable(
			ThemeBackground themeBackground, 
			double cornerRadiusDip 
		)
	{
		// The top color becomes the start and the bottom color the end, so the blend runs top to
		// bottom.
		this(
				themeBackground.getTopColor(), 
				themeBackground.getBottomColor(), 
				themeBackground.getGradientPoint(), 
				cornerRadiusDip 
			);
	}

	public CustomGradientDrawable(
					int startColor, 
					int endColor, 
					double gradientPoint, 
					double cornerRadiusDip 
			) 
	{
		// Runs from the horizontal center of the top edge (y 0) to the bottom edge (y 1), which
		// makes a vertical gradient.
		this(
				0.5f, 0f, startColor, 
				0.5f, 1f, endColor, 
				gradientPoint, 
				cornerRadiusDip 
			);
	}
	
    public void draw(Canvas canvas) {
		// Fractions become pixels of the current bounds; for example, endY 1 on bounds 48 pixels
		// high gives 48.
		float thisStartX = this.startX * getBounds().width();
		float thisStartY = this.startY * getBounds().height();
		float thisEndX = this.endX * getBounds().width();
		float thisEndY = this.endY * getBounds().height();
		// The dip radius is rounded to a whole number before conversion, so 2.4 dip is treated as
		// 2.
		int cornerRadiusPixels = Configuration.fromDipToPixels((int)Math.round(this.cornerRadiusDip));
		// Rebuilds only on the first draw or after the size or radius changed; repeated draws at
		// the same size reuse the cached shader and shape.
		if ( 
					this.linearGradient == null || 
					thisStartX != this.gradientStartX || 
					thisStartY != this.gradientStartY || 
					thisEndX != this.gradientEndX || 
					thisEndY != this.gradientEndY || 
					cornerRadiusPixels != this.cornerRadiusPixels
		   ) 
		{
			this.gradientStartX = thisStartX;
			this.gradientStartY = thisStartY;
			this.gradientEndX = thisEndX;
			this.gradientEndY = thisEndY;
			this.cornerRadiusPixels = cornerRadiusPixels;

			this.linearGradient = new LinearGradient(
							  this.gradientStartX, this.gradientStartY, 
							  this.gradientEndX, this.gradientEndY, 
							  this.colorArray, 
							  this.positionArray, 
							  Shader.TileMode.CLAMP
						);
			// Setting the shader on this drawable's paint makes super.draw fill the shape with the
			// gradient.
			getPaint().setShader(this.linearGradient);

			// The eight values are x/y radius pairs for the four corners, all equal; null inset
			// and inner radii give a solid rounded rectangle.
			setShape( 
					  new RoundRectShape( 
							  new float[] {
									  this.cornerRadiusPixels, this.cornerRadiusPixels, 
									  this.cornerRadiusPixels, this.cornerRadiusPixels, 
									  this.cornerRadiusPixels, this.cornerRadiusPixels, 
									  this.cornerRadiusPixels, this.cornerRadiusPixels
							  }, 
							  null, 
							  null
					  )
					);
		}
        super.draw(canvas);
    }

}
