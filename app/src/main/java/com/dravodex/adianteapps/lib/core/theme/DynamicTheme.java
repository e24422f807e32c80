/*
 * Looks up visual settings in the current app's theme: fonts, colors, numbers, resource URLs,
 * gradient backgrounds and pressed-state drawables. Whenever no theme is set or a key is absent,
 * it returns the default the caller passes in. Each key is a prefix joined to a base key, with
 * null read as empty, so composite helpers pass their joined key on as the next prefix and add
 * suffixes such as ".top_color". Until setCurrentAppDescription or setCurrentAppTheme has set a
 * theme, every lookup returns its default. The widget configurators at the end combine these
 * lookups to style TextViews and CustomButtons.
 */
package com.dravodex.adianteapps.lib.core.theme;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.core.drawable.CustomGradientDrawable;
import com.dravodex.adianteapps.lib.core.drawable.DrawableUtils;
import com.dravodex.adianteapps.lib.core.helper.ColorHelper;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.FontHelper;
import com.dravodex.adianteapps.lib.core.model.AppDescription;
import com.dravodex.adianteapps.lib.core.view.CustomButton;

public class DynamicTheme {
	/**
	 * Created lazily without locking. Its three fields are the shared state that every static
	 * method reads.
	 */
	private static DynamicTheme _instance = null;
	private AppDescription currentAppDescription = null;
	private ThemeJSONObjectWrapper currentAppTheme = null;
	private ThemeJSONObjectWrapper currentAppResources = null;
	
	private DynamicTheme() {}
	
	private static DynamicTheme getInstance() {
		if (_instance == null) {
			_instance = new DynamicTheme();
		}
		return _instance;
	}
	
	// Convenience methods
	public static void setCurrentAppDescription(AppDescription appDescription) {
		DynamicTheme theme = getInstance();
		theme.currentAppDescription = appDescription;
		// appDescription must not be null. Theme and resources are replaced together so that
		// resource keys match the theme.
		theme.currentAppTheme = theme.currentAppDescription.getTheme();
		theme.currentAppResources = theme.currentAppDescription.getResources();
	}
	
	public static void setCurrentAppTheme(ThemeJSONObjectWrapper appTheme) {
		DynamicTheme theme = getInstance();
		// Only the theme changes here. Resources from the last description remain, so
		// getResourceUrl resolves the new theme's keys against the older resource table.
		theme.currentAppTheme = appTheme;
	}
	
	public static Typeface getFont(String prefix, String baseKey, String fallbackName) {
		String myPrefix = prefix == null ? "" : prefix;
		String myBaseKey = baseKey == null ? "" : baseKey;
		// For example, prefix "button" and baseKey ".font" give the key "button.font". When the
		// theme has no string under it, the font for fallbackName is returned.
		String key = myPrefix + myBaseKey;
		DynamicTheme theme = getInstance();
		if (theme.currentAppTheme == null) {
			return FontHelper.getFont(fallbackName);
		}
		String fontFamily = theme.currentAppTheme.getString(key);
		if (fontFamily == null) {
			return FontHelper.getFont(fallbackName);
		} else {
			return FontHelper.getFont(fontFamily);
		}
	}
	
	public static String getFontFamily(String prefix, String baseKey, String fallbackName) {
		String myPrefix = prefix == null ? "" : prefix;
		String myBaseKey = baseKey == null ? "" : baseKey;
		String key = myPrefix + myBaseKey;
		DynamicTheme theme = getInstance();
		if (theme.currentAppTheme == null) {
			return fallbackName;
		}
		String fontFamily = theme.currentAppTheme.getString(key);
		if (fontFamily == null) {
			return fallbackName;
		} else {
			return fontFamily;
		}
	}
	
	public static int getColor(String prefix, String baseKey, int fallbackColor) {
		String myPrefix = prefix == null ? "" : prefix;
		String myBaseKey = baseKey == null ? "" : baseKey;
		String key = myPrefix + myBaseKey;
		DynamicTheme theme = getInstance();
		if (theme.currentAppTheme == null) {
			return fallbackColor;
		}
		// A missing or unreadable color comes back as null, which selects fallbackColor.
		Integer color = theme.currentAppTheme.getColor(key);
		if (color == null) {
			return fallbackColor;
		}
		return color.intValue();
	}
	
