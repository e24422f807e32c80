/*
 * A clickable RelativeLayout wrapping an inflated R.layout.custom_button container that holds an
 * image view and a text label. At construction it gets default gray, black and white colors
 * through DynamicTheme. Callers then size it in dp, give it a state-list background, and fill the
 * image or the text; each of those setters also makes its part visible.
 */
package com.dravodex.adianteapps.lib.core.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.drawable.DrawableUtils;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;

/**
 *
 * Custom Button with an optional image and text label.
 *
 * @see com.dravodex.adianteapps.lib.core.view.GenericToolbar
 */
public class CustomButton extends RelativeLayout {

    private ImageView imageView;
    private RelativeLayout outerContainer;
    private TextView labelView;

    public CustomButton(Context context) {
        // Delegates to the two-argument constructor, so both paths run buildUi exactly once.
        this(context, null);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.buildUi();
    }

    private void buildUi() {
        // This outer view is made clickable so it receives click events itself.
        this.setClickable(true);

        outerContainer = (RelativeLayout) View.inflate(this.getContext(), R.layout.custom_button, null);
        imageView = (ImageView) outerContainer.findViewById(R.id.custom_button_image);
        labelView = (TextView) outerContainer.findViewById(R.id.custom_button_text);

        addView(outerContainer);
        
        // Applies default colors with empty theme keys; later DynamicTheme calls, such as those in
        // ActionBar, restyle the same button.
        DynamicTheme.configureTextButton(0, 0, this, "",
        		Color.GRAY, Color.BLACK, 
        		"", 
        		Color.WHITE, Color.WHITE, 0);
    }
   
	/**
	 * Arguments are in dp. For example, 40 by 30 is converted by Configuration.fromDipToPixels and
	 * applied to this view, the inflated container and the label, so the label covers the whole
	 * button area.
	 */
	public void setCustomButtonSize(int width, int height) {
		ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        if (layoutParams == null) {
            // Not yet attached to a parent; the 0x0 placeholder is overwritten just below.
            layoutParams = new ViewGroup.LayoutParams(0, 0);
        }
        layoutParams.width = Configuration.fromDipToPixels(width);
        layoutParams.height = Configuration.fromDipToPixels(height);
        this.setLayoutParams(layoutParams);
        
		// outerContainer already has params because addView in buildUi gave it default ones, so no
		// null check is needed here.
		layoutParams = outerContainer.getLayoutParams();
        layoutParams.width = Configuration.fromDipToPixels(width);
        layoutParams.height = Configuration.fromDipToPixels(height);
        outerContainer.setLayoutParams(layoutParams);
		
		// labelView's params come from the inflated layout.
		layoutParams = labelView.getLayoutParams();
        layoutParams.width = Configuration.fromDipToPixels(width);
        layoutParams.height = Configuration.fromDipToPixels(height);
        labelView.setLayoutParams(layoutParams);
	}
	
	
    /**
     * Set the background for the button
     *
     * @param stateDrawable
     */
    public void setCustomButtonBackground(StateListDrawable stateDrawable) {
    	DrawableUtils.setViewBackgroundDrawable(this, stateDrawable);
    }

    public void setCustomButtonImage(int width, int height, StateListDrawable stateDrawable) {
    	// Width and height are in dp, as in setCustomButtonSize. The cast below needs the image's
    	// parent in the layout to be a RelativeLayout. CENTER_IN_PARENT keeps the image centred
    	// whatever size the button has.
    	ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = Configuration.fromDipToPixels(width);
        layoutParams.height = Configuration.fromDipToPixels(height);
        
        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) layoutParams;
        relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        
        imageView.setLayoutParams(relativeLayoutParams);
        imageView.setImageDrawable(stateDrawable);
    	imageView.setVisibility(View.VISIBLE);
    }

    public void setCustomButtonText(String text) {
    	this.labelView.setText(text);
    	this.labelView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Exposes the label so callers can style it directly, for example its font or text size.
     */
    public TextView getCustomButtonTextView() {
    	return this.labelView;
    }
}
