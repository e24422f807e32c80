/*
 * Builds a themed toolbar as a RelativeLayout sized by orientation. It inflates
 * R.layout.generic_toolbar and keeps references to its left, right and center rows, so screens can
 * add and remove their own views. The background comes from the "toolbar" theme entries and falls
 * back to black. Unlike ActionBar it has no controls of its own. Every add method ignores a view
 * already in the target row, and center views are spaced only between one another.
 */
package com.dravodex.adianteapps.lib.core.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.drawable.CustomGradientDrawable;
import com.dravodex.adianteapps.lib.core.drawable.DrawableUtils;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.theme.ThemeBackground;

public class GenericToolbar extends RelativeLayout {


    protected RelativeLayout outerContainer;
    protected LinearLayout leftButtons; 
    protected RelativeLayout containerBetweenButtons;
	protected LinearLayout rightButtons;
    protected LinearLayout centerButtons;
    /**
     * Theme key prefix; protected, so subclasses can read it.
     */
    protected static final String GenericToolbar_THEME_TOOLBAR = "toolbar";
    
    public GenericToolbar(Context context) {
        super(context);

        // Called before buildUi. The view has no parent yet, so new params with MATCH_PARENT width
        // and the orientation height are created.
        setOrientationBasedHeight();

        this.buildUi();
    }

    private void buildUi() {

    	//Create outerContainer
        outerContainer = (RelativeLayout) View.inflate(this.getContext(), R.layout.generic_toolbar, null);
        addView(outerContainer);

        //Get left View Container
        leftButtons = (LinearLayout) outerContainer.findViewById(R.id.generic_toolbar_left_buttons);
 
        //Get container between buttons
        containerBetweenButtons = (RelativeLayout) outerContainer.findViewById(R.id.generic_toolbar_container_between_buttons);

        //Get Right View Container
        rightButtons = (LinearLayout) outerContainer.findViewById(R.id.generic_toolbar_right_buttons);
        
        //Center Buttons
        centerButtons = (LinearLayout) outerContainer.findViewById(R.id.generic_toolbar_center_buttons);
        
        applyTheme();
    }
    
    /**
     * Same rule as in ActionBar: 32dp in landscape, 44dp in portrait, reapplied to any existing
     * params; it can be run again after an orientation change.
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
        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.height = Configuration.fromDipToPixels(heightDp);
        this.setLayoutParams(layoutParams);
    }
    
    private void applyTheme()
    {
    	ThemeBackground backgroundTheme = DynamicTheme.getBackground(GenericToolbar_THEME_TOOLBAR, ".background", Color.BLACK);
    	CustomGradientDrawable gradient = new CustomGradientDrawable(backgroundTheme, 0.0);
    	DrawableUtils.setViewBackgroundDrawable(outerContainer, gradient);
    }

	public void addLeftView(View v) {
		// Re-adding a view already in this row returns early, so the view is neither moved nor
		// given a second margin. A view held by any other parent still makes addView throw
		// IllegalStateException.
		if (v.getParent() == leftButtons) {
			return;
		}
		
    	LinearLayout.LayoutParams layoutParams = null;
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(Configuration.fromDipToPixels(5), 0, 0, 0);
		leftButtons.addView(v, layoutParams);
	}
    
    public void removeLeftView(View v) {
    	leftButtons.removeView(v);
	}
    
    /**
     * Same guard as addLeftView, with the 5dp margin on the right so the last view stays off the
     * toolbar's right edge.
     */
    public void addRightView(View v) {
    	if (v.getParent() == rightButtons) {
    		return;
    	}
    	LinearLayout.LayoutParams layoutParams = null;
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, Configuration.fromDipToPixels(5), 0);
		rightButtons.addView(v, layoutParams);
	}
    
    public void removeRightView(View v) {
    	rightButtons.removeView(v);
	}

    public void addCenterView(View v) {
    	if (v.getParent() == centerButtons) {
    		return;
    	}
    	// Only views after the first get a 5dp left margin, so spacing appears between center
    	// views and not before them; adding A then B gives A 0 and B 5dp. Margins are fixed at
    	// insertion and are not recomputed when a view is removed.
    	int leftMargin = 0;
    	if (centerButtons.getChildCount() > 0) {
    		leftMargin = Configuration.fromDipToPixels(5);
    	}
    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
		layoutParams.setMargins(leftMargin, 0, 0, 0);
		centerButtons.addView(v, layoutParams);
	}

    public void removeCenterView(View v) {
    	centerButtons.removeView(v);
	}
}
