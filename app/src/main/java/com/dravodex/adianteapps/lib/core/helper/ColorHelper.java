/*
 * Splits packed ARGB ints into channels scaled 0..1 and uses a weighted luminance to decide
 * whether a background counts as dark, so contrasting text can be chosen; it also formats colors
 * as hex.
 */
package com.dravodex.adianteapps.lib.core.helper;

import android.graphics.Color;

public class ColorHelper {

	public static float alpha(int color) {
		// Divides the 0..255 channel by 255; for example, 128 gives about 0.502.
		return ((float)Color.alpha(color)/(float)255);
	}

	public static float red(int color) {
		return ((float)Color.red(color)/(float)255);
	}

	public static float green(int color) {
		return ((float)Color.green(color)/(float)255);
	}

	public static float blue(int color) {
		return ((float)Color.blue(color)/(float)255);
	}
	
	public static float luminance(int color) {
		// Rec. 709 weights applied to the stored channel values; they sum to 1, so white scores 1
		// and black 0.
		return red(color) * 0.2126f + green(color) * 0.7152f + blue(color) * 0.0722f;
	}
	
	public static boolean luminanceIsDark(int color) {
		float thisGreen = green(color);
		// Strongly green colors get a lower threshold: pure green scores 0.7152 < 0.75, so it is
		// dark, while yellow scores 0.9278 and is bright. Mid gray at 0.502 < 0.85 is dark.
		float darkThreshold = (thisGreen > 0.95f) ? 0.75f : 0.85f;
		if (luminance(color) < darkThreshold) {
			return true;
		} else {
			return false;
		}
	}
	
	public static Object contrastingObject(int baseBackgroundColor, Object textColorOnBrightBackground, Object textColorOnDarkBackground) {
		if (luminanceIsDark(baseBackgroundColor)) {
			return textColorOnDarkBackground;
		} else {
			return textColorOnBrightBackground;
		}
	}
	
	public static String to6HexString(int color) {
		// The mask drops alpha, and %06X zero-pads and uppercases; for example, 0x800A0B0C gives
		// "0A0B0C".
		String ret = String.format("%06X", (0xFFFFFF & color));
		return ret;
	}
	
}