	public static double getDouble(String prefix, String baseKey, double fallbackValue) {
		String myPrefix = prefix == null ? "" : prefix;
		String myBaseKey = baseKey == null ? "" : baseKey;
		String key = myPrefix + myBaseKey;
		DynamicTheme theme = getInstance();
		if (theme.currentAppTheme == null) {
			return fallbackValue;
		}
		Double value = theme.currentAppTheme.getDouble(key);
		if (value == null) {
			return fallbackValue;
		}
		return value;
	}
	
	/**
	 * Resolves in two steps: the theme maps the key to a resource key, and the resources map that
	 * to a URL. A miss at either step returns fallbackResourceKey exactly as given, without
	 * looking it up in the resources.
	 */
	public static String getResourceUrl(String prefix, String baseKey, String fallbackResourceKey) {
		String myPrefix = prefix == null ? "" : prefix;
		String myBaseKey = baseKey == null ? "" : baseKey;
		String key = myPrefix + myBaseKey;
		DynamicTheme theme = getInstance();
		if (theme.currentAppTheme == null || theme.currentAppResources == null) {
			return fallbackResourceKey;
		}
		String resourceKey = theme.currentAppTheme.getString(key);
		if (resourceKey == null) {
			return fallbackResourceKey;
		}
		String url = theme.currentAppResources.getString(resourceKey);
		if (url == null) {
			return fallbackResourceKey;
		}
		return url;
	}
	
	public static ThemeBackground getBackground(String prefix, String baseKey, int fallbackColor) {
		String myPrefix = prefix == null ? "" : prefix;
		String myBaseKey = baseKey == null ? "" : baseKey;
		String key = myPrefix + myBaseKey;
		// For example, the key "header.background" reads "header.background.top_color",
		// "header.background.bottom_color" and "header.background.gradient_point". These default
		// to fallbackColor for both colors and 0.5 for the gradient point.
		int topColor = getColor(key, ".top_color", fallbackColor);
		int bottomColor = getColor(key, ".bottom_color", fallbackColor);
		double gradientStart = getDouble(key, ".gradient_point", 0.5);
		return new ThemeBackground(topColor, bottomColor, gradientStart);
	}
	
	public static ThemeLabel getLabel(String prefix, String baseKey, int fallbackNormalColor, int fallbackHighlightedColor) {
		String myPrefix = prefix == null ? "" : prefix;
		String myBaseKey = baseKey == null ? "" : baseKey;
		String key = myPrefix + myBaseKey;
		int normalColor = getColor(key, ".normal_color", fallbackNormalColor);
		int highlightedColor = getColor(key, ".highlighted_color", fallbackHighlightedColor);
		// The empty fallback name is handed to FontHelper when the theme gives no font.
		Typeface font = getFont(key, ".font", "");
		return new ThemeLabel(normalColor, highlightedColor, font);
	}
	
	public static CustomGradientDrawable getGradientBackground(String prefix, String baseKey, int fallbackColor, double cornerRadius) {
		String myPrefix = prefix == null ? "" : prefix;
		String myBaseKey = baseKey == null ? "" : baseKey;
		String key = myPrefix + myBaseKey;
		// The joined key is passed as the prefix with an empty base, so getBackground adds its own
		// color and gradient suffixes to it.
		ThemeBackground bg = getBackground(key, "", fallbackColor);
		return new CustomGradientDrawable(bg, cornerRadius);
	}
	
	public static StateListDrawable stateBackground(String prefix, String baseKey, int fallbackNormalColor, int fallbackHighlightedColor, double cornerRadius) {
		String myPrefix = prefix == null ? "" : prefix;
		String myBaseKey = baseKey == null ? "" : baseKey;
		String key = myPrefix + myBaseKey;
		// For example, prefix "btn" and baseKey ".state_background" read the normal colors from
		// "btn.state_background.normal_background.top_color" and the keys beside it.
		Drawable normalBg = getGradientBackground(key, ".normal_background", fallbackNormalColor, cornerRadius);
		Drawable highlightedBg = getGradientBackground(key, ".highlighted_background", fallbackHighlightedColor, cornerRadius);
		return DrawableUtils.stateListDrawable(normalBg, highlightedBg);
	}
	
