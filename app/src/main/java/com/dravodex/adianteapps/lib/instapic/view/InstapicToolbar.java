/*
 * Builds a toolbar with four buttons and switches it between two layouts: taking a picture (centre
 * take button, optional swap button on the right) and sharing it (new picture on the left, share
 * in the centre). buildUi creates and themes every button once, and each click is forwarded to the
 * required InstapicToolbarListener. The two mode methods only remove and add those existing
 * buttons through the GenericToolbar slots. The constructor ends in take-picture mode without the
 * swap button.
 */
package com.dravodex.adianteapps.lib.instapic.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.dravodex.adianteapps.lib.core.drawable.CustomGradientDrawable;
import com.dravodex.adianteapps.lib.core.drawable.DrawableUtils;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.theme.ThemeBackground;
import com.dravodex.adianteapps.lib.core.view.CustomButton;
import com.dravodex.adianteapps.lib.core.view.GenericToolbar;

public class InstapicToolbar extends GenericToolbar {

	// ----------------------------------------------------
	// ----- CONFIGURATION
	// ----------------------------------------------------
	private Integer forcedBackgroundColor = null;

	// ----------------------------------------------------
	// ----- UI MEMBERS
	// ----------------------------------------------------
	// buttons
	private CustomButton takePictureButton = null;
	/**
	 * Created once in buildUi and then only moved in or out of the toolbar slots by the mode
	 * methods.
	 */
	private CustomButton newPictureButton = null;
	private CustomButton sharePictureButton = null;
	private CustomButton cameraSwapButton = null;
	
	// ----------------------------------------------------
	// ----- INSTAPIC TOOLBAR LISTENER
	// ----------------------------------------------------
	public static interface InstapicToolbarListener {
		public void onTakePictureButtonClicked();
		public void onNewPictureButtonClicked();
		public void onSharePictureButtonClicked();
		public void onCameraSwapButtonClicked();
	}
	
	// ----------------------------------------------------
	// ----- CONSTRUCTOR
	// ----------------------------------------------------
	private InstapicToolbarListener instapicToolbarListener = null;
	
	/**
	 * A null listener is rejected, so the click handlers can call it directly.
	 */
	public InstapicToolbar(Context context, 
							InstapicToolbarListener instapicToolbarListener, 
							Integer forcedBackgroundColor) {
		super(context);
		
		if (instapicToolbarListener == null) {
			throw new RuntimeException("_instapicToolbarListener CANNOT be null");
		}
		this.instapicToolbarListener = instapicToolbarListener;		
		this.forcedBackgroundColor = forcedBackgroundColor;
		
		buildUi();
		
		// Starts in take-picture mode with the camera swap button hidden.
		this.setTakePictureMode(false);
	}
	
	// ----------------------------------------------------
	// ----- BUILD USER INTERFACE
	// ----------------------------------------------------
	private void buildUi() {		
        // --- background ---
		String buttonStyle = "toolbar.button1";
		// Default theme style keys and fallback colour, used unless a forced colour is given.
		String backgroundStyle = "toolbar.background";
		int backgroundColor = Color.BLACK;
		if (forcedBackgroundColor != null) {
			// Both gradient colours are the forced colour, so the outer container gets a plain
			// fill of that colour.
			ThemeBackground imageGradientBackground = new ThemeBackground(forcedBackgroundColor, forcedBackgroundColor, 0.5);
			CustomGradientDrawable background = new CustomGradientDrawable(imageGradientBackground, 0.0);
			DrawableUtils.setViewBackgroundDrawable(this.outerContainer, background);
			
			// Empty style names mean the theme styles are not applied, and the buttons use the
			// forced colour passed as backgroundColor.
			buttonStyle = "";
			backgroundStyle = "";
			
			backgroundColor = forcedBackgroundColor;
		}
        
		// --- take picture button (toolbar center) ---
		takePictureButton = new CustomButton(this.getContext());
		// Centre buttons are configured with 100, 30 and side buttons with 40, 30; all four share
		// the same style, background arguments and zero drawable size, and differ only in the
		// image key.
		DynamicTheme.configureCustomButton(	100, 30, 
											takePictureButton, 
											buttonStyle, 0.0, 
											0, 0, // drawable width and height
									 		backgroundStyle, backgroundColor, 100, 30,
									 		"take_picture", 
									 		null,
									 		0, 0, 0);
		// Each button forwards its click to one matching listener method and keeps no state of its
		// own.
		takePictureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				instapicToolbarListener.onTakePictureButtonClicked();
			}
		});
		
		// --- new picture button (toolbar left) ---
		newPictureButton = new CustomButton(this.getContext());
		DynamicTheme.configureCustomButton( 40, 30, 
											newPictureButton, 
											buttonStyle, 0.0,
											0, 0, // drawable width and height
										 	backgroundStyle, backgroundColor, 100, 30,
										 	"new_picture", 
										 	null,
										 	0, 0, 0);
		newPictureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				instapicToolbarListener.onNewPictureButtonClicked();
			}
		});
				
		// --- share picture button (toolbar center) ---
		sharePictureButton = new CustomButton(this.getContext());
		// Shares the centre slot with the take picture button; the mode methods make sure only one
		// of the two is shown there.
		DynamicTheme.configureCustomButton(	100, 30, 
											sharePictureButton, 
											buttonStyle, 0.0,
											0, 0, // drawable width and height
										 	backgroundStyle, backgroundColor, 100, 30,
										 	"share_big", 
										 	null,
										 	0, 0, 0);
		sharePictureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				instapicToolbarListener.onSharePictureButtonClicked();
			}
		});
		
		// --- camera swap button (toolbar right) ---
		cameraSwapButton = new CustomButton(this.getContext());
		DynamicTheme.configureCustomButton(	40, 30, 
											cameraSwapButton, 
											buttonStyle, 0.0,
											0, 0, // drawable width and height
									 		backgroundStyle, backgroundColor, 100, 30,
									 		"camera_swap", 
									 		null,
									 		0, 0, 0);
		cameraSwapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				instapicToolbarListener.onCameraSwapButtonClicked();
			}
		});
	}	
	
	// ----------------------------------------------------
	// ----- SET TOOLBAR VISIBLE BUTTONS TO TAKE A PICTURE
	// ----------------------------------------------------
	public void setTakePictureMode(boolean showCameraSwapButton) {
		// Share-mode buttons are removed before the take button is added to the centre slot.
		removeLeftView(newPictureButton);
		removeCenterView(sharePictureButton);
		addCenterView(takePictureButton);
		
		// The swap button is added only when requested, e.g. when the camera reports it can swap.
		if (showCameraSwapButton == true) {
			addRightView(cameraSwapButton);
		}
	}
	
	// ----------------------------------------------------
	// ----- SET TOOLBAR VISIBLE BUTTONS TO SHARE A PICTURE
	// ----------------------------------------------------
	public void setNewPictureShareMode() {
		// Reverses take-picture mode: the take and swap buttons leave, and the new picture and
		// share buttons take the left and centre slots.
		removeCenterView(takePictureButton);
		removeRightView(cameraSwapButton);	
		addLeftView(newPictureButton);
		addCenterView(sharePictureButton);
	}
}
