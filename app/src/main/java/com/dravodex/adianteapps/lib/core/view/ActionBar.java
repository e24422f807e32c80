/*
 * Builds a themed navigation bar as a RelativeLayout. The constructor sizes it for the current
 * orientation, inflates R.layout.action_bar, looks up the left and right button rows, the back
 * button, the title and the spinner, and colors them from the "navigation_bar" theme entries.
 * forceCustomColor can later replace those theme colors with caller-supplied ones. Screens then
 * show or hide the back button, title and spinner, and add their own views to either side.
 */
package com.dravodex.adianteapps.lib.core.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.drawable.CustomGradientDrawable;
import com.dravodex.adianteapps.lib.core.drawable.DrawableUtils;
import com.dravodex.adianteapps.lib.core.helper.ColorHelper;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.theme.ThemeBackground;

public class ActionBar extends RelativeLayout {


    protected RelativeLayout outerContainer;
    protected LinearLayout leftButtons; 
    protected CustomButton backButton; 
    protected TextView title;
	protected LinearLayout rightButtons;
    protected ProgressBar spinningWheel;
    /**
     * Theme key prefix; lookups append suffixes such as ".background" and ".text".
     */
    private static final String ActionBar_THEME_NAVBAR = "navigation_bar";
    public ActionBar(Context context) {
        super(context);

        // The view has no parent yet, so getLayoutParams is null here and
        // setOrientationBasedHeight creates fresh params.
        setOrientationBasedHeight();

        this.buildUi();
    }

    private void buildUi() {

        outerContainer = (RelativeLayout) View.inflate(this.getContext(),
        	R.layout.action_bar, null);
        // Every lookup below goes through outerContainer, so the layout must contain each id with
        // the cast type, or a ClassCastException is thrown.
        addView(outerContainer);

        //Get leftButtons
        leftButtons = (LinearLayout) outerContainer.findViewById(R.id.action_bar_left_buttons);
 
        //Get backButton
        backButton = (CustomButton) outerContainer.findViewById(R.id.action_bar_back_button);

        //Get title
        title = (TextView) outerContainer.findViewById(R.id.action_bar_title);

        //Get spinningWheel
        spinningWheel = (ProgressBar) outerContainer.findViewById(R.id.action_bar_spinning_wheel);
        
        //Get rightButtons
        rightButtons = (LinearLayout) outerContainer.findViewById(R.id.action_bar_right_buttons);
        
        // Theming needs all the child references set above, so it runs only after the lookups.
        applyTheme();

        //Clear title
        title.setText(""); 
    }
    
    /**
     * Public and re-runnable, for example after a rotation: landscape gives 32dp and portrait
     * 44dp, converted to pixels by Configuration.fromDipToPixels.
     */
    public void setOrientationBasedHeight() {
    	int heightDp = (Configuration.isOrientationLandscape() ? 32 : 44);
    	
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        if (layoutParams == null) {
        	// No layout params yet - create our own
            layoutParams = new ViewGroup.LayoutParams(
            		LayoutParams.MATCH_PARENT,
            		Configuration.fromDipToPixels(heightDp));
        }
        // Width and height are reapplied even to existing params, so params set earlier by a
        // parent are overwritten with MATCH_PARENT and the new height.
        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.height = Configuration.fromDipToPixels(heightDp);
        this.setLayoutParams(layoutParams);
    }

    private void applyTheme()
    {
    	// Falls back to Color.BLACK when the theme gives no navigation bar background.
    	ThemeBackground backgroundTheme = DynamicTheme.getBackground(ActionBar_THEME_NAVBAR, ".background", Color.BLACK);
    	CustomGradientDrawable gradient = new CustomGradientDrawable(backgroundTheme, 0.0);
    	DrawableUtils.setViewBackgroundDrawable(outerContainer, gradient);
    	
    	// The back button is styled from the same background key as the bar, with Color.BLACK as
    	// fallback and the "navbar_back" image name.
    	DynamicTheme.configureCustomButton(40, 30, backButton, "",
    			0.0, 0, 0, ActionBar_THEME_NAVBAR + ".background", Color.BLACK,
    			30, 30, "navbar_back", null, 0, 0, 0);
    	
    	DynamicTheme.configureTextView(title, ActionBar_THEME_NAVBAR, ".text", Color.WHITE, -1);
    	
    	try {
    		// The result of contrastingObject is cast to Integer. If anything in this block fails,
    		// including that cast or a null indeterminate drawable, the exception is swallowed and
    		// the spinner keeps its current look.
    		int spinningWheelColor = ((Integer) DynamicTheme.contrastingObject(ActionBar_THEME_NAVBAR + ".background", 0, "", Color.BLACK, Color.LTGRAY, Color.WHITE)).intValue();
    		// MULTIPLY scales the drawable's own colors by the chosen color instead of painting
    		// over them.
    		spinningWheel.getIndeterminateDrawable().setColorFilter(spinningWheelColor, PorterDuff.Mode.MULTIPLY);
    	} catch (Throwable t) {
    		// ignore
    	}
    }
    
