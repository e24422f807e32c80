/*
 * Shows one module of an app description: the module id from the launch extras selects an
 * AppModule, and its title goes into the action bar. After the parent builds the action-bar
 * layout, buildUi inflates the module layout into the parent's main container and adds an optional
 * privacy-policy link, watermark and ads view. applyTheme then paints backgrounds from
 * DynamicTheme. Cookies are stored on every pause, and when this app's description finishes
 * updating, the activity closes itself without a transition.
 */
package com.dravodex.adianteapps.lib.core.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.drawable.CustomGradientDrawable;
import com.dravodex.adianteapps.lib.core.drawable.DrawableUtils;
import com.dravodex.adianteapps.lib.core.helper.ActivityLauncherHelper;
import com.dravodex.adianteapps.lib.core.helper.CookieHelper;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.dravodex.adianteapps.lib.core.model.AppModule;
import com.dravodex.adianteapps.lib.core.model.BaseModel;
import com.dravodex.adianteapps.lib.core.storagemanager.ImageStorageManager;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.view.ads.AdsView;

import java.util.Locale;

public class AppModuleBaseActivity extends AppBaseActivity implements AdsView.AdsViewListener {

	/**
	 * The module id goes into the extras first, then AppBaseActivity.start adds app_code and
	 * launches, so both keys travel in one Bundle.
	 */
	public static void start(Activity originActivity, Class<? extends AppModuleBaseActivity> destinationActivityClass, int appCode, int appModuleId, Bundle parameters)
	{
		if (parameters==null || Bundle.EMPTY.equals(parameters))
			parameters = new Bundle();
		parameters.putInt("app_module_id", appModuleId);
		AppBaseActivity.start(originActivity, destinationActivityClass, appCode, parameters);
	}

	// State
	protected int appModuleId = 0;
	protected AppModule appModule = null;

	// UI
	protected RelativeLayout appModuleBaseActivityOuterContainer = null;
	private ImageView appModuleBaseActivityBackgroundImage = null;
	/**
	 * Identifies the latest async background request, so a late callback from an older one is
	 * ignored.
	 */
	private int backgroundImageToken = 0;
	protected RelativeLayout appModuleBaseActivityMainContainer = null;
	private TextView appModuleBaseActivityPrivacyPolicyView = null;
	protected boolean showPrivacyPolicyView = false;
	private ImageView appModuleBaseActivityWatermarkImage = null;
	protected boolean initiallyShowWatermark = false;
	private RelativeLayout appModuleBaseActivityAdsContainer = null;
	protected boolean initiallyShowAds = false;
	protected AdsView adsView = null;

	@Override
	protected void onPreCreateActivity(Bundle savedInstanceState)
	{
		super.onPreCreateActivity(savedInstanceState);
		// Runs after super, so appDescription is already loaded. Subclasses can then change the
		// flag defaults below after their own super call.
		loadInputParams();
		initiallyShowWatermark = false;
		initiallyShowAds = true;
	}

	@Override
	protected void onCreateActivity(Bundle savedInstanceState)
	{
		// super builds the action-bar layout, which must exist before buildUi adds to its main
		// container.
		super.onCreateActivity(savedInstanceState);
		buildUi();
		applyTheme();
		initializeActivity();
	}

	@Override
	protected void onPause()
	{
		// Cookies are stored every time the activity leaves the foreground, not only on destroy.
		CookieHelper.storeCookies();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// adsView exists only when ads were shown, hence the null check.
		if (adsView!=null)
			adsView.reportOnDestroy();
		super.onDestroy();
	}

	@Override
	protected void onAppDescriptionUpdateFinished()
	{
		Log.d("AdianteApps", "App update FINISHED (" + appDescription.getTitle() + ")");
		// Closes without the slide transition. The root module in AppModuleStartBaseActivity
		// overrides this to ask for a restart instead.
		finishWithoutTransition();
	}

	private void loadInputParams()
	{
		// Get params from intent
		Bundle bundle = getIntent().getExtras();

		if (bundle==null || !bundle.containsKey("app_module_id"))
			throw new RuntimeException("app_module_id is MANDATORY");
		appModuleId = bundle.getInt("app_module_id");

		// Get appModule from appDescription
		try
		{
			// appDescription was set by AppBaseActivity's loadInputParams in the super call. A
			// module id it lacks is turned into a RuntimeException, which CoreActivity.onCreate
			// reports through ErrorCoreActivity.
			appModule = appDescription.getAppModule(appModuleId);
		}
		catch (BaseModel.ModelException e)
		{
			throw new RuntimeException("appModule should be reacheable at this point!", e);
		}
	}