	public static StateListDrawable stateBackgroundWithSingleBackground(String prefix, String key, int color, double cornerRadius) {
		Drawable normalBg = getGradientBackground(prefix, key, color, cornerRadius);
		// The same drawable serves both states, so pressing the view does not change its look.
		return DrawableUtils.stateListDrawable(normalBg, normalBg);
	}
	
	public static Object contrastingObject(String bgSubkey, int bgFallbackColor, String bgLightLightFallbackSubkey, int bgLightFallbackColor, Object dark, Object light) {
		// Find out if the parent background is mostly opaque. If it is, 
		// calculate the contrasting object based on the previous background (it will be seen)
		// It false, use the next ligher backgound, or the fallback's next
		ThemeBackground prevBg = getBackground(bgSubkey, "", bgFallbackColor);
		ThemeBackground nextPrevBg = prevBg;
		if (ColorHelper.alpha(prevBg.getRelevantColor()) < 0.6f) {
			nextPrevBg = getBackground(bgLightLightFallbackSubkey, "", bgLightFallbackColor);
		}
		return ColorHelper.contrastingObject(nextPrevBg.getRelevantColor(), dark, light);
	}
	
	public static Drawable contrastingDrawableResource(String bgSubkey, int bgFallbackColor, String bgLightLightFallbackSubkey, int bgLightFallbackColor, String resName) {
		// Both the "_black" and "_white" variants are loaded before the choice is made. The black
		// one is passed as the dark option and the white one as the light option.
		return (Drawable)contrastingObject(
				bgSubkey,
				bgFallbackColor,
				bgLightLightFallbackSubkey,
				bgLightFallbackColor,
				Configuration.getDrawable(resName + "_black"),
				Configuration.getDrawable(resName + "_white")
		);
	}
	
	public static StateListDrawable stateDrawableResource(String parentSubkey, 
			int parentFallbackNormalColor, int parentFallbackHighlightedColor, 
			String parentLightFallbackSubkey, int parentLightFallbackColor, 
			String resName) {
		// For example, resName "back" chooses between "back_normal_black" and "back_normal_white"
		// against the normal background. It chooses between "back_highlighted_black" and
		// "back_highlighted_white" against the highlighted background.
		Drawable normal = contrastingDrawableResource(parentSubkey + ".normal_background", parentFallbackNormalColor, parentLightFallbackSubkey, parentLightFallbackColor, resName + "_normal");
		Drawable highlighted = contrastingDrawableResource(parentSubkey + ".highlighted_background", parentFallbackHighlightedColor, parentLightFallbackSubkey, parentLightFallbackColor, resName + "_highlighted");
		return DrawableUtils.stateListDrawable(normal, highlighted);
	}
	
	// Widget Configurators
	public static void configureTextView(TextView textView, String prefix, String baseKey, int normalFallbackColor, int highligtedFallbackColor) {
		String myPrefix = prefix == null ? "" : prefix;
		String myBaseKey = baseKey == null ? "" : baseKey;
		String key = myPrefix + myBaseKey;
		// The joined key is passed with an empty base, so getLabel adds ".normal_color",
		// ".highlighted_color" and ".font" directly to it.
		ThemeLabel label = getLabel(key, "", normalFallbackColor, highligtedFallbackColor);
		ColorStateList colors = DrawableUtils.colorStateList(label.getNormalColor(), label.getHighlightedColor());
		textView.setTextColor(colors);
		// Links get the same pressed and normal colors as the body text.
		textView.setLinkTextColor(colors);
		textView.setTypeface(label.getFont());
	}
	
