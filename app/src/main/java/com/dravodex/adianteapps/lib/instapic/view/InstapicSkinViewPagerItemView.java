/*
 * Shows one skin image in the skin pager, filling the whole page with a single ImageView. fillData
 * starts an asynchronous load through ImageStorageManager and keeps the returned token. The load
 * callback compares that token so that only the newest request may fill the image view.
 * getCurrentSkinBitmap later reads the loaded bitmap back out of the view for merging.
 */
package com.dravodex.adianteapps.lib.instapic.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.storagemanager.ImageStorageManager;
import com.dravodex.adianteapps.lib.instapic.model.InstapicSkin;

public class InstapicSkinViewPagerItemView extends RelativeLayout {

	// ----------------------------------------------------
	// ----- UI MEMBERS
	// ----------------------------------------------------
	private ImageView imageView = null;
	
	// ----------------------------------------------------
	// ----- MISCELLANEOUS INFO
	// ----------------------------------------------------
	private int asyncGetImageBitmapToken = 0;	

	// ----------------------------------------------------
	// ----- INSTAPIC SKIN VIEW PAGER ITEM VIEW CONSTRUCTOR
	// ----------------------------------------------------
	public InstapicSkinViewPagerItemView(Context context) {
		super(context);
		// set view layout params
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
                								   ViewGroup.LayoutParams.MATCH_PARENT));
		// image view
		this.imageView = new ImageView(context);
		this.imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
                												ViewGroup.LayoutParams.MATCH_PARENT));
		this.addView(imageView);
	}

	// ----------------------------------------------------
	// ----- INSTAPIC SKIN VIEW PAGER ITEM VIEW PUBLIC METHODS
	// ----------------------------------------------------
	public void fillData(InstapicSkin instapicSkinData) {
		// Releases any image already in the view before a new load starts.
		ImageStorageManager.recycleImageView(imageView);
		
		// Low and medium density screens load the skin at half size, with a sample size of 2.
		int sampleSize = (!Configuration.isDensityMedium() && !Configuration.isDensityLow()) ? 1 : 2;

		this.asyncGetImageBitmapToken = 
				ImageStorageManager.asyncGetBitmap(	instapicSkinData.getUrl(),
													ImageStorageManager.ImageStorageManagerPriority.RemoveMeWhenRequired,
													sampleSize,
													new ImageStorageManager.GetBitmapListener() {	
														// On error nothing is done, so the view stays empty
														// and getCurrentSkinBitmap returns null.
														@Override
														public void onError(int token, String url) {
														}								
														@Override
														public ImageView onOk(int token, String url) {
															// Returning null for a stale token means that result
															// is not placed in this view.
															if (token != asyncGetImageBitmapToken) {
																return null;
															}
															return imageView;
														}
													});
	}

	public Bitmap getCurrentSkinBitmap() {
		// Until the load finishes the drawable is null; a recycled bitmap is also treated as
		// absent.
		BitmapDrawable bitmapDrawable = (BitmapDrawable)this.imageView.getDrawable();
		
		if (bitmapDrawable != null) {
			Bitmap bitmap = bitmapDrawable.getBitmap();
			if ((bitmap != null) && (bitmap.isRecycled() == false)) {
				return bitmap;
			}
		}
		
		return null;
	}
}