    public void forceCustomColor(int customColor, int customTextColor) {
    	// The same color at both ends gives a flat fill. For example, forceCustomColor(Color.RED,
    	// Color.WHITE) paints a plain red bar with white title text in place of the theme
    	// background.
    	ThemeBackground gradientBackground = new ThemeBackground(customColor, customColor, 0.5d);
    	CustomGradientDrawable gradient = new CustomGradientDrawable(gradientBackground, 0.0);
    	DrawableUtils.setViewBackgroundDrawable(outerContainer, gradient);
    	
    	DynamicTheme.configureCustomButton(40, 30, backButton, "",
    			0.0, 0, 0, 
    			"", 
    			customColor,
    			30, 30, "navbar_back", null, 0, 0, 0);
    	
    	// Empty theme keys are passed, and customTextColor fills both color arguments.
    	DynamicTheme.configureTextView(title, "", "", customTextColor, customTextColor);
    	
    	try {
    		// The spinner color comes from customColor through ColorHelper instead of from the
    		// theme; failures are swallowed as in applyTheme.
    		int spinningWheelColor = ((Integer) ColorHelper.contrastingObject(customColor, Color.LTGRAY, Color.WHITE)).intValue();
    		spinningWheel.getIndeterminateDrawable().setColorFilter(spinningWheelColor, PorterDuff.Mode.MULTIPLY);
    	} catch (Throwable t) {
    		// ignore
    	}
    }
    
    public void showBackButton(OnClickListener listener) {
    	backButton.setOnClickListener(listener);
		backButton.setVisibility(View.VISIBLE);
    }
    
    /**
     * Keeps whatever click listener was set before, if any.
     */
    public void showBackButton() {
		backButton.setVisibility(View.VISIBLE);
    }
    
    public void hideBackButton() {
    	backButton.setVisibility(View.GONE);
    }
    
    public void showTitle(String titleText) {
    	title.setText(titleText);
    	title.setVisibility(View.VISIBLE);
    }
    
    public void hideTitle() {
    	// INVISIBLE, unlike the GONE used for the back button and spinner, keeps the title's space
    	// in the layout, so neighbouring views do not shift.
    	title.setVisibility(View.INVISIBLE);
    }
    
    public void showSpinningWheel(OnClickListener listener) {
    	spinningWheel.setOnClickListener(listener);
    	spinningWheel.setVisibility(View.VISIBLE);
    }
    
    public void hideSpinningWheel() {
    	spinningWheel.setVisibility(View.GONE);
    }
    
    /**
     * Each view gets a 5dp left margin, which spaces it from the previous view or the left edge.
     * The view must not already have a parent, or addView throws IllegalStateException.
     */
    public void addLeftView(View v) {
    	LinearLayout.LayoutParams layoutParams = null;
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(Configuration.fromDipToPixels(5), 0, 0, 0);
		leftButtons.addView(v, layoutParams);
	}
    
    public void removeLeftView(View v) {
    	leftButtons.removeView(v);
	}
    
    /**
     * Mirrors addLeftView but puts the 5dp margin on the right.
     */
    public void addRightView(View v) {
    	LinearLayout.LayoutParams layoutParams = null;
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, Configuration.fromDipToPixels(5), 0);
		rightButtons.addView(v, layoutParams);
	}
    
    public void removeRightView(View v) {
    	rightButtons.removeView(v);
	}
    
}