	public static void configureEditText(EditText editText, String prefix, String baseKey, int normalFallbackColor, int highligtedFallbackColor, int hintFallbackColor) {
		// TODO : Implement hint color. Will involve the creation of a custom EditText and the TextView implementation should inherit it (to be sure)
		configureTextView(editText, prefix, baseKey, normalFallbackColor, highligtedFallbackColor);
	}
	
	public static void configureCustomButton(int width, int height, CustomButton button, 
			String parentSubkey, double defaultCornerRadius, int parentNormalFallbackColor, int parentHighlightedFallbackColor, 
			String parentLightFallbackSubkey, int parentLightFallbackColor, 
			int imageWidth, int imageHeight, String imageFallbackSubkey, 
			String buttonText, int buttonNormalFallbackColor, int buttonHighlightedFallbackColor, int maxFontSize) {
		if (button == null) {
			Log.e("AdianteApps", "Trying to configure NULL CustomButton");
			return;
		}
		// A size of zero in both dimensions leaves the button's current size unchanged.
		if (width != 0 || height != 0) {
			button.setCustomButtonSize(width, height);
		}
		// The radius comes from "<parentSubkey>.corner_radius" and is shared by the normal and
		// highlighted backgrounds.
		double cornerRadius = getDouble(parentSubkey, ".corner_radius", defaultCornerRadius);
		button.setCustomButtonBackground(stateBackground(parentSubkey, ".state_background", parentNormalFallbackColor, parentHighlightedFallbackColor, cornerRadius));
		if (imageFallbackSubkey != null) {
			// The icon's contrast is judged against the same ".state_background" keys that draw
			// the button. Its dark or light variant therefore matches the background it sits on in
			// each state.
			StateListDrawable image = stateDrawableResource(parentSubkey + ".state_background", parentNormalFallbackColor, parentHighlightedFallbackColor, parentLightFallbackSubkey, parentLightFallbackColor, imageFallbackSubkey);
			button.setCustomButtonImage(imageWidth, imageHeight, image);
		}
		if (buttonText != null) {
			configureTextView(button.getCustomButtonTextView(), parentSubkey, ".text", buttonNormalFallbackColor, buttonHighlightedFallbackColor);
			button.setCustomButtonText(buttonText);
			// Announce the font size (in DIP)
			float labelSizePerHeight = (float)height / 2;
			if (labelSizePerHeight <= 0.01f) labelSizePerHeight = Float.MAX_VALUE;
			float labelSizePerWidth = (float)width / (float)(buttonText.length() == 0 ? 1 : buttonText.length());
			if (labelSizePerWidth <= 0.01f) labelSizePerWidth = Float.MAX_VALUE;
			int labelSize = (int)Math.floor(Math.min(Math.min(labelSizePerHeight, labelSizePerWidth), maxFontSize));
			button.getCustomButtonTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelSize);
		}
	}
	
	public static void configureImageNavBarButton(CustomButton button, String parentSubkey, 
			int normalFallbackColor, int highlightedFallbackColor, 
			String imageFallbackColorSubkey, int imageLightFallbackColor, String imageAlternateFallbackSubkey) {
		// Gives a fixed 30 by 30 button with a 20 by 20 icon and square corners by default. The
		// null text skips the label and its sizing.
		configureCustomButton(30, 30, button, parentSubkey, 0, normalFallbackColor, highlightedFallbackColor, 
				imageFallbackColorSubkey, imageLightFallbackColor, 
				20, 20, imageAlternateFallbackSubkey, null, 0, 0, 0);
	}
	
	public static void configureTextButton(int width, int height, CustomButton button, 
			String parentSubkey, int normalFallbackColor, int highlightedFallbackColor, 
			String buttonText, int buttonNormalFallbackColor, int buttonHighlightedFallbackColor, int maxFontSize) {
		// Passing null for the image subkey means no icon is built, so the light fallback
		// arguments "" and -1 are never read.
		configureCustomButton(width, height, button, parentSubkey, 0, normalFallbackColor, highlightedFallbackColor, 
				"", -1, 
				0, 0, null, buttonText, buttonNormalFallbackColor, buttonHighlightedFallbackColor, maxFontSize);
	}
}
