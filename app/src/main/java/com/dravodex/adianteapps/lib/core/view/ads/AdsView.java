package com.dravodex.adianteapps.lib.core.view.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.core.model.AppDescriptionAds;

/**
 * Stand-in for the ad network's banner, which is not rebuilt here: a banner-sized placeholder that
 * says it is an ad of the description's provider, and reports onAdLoaded() once it is shown.
 */
public class AdsView extends TextView {

	public interface AdsViewListener {
		void onAdLoaded();
	}

	private AdsViewListener listener;

	public AdsView(Activity ctx, AppDescriptionAds ads, AdsViewListener listener) {
		super(ctx);
		this.listener = listener;
		setText("Ad (" + ads.getProvider() + ")");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
		setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
		Log.i("AdianteApps", "Ads placeholder for ad unit " + ads.getAdUnitId());
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (listener != null) {
			// Cleared before the call, so onAdLoaded fires at most once, even if the view is
			// attached again or the callback attaches it.
			AdsViewListener shown = listener;
			listener = null;
			shown.onAdLoaded();
		}
	}

	/**
	 * After this, attaching the view no longer reports onAdLoaded.
	 */
	public void reportOnDestroy() {
		listener = null;
	}

}
