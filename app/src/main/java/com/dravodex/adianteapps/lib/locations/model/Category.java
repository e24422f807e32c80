package com.dravodex.adianteapps.lib.locations.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.model.BaseModel;

import java.io.Serializable;

/**
 * A location category whose hex colour gives its map marker. The marker bitmap is drawn lazily and
 * then cached.
 */
public class Category extends BaseModel implements Serializable {
	private static final long serialVersionUID = 4871235690923710541L;

	private static final int MARKER_SIZE_DIP = 32;
	/**
	 * One default marker is shared by every location without a category, and it is drawn once per
	 * process.
	 */
	private static Bitmap defaultMarkerBitmap = null;

	private String id;
	private String title;
	private String color; // hex RRGGBB, no '#'

	/**
	 * Bitmaps cannot be serialised (categories travel in intents), so the marker is drawn again
	 * on first use after deserialisation.
	 */
	private transient Bitmap markerBitmap = null;

	public Category(String id, String title, String color) {
		this.id = id;
		this.title = title;
		this.color = color;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getColor() {
		return color;
	}

	/**
	 * A marker in this category's colour; never null.
	 */
	public Bitmap getMarkerBitmap() {
		if (markerBitmap == null) {
			// Color.parseColor throws IllegalArgumentException for an invalid colour string. A bad
			// value therefore fails on the first draw, not at construction.
			markerBitmap = drawMarker(Color.parseColor("#" + color));
		}
		return markerBitmap;
	}

	/**
	 * The marker of locations without a category.
	 */
	public static Bitmap getDefaultMarkerBitmap() {
		if (defaultMarkerBitmap == null) {
			defaultMarkerBitmap = drawMarker(Color.GRAY);
		}
		return defaultMarkerBitmap;
	}

	/**
	 * A pin: a round head over a point, in the given colour with a dark outline.
	 */
	private static Bitmap drawMarker(int color) {
		// Sizes are never below 8 pixels. If the conversion gives 64 px, r is about 21.3 and cx is
		// 32.
		int size = Math.max(Configuration.fromDipToPixels(MARKER_SIZE_DIP), 8);
		float r = size / 3f;
		float cx = size / 2f;
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Path pin = new Path();
		// The circle's top edge is at y = 1, so it stays inside the bitmap.
		pin.addCircle(cx, r + 1, r, Path.Direction.CW);
		// The point starts at 1.7 r, inside the circle, so head and point join without a gap.
		pin.moveTo(cx - r * 0.7f, r * 1.7f);
		pin.lineTo(cx, size - 1);
		pin.lineTo(cx + r * 0.7f, r * 1.7f);
		pin.close();

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		canvas.drawPath(pin, paint);
		// The same path is stroked over the fill to draw the outline.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Math.max(1, size / 32f));
		paint.setColor(Color.DKGRAY);
		canvas.drawPath(pin, paint);
		return bitmap;
	}
}
