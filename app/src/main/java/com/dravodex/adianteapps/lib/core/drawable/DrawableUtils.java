/*
 * Builds pressed/normal state lists of drawables and colors, and sets a view background in a way
 * that works across API levels.
 */
package com.dravodex.adianteapps.lib.core.drawable;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;

public class DrawableUtils {

	public static StateListDrawable stateListDrawable(Drawable normalDrawable, Drawable pressedDrawable) {
		StateListDrawable stateListDrawable = new StateListDrawable();
		// StateListDrawable uses the first state set that matches, and the empty set below matches
		// every state, so the pressed entry has to be added first or it would never show.
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
		stateListDrawable.addState(new int[] { // get defaults
				}, normalDrawable);
		return stateListDrawable;
	}
	
	public static StateListDrawable colorStateListDrawable(int normalColor, int pressedColor) {
		return stateListDrawable(new ColorDrawable(normalColor), new ColorDrawable(pressedColor));
	}
	
	public static ColorStateList colorStateList(int normalColor, int pressedColor) {
		// ColorStateList also takes the first matching entry, so pressed comes before the empty
		// catch-all; colors line up by index with the state arrays.
		return new ColorStateList(
				new int[][] {
					new int[] { android.R.attr.state_pressed }, 
					new int[] { }
				}, 
				new int[] {
					pressedColor, 
					normalColor
				}
		);
		
	}

    @SuppressWarnings("deprecation")
	public static void setViewBackgroundDrawable(View view, Drawable drawable) {
		// setBackground exists only from API 16 (Jelly Bean), so older versions use the deprecated
		// call.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackgroundDrawable(drawable);
		} else {
			view.setBackground(drawable);
		}
	}
	
}
