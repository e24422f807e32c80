/*
 * Holds a StyleSheet singleton with an optional AppDescriptionUi for color and attribute lookups,
 * each with a default used when no UI is set. It also provides static helpers that build pressed
 * and normal color lists and state drawables, and rounded-corner button backgrounds.
 */
package com.dravodex.adianteapps.lib.core.theme;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

import com.dravodex.adianteapps.lib.core.drawable.DrawableUtils;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.model.AppDescriptionUi;

public class StyleSheet {
	/**
	 * Created eagerly, so the null check in getInstance only guards a case that class loading
	 * already rules out.
	 */
	private static StyleSheet _instance = new StyleSheet();
	
	private AppDescriptionUi appDescriptionUi = null;
	
	public static StyleSheet getInstance() {
		if (_instance == null) {
			_instance = new StyleSheet();
		}
		return _instance;
	}
	
	private StyleSheet() {}
	
	/**
	 * Passing null makes getColor and getAttribute return their defaults again.
	 */
	public void setUi(AppDescriptionUi appDescriptionUi) {
		this.appDescriptionUi = appDescriptionUi;
	}
	
	public int getColor(String key) {
		if (appDescriptionUi == null) {
			// Returns black when no UI has been set.
			return Color.BLACK;
		}
		return appDescriptionUi.getColor(key);
	}
	
	public String getAttribute(String key) {
		if (appDescriptionUi == null) {
			// Returns the string "000000" when no UI has been set.
			return "000000";
		}
		return appDescriptionUi.getAttribute(key);
	}
	
	public static ColorStateList colorStateList(int normal, int pressed) {
		// Android picks the first entry whose states match. The empty state set matches every
		// state, so it must come after the pressed entry or the pressed color would never show.
		int[][] states = {
				{android.R.attr.state_pressed}, // Pressed
				{} // Default
		};
		
		int[] colors = {
				pressed, // Pressed
				normal // Default
		};
		
		return new ColorStateList(states, colors);
	}
	
	public static StateListDrawable stateListDrawable(int normal, int pressed) {
		StateListDrawable states = new StateListDrawable();
		
		states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(pressed));
		// Added last for the same reason as in colorStateList: an earlier empty state set would
		// hide the pressed drawable.
		states.addState(new int[] {}, new ColorDrawable(normal));
		
		return  states;
	}
	
	public static StateListDrawable stateListDrawable(Drawable normal, Drawable pressed) {
		StateListDrawable states = new StateListDrawable();
		
		states.addState(new int[] {android.R.attr.state_pressed}, pressed);
		states.addState(new int[] {}, normal);
		
		return  states;
	}
	
	public static PaintDrawable roundedCornersDrawable(int color, int cornersDip) {
		PaintDrawable drawable = new PaintDrawable();
		drawable.getPaint().setColor(color);
		// The corner size is given in dip and converted to pixels for the current screen.
		drawable.setCornerRadius(Configuration.fromDipToPixels(cornersDip));
		return drawable;
	}
	
	public static void configureRoundedCornersButton(Button button, int normal, int pressed) {
		// Both states share a 4 dip corner radius and differ only in fill color.
		DrawableUtils.setViewBackgroundDrawable(button, stateListDrawable(roundedCornersDrawable(normal, 4), roundedCornersDrawable(pressed, 4)));
	}
}