	private void buildUi()
	{
		// Main view
		LinearLayout appModuleBaseActivityContainer = (LinearLayout)View.inflate(this, R.layout.app_module_base_activity, null);

		actionBarCoreActivityMainContainer.addView(appModuleBaseActivityContainer);

		// Outer container
		appModuleBaseActivityOuterContainer = (RelativeLayout)appModuleBaseActivityContainer.findViewById(R.id.app_module_base_outer_container);

		// Background image
		appModuleBaseActivityBackgroundImage = (ImageView)appModuleBaseActivityContainer.findViewById(R.id.app_module_base_background_image);

		// Main container
		appModuleBaseActivityMainContainer = (RelativeLayout)appModuleBaseActivityContainer.findViewById(R.id.app_module_base_main_container);

		// Privacy policy
		configurePrivacyPolicyView(appModuleBaseActivityContainer);

		// Watermark
		appModuleBaseActivityWatermarkImage = (ImageView)appModuleBaseActivityContainer.findViewById(R.id.app_module_base_watermark_image);
		// The watermark is shown only when a subclass sets the flag. Otherwise it keeps its layout
		// visibility and gets no click handler.
		if (initiallyShowWatermark)
		{
			appModuleBaseActivityWatermarkImage.setVisibility(View.VISIBLE);
			appModuleBaseActivityWatermarkImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// The app code fills the utm_source value, so appCode 42 yields app42.
					String watermarkClickUrl = String.format(Locale.US, "http://www.watermark-site.example/?utm_source=app%d&utm_medium=android&utm_content=watermark&utm_campaign=in-apps-links", appCode);
					ActivityLauncherHelper.launchUrlOnExternalApp(AppModuleBaseActivity.this, watermarkClickUrl);
				}
			});
		}

		// Ads
		appModuleBaseActivityAdsContainer = (RelativeLayout)appModuleBaseActivityContainer.findViewById(R.id.app_module_base_ads_container);
		// Ads need all three: the flag, a non-null ads object and hasAds() returning true.
		// Otherwise the container stays as in the layout and adsView stays null.
		if (initiallyShowAds && appDescription.getAds()!=null && appDescription.getAds().hasAds())
		{
			// This activity is passed as the listener, so onAdLoaded below is called back.
			adsView = new AdsView(this, appDescription.getAds(), this);
			appModuleBaseActivityAdsContainer.addView(adsView);
			appModuleBaseActivityAdsContainer.setVisibility(View.VISIBLE);
		}
	}

	private void configurePrivacyPolicyView(LinearLayout appModuleBaseActivityContainer)
	{
		// Both the flag and a non-empty URL are required; otherwise the view is left untouched.
		if (!showPrivacyPolicyView)
			return;
		// Final so the click listener can capture it.
		final String privacyPolicyUrl = appDescription.getPrivacyPolicyUrl();
		if (StringHelper.isNullOrEmpty(privacyPolicyUrl))
			return;
		appModuleBaseActivityPrivacyPolicyView = (TextView)appModuleBaseActivityContainer.findViewById(R.id.app_module_base_privacy_policy);
		appModuleBaseActivityPrivacyPolicyView.setText(R.string.privacy_policy);
		DrawableUtils.setViewBackgroundDrawable(appModuleBaseActivityPrivacyPolicyView, new CustomGradientDrawable(0.5f, 0.0f, Color.parseColor("#00000000"), 0.5f, 1.0f, Color.parseColor("#60000000"), 0.6f, 0.0));
		appModuleBaseActivityPrivacyPolicyView.setTextColor(DrawableUtils.colorStateList(Color.parseColor("#AAFFFFFF"), Color.parseColor("#FFFFFFFF")));
		appModuleBaseActivityPrivacyPolicyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				ActivityLauncherHelper.launchUrlOnExternalApp(AppModuleBaseActivity.this, privacyPolicyUrl);
			}
		});
		appModuleBaseActivityPrivacyPolicyView.setVisibility(View.VISIBLE);
	}

	private void applyTheme()
	{
		appModuleBaseActivityOuterContainer.setBackgroundColor(Color.WHITE);

		// Background image
		String backgroundImageUrl = DynamicTheme.getResourceUrl("screen_background", ".image", null);
		// A null URL means the theme has no background image, and the image view stays as in the
		// layout.
		if (backgroundImageUrl!=null)
		{
			appModuleBaseActivityBackgroundImage.setVisibility(View.VISIBLE);
			// Sync get
			Bitmap backgroundImageBitmap = ImageStorageManager.syncGetBitmap(backgroundImageUrl);
			if (backgroundImageBitmap!=null)
			{
				appModuleBaseActivityBackgroundImage.setImageBitmap(backgroundImageBitmap);
			}
			else
			{
				// Async get, in case that sync wasn't ok
				backgroundImageToken = ImageStorageManager.asyncGetBitmap(backgroundImageUrl, ImageStorageManager.ImageStorageManagerPriority.DontDareRemoveMe, new ImageStorageManager.GetBitmapListener() {
					@Override
					public ImageView onOk(int token, String url)
					{
						// A stale token returns null instead of the view, so only the most recent
						// request can fill the background.
						if (token!=backgroundImageToken)
							return(null);
						return appModuleBaseActivityBackgroundImage;
					}
					@Override
					public void onError(int token, String url)
					{
						// Nothing to do
					}
				});
			}
		}

		// Screen background
		Drawable screenBackgroundDrawable = DynamicTheme.getGradientBackground("screen_background", ".background", Color.WHITE, 0.0);
		DrawableUtils.setViewBackgroundDrawable(appModuleBaseActivityMainContainer, screenBackgroundDrawable);
	}

	private void initializeActivity()
	{
		// Action bar
		actionBar.showTitle(appModule.getTitle());
	}

	@Override
	public void onAdLoaded()
	{
		// This method is here only because of the AdsViewListener interface, and could be overriden by children when needed
	}

}
