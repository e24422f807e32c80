/*
 * Builds a scrolling detail screen for an event or place, with a title shown plain or over a
 * downloaded image, a category, the date and time, an address with a map button and the distance
 * to the user, a description, and a list of tappable child modules. The constructor inflates the
 * layout, binds its views, chooses between map mode and message mode, and applies the theme. Each
 * setter stores its value, recomputes that section's show flag and calls configureDataViews, which
 * re-derives the visibility of every section and separator from all stored state. User taps leave
 * through the listener passed to the constructor.
 */
package com.dravodex.adianteapps.lib.core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.DateUtil;
import com.dravodex.adianteapps.lib.core.helper.GooglePlayServicesHelper;
import com.dravodex.adianteapps.lib.core.helper.LocationUtil;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;
import com.dravodex.adianteapps.lib.core.model.AppModule;
import com.dravodex.adianteapps.lib.core.storagemanager.ImageStorageManager;
import com.dravodex.adianteapps.lib.core.theme.DynamicTheme;
import com.dravodex.adianteapps.lib.core.view.map.MapButtonFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.List;

public class LocationEventDetailsView extends RelativeLayout {
	/**
	 * Token of the latest title image request. The download callback hands over the image view
	 * only when its token equals this one, so an older request that finishes late cannot overwrite
	 * a newer image.
	 */
	private int asyncGetBitmapToken = 0;

	private RelativeLayout separatorUnderLocation;

	/**
	 * Keys under which DynamicTheme looks up colors and button styles for this view. The table key
	 * is also given to each child row and to the separator above the rows, so they share one
	 * style.
	 */
	public static final String LocationEventDetailsView_THEME_BUTTON = "button";
	public static final String LocationEventDetailsView_THEME_COLORSET = "colorset";
	public static final String LocationEventDetailsView_THEME_TABLE = "table1";

	private String title;
	private TextView titleAloneView;
	private RelativeLayout titleWithBackgroundContainer;
	private ImageView titleWithBackgroundImage;
	private RelativeLayout titleWithBackgroundTitleBackground;
	private TextView titleWithBackgroundTitle;
	/**
	 * Null or empty selects the plain title view; any other value puts the title over the image
	 * loaded from this URL.
	 */
	private String titleImageUrl = null;

	private LinearLayout categoryContainer;
	private ImageView categoryImage;
	private TextView categoryTitleView;
	private Bitmap categoryImageBitmap;
	private String categoryTitle;
	/**
	 * Each show flag is set by its own setter and read only by configureDataViews. All of them
	 * start false, so a section stays hidden until its setter receives data.
	 */
	private boolean showCategory = false;

	private RelativeLayout separatorUnderTitle;

	private ImageView datetimeIconView;
	private TextView dateView;
	private TextView timeView;
	private Date datetime;
	private RelativeLayout separatorUnderDatetime;
	private boolean showDatetime = false;
	private LinearLayout datetimeContainer;

	private ImageView locationIconView;
	private TextView addressView;
	private TextView distanceFromUserView;
	private MapButtonFragment mapButtonFragment;
	private TextView mapNotAvailableMessage;
	private CustomButton takeMeThereButton;
	private String address;
	private LatLng latLng;
	private boolean showLocation = false;
	private LinearLayout locationContainer;

	private ImageView descriptionIconView;
	private String description;
	private boolean showDescription = false;
	private LinearLayout descriptionContainer;
	private TextView descriptionView;

	private RelativeLayout separatorOverChildrenContainer;
	private LinearLayout childrenContainer;
	private List<AppModule> childModules;
	private boolean showChildModules = false;
	/**
	 * Read once in the constructor. buildUi uses it to decide whether the map and take-me-there
	 * buttons are wired or hidden behind a message.
	 */
	private boolean mapsV2Available;

	private LocationEventDetailsViewListener locationEventDetailsViewListener;

	/**
	 * Outgoing user actions. They are all delivered to the single listener supplied to the
	 * constructor.
	 */
	public interface LocationEventDetailsViewListener {
		void onMapButtonClicked();
		void onTakeMeThereButtonClicked();
		void onChildAppModuleClicked(AppModule rootAppModule);
	}

	/**
	 * A null listener is rejected here with a RuntimeException; otherwise it would fail only
	 * later, inside a click handler. mapsV2Available must be assigned before buildUi, because
	 * buildUi branches on it.
	 */
	public LocationEventDetailsView(Context context,
			LocationEventDetailsViewListener _locationEventDetailsViewListener) {
		super(context);
		if (_locationEventDetailsViewListener == null) {
			throw new RuntimeException(
					"_locationEventDetailsViewListener CANNOT be null");
		}
		this.locationEventDetailsViewListener = _locationEventDetailsViewListener;
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mapsV2Available = GooglePlayServicesHelper.isMapsV2Available();
		buildUi();
	}

	/**
	 * Inflates the layout and keeps references to its views. It then sizes the title image, sets
	 * up map mode or message mode, and themes everything. applyTheme runs last because it
	 * dereferences every bound view.
	 */
	private void buildUi() {
		ScrollView scrollView = (ScrollView) View.inflate(getContext(),
				R.layout.location_event_details, null);
		scrollView.setLayoutParams((new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)));
		addView(scrollView);

		this.titleAloneView = (TextView) scrollView.findViewById(R.id.location_event_details_title_alone);
		this.titleWithBackgroundContainer = (RelativeLayout) scrollView.findViewById(R.id.location_event_details_title_with_background_container);
		this.titleWithBackgroundImage = (ImageView) scrollView.findViewById(R.id.location_event_details_title_with_background_image);
		this.titleWithBackgroundTitleBackground = (RelativeLayout) scrollView.findViewById(R.id.location_event_details_title_with_background_title_background);
		this.titleWithBackgroundTitle = (TextView) scrollView.findViewById(R.id.location_event_details_title_with_background_title);
		this.categoryContainer = (LinearLayout) scrollView.findViewById(R.id.location_event_details_category_container);
		this.categoryImage = (ImageView) scrollView.findViewById(R.id.location_event_details_category_image);
		this.categoryTitleView = (TextView) scrollView.findViewById(R.id.location_event_details_category_title);
		this.separatorUnderTitle = (RelativeLayout) scrollView.findViewById(R.id.location_event_details_separator_under_title);
		this.datetimeContainer = (LinearLayout) scrollView.findViewById(R.id.location_event_details_datetime_container);
		this.datetimeIconView = (ImageView) scrollView.findViewById(R.id.location_event_details_datetime_icon);
		this.dateView = (TextView) scrollView.findViewById(R.id.location_event_details_date);
		this.timeView = (TextView) scrollView.findViewById(R.id.location_event_details_time);
		this.separatorUnderDatetime = (RelativeLayout) scrollView.findViewById(R.id.location_event_details_separator_under_datetime);
		this.locationContainer = (LinearLayout) scrollView.findViewById(R.id.location_event_details_location_container);
		this.locationIconView = (ImageView) scrollView.findViewById(R.id.location_event_details_location_icon);
		this.addressView = (TextView) scrollView.findViewById(R.id.location_event_details_address);
		this.distanceFromUserView = (TextView) scrollView.findViewById(R.id.location_event_details_distance_from_user);
		// The map button is a fragment, so it is looked up through the activity's support fragment
		// manager rather than in the inflated tree. The context must therefore be a
		// FragmentActivity, or this cast throws.
		this.mapButtonFragment = (MapButtonFragment) ((FragmentActivity) getContext()).getSupportFragmentManager()
						.findFragmentById(R.id.location_event_details_map_button);
		this.mapNotAvailableMessage = (TextView) scrollView.findViewById(R.id.location_event_details_map_not_available_message);
		this.takeMeThereButton = (CustomButton) scrollView.findViewById(R.id.location_event_details_take_me_there_button);
		this.separatorUnderLocation = (RelativeLayout) scrollView.findViewById(R.id.location_event_details_separator_under_location);
		this.descriptionContainer = (LinearLayout) scrollView.findViewById(R.id.location_event_details_description_container);
		this.descriptionIconView = (ImageView) scrollView.findViewById(R.id.location_event_details_description_icon);
		this.descriptionView = (TextView) scrollView.findViewById(R.id.location_event_details_description);
		this.separatorOverChildrenContainer = (RelativeLayout) scrollView.findViewById(R.id.location_event_details_separator_over_children_container);
		this.childrenContainer = (LinearLayout) scrollView.findViewById(R.id.location_event_details_children_container);

		// Done once at construction. The height depends only on the display, not on the data set
		// later.
		adjustTitleImageHeight();

		// Only in map mode do the buttons forward taps to the listener; in the other branch they
		// get no click handlers and are hidden.
		if (mapsV2Available) {
			mapNotAvailableMessage.setVisibility(View.GONE);
			takeMeThereButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					locationEventDetailsViewListener.onTakeMeThereButtonClicked();
				}
			});
			mapButtonFragment.setMapButtonFragmentListener(new MapButtonFragment.MapButtonFragmentListener() {
				@Override
				public void onMapButtonClicked() {
					locationEventDetailsViewListener.onMapButtonClicked();
				}
			});
		} else {
			// If maps v2 not available, hide the map fragment and the take me
			// there button and show the explanatory message.
			if (mapButtonFragment != null && mapButtonFragment.getView() != null) {
				mapButtonFragment.getView().setVisibility(View.GONE);
			}
			if (takeMeThereButton != null) {
				takeMeThereButton.setVisibility(View.GONE);
			}
			mapNotAvailableMessage.setText(R.string.maps_v2_not_available);
			mapNotAvailableMessage.setVisibility(View.VISIBLE);
		}

		applyTheme();
	}

	/**
	 * Scales the title image to a 320:200 ratio of the display width, halves it in landscape, and
	 * caps it at half the display height. For 720x1280 portrait: 200*720/320 = 450, below the cap
	 * of 640, so 450. For 1280x720 landscape: 800, halved to 400, capped at 360. Multiplying
	 * before dividing keeps integer precision. If the view has no LayoutParams, new match-parent
	 * ones are created, and their zero height is then overwritten.
	 */
	private void adjustTitleImageHeight() {
		ViewGroup.LayoutParams layoutParams = titleWithBackgroundImage.getLayoutParams();
		if (layoutParams == null) {
			layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, 0);
		}
		Point size = new Point();
		Configuration.getDisplaySize(size);
		int height = 200 * size.x / 320;
		if (Configuration.isOrientationLandscape()) {
			height = height / 2;
		}
		int maxHeight = size.y / 2;
		height = Math.min(height, maxHeight);
		layoutParams.height = height;
		titleWithBackgroundImage.setLayoutParams(layoutParams);
	}

	/**
	 * Each DynamicTheme call takes a theme key, a suffix and fallback colors. Colors on the
	 * map-unavailable message are fixed and not themed.
	 */
	private void applyTheme() {
		DynamicTheme.configureTextView(titleAloneView, LocationEventDetailsView_THEME_COLORSET, ".title", Color.BLACK, Color.WHITE);
		DynamicTheme.configureTextView(titleWithBackgroundTitle, LocationEventDetailsView_THEME_COLORSET, ".title", Color.BLACK, Color.WHITE);
		// Overrides whatever color the theme gave, so the title over the image is always white on
		// the half-transparent black strip set on the next line.
		titleWithBackgroundTitle.setTextColor(Color.WHITE);
		titleWithBackgroundTitleBackground.setBackgroundColor(Color.parseColor("#80000000"));
		DynamicTheme.configureTextView(categoryTitleView, LocationEventDetailsView_THEME_COLORSET, ".subtitle", Color.GRAY, Color.WHITE);
		separatorUnderTitle.setBackgroundColor(DynamicTheme.getColor(LocationEventDetailsView_THEME_COLORSET, ".separator_color", Color.GRAY));
		datetimeIconView.setImageDrawable(DynamicTheme.contrastingDrawableResource("screen_background.background", Color.WHITE, "screen_background.background", Color.WHITE, "datetime"));
		DynamicTheme.configureTextView(dateView, LocationEventDetailsView_THEME_COLORSET, ".title", Color.BLACK, Color.WHITE);
		DynamicTheme.configureTextView(timeView, LocationEventDetailsView_THEME_COLORSET, ".title", Color.BLACK, Color.WHITE);
		separatorUnderDatetime.setBackgroundColor(DynamicTheme.getColor(LocationEventDetailsView_THEME_COLORSET, ".separator_color", Color.GRAY));
		locationIconView.setImageDrawable(DynamicTheme.contrastingDrawableResource("screen_background.background", Color.WHITE, "screen_background.background", Color.WHITE, "location"));
		DynamicTheme.configureTextView(addressView, LocationEventDetailsView_THEME_COLORSET, ".subtitle", Color.GRAY, Color.WHITE);
		DynamicTheme.configureTextView(distanceFromUserView, LocationEventDetailsView_THEME_COLORSET, ".bright_text", Color.GRAY, Color.WHITE);
		mapNotAvailableMessage.setBackgroundColor(Color.GRAY);
		mapNotAvailableMessage.setTextColor(Color.WHITE);
		// The button label comes from a string resource, so it follows the app's locale.
		DynamicTheme.configureTextButton(0, 0, takeMeThereButton, LocationEventDetailsView_THEME_BUTTON, Color.GRAY, Color.BLACK, Configuration.getString(R.string.take_me_there), Color.WHITE, Color.WHITE, 14);
		separatorUnderLocation.setBackgroundColor(DynamicTheme.getColor(LocationEventDetailsView_THEME_COLORSET, ".separator_color", Color.GRAY));
		descriptionIconView.setImageDrawable(DynamicTheme.contrastingDrawableResource("screen_background.background", Color.WHITE, "screen_background.background", Color.WHITE, "description"));
		DynamicTheme.configureTextView(descriptionView, LocationEventDetailsView_THEME_COLORSET, ".text", Color.GRAY, Color.WHITE);
		// Uses the table key, unlike the other separators, so it matches the child rows themed
		// with the same key.
		separatorOverChildrenContainer.setBackgroundColor(DynamicTheme.getColor(LocationEventDetailsView_THEME_TABLE, ".separator_color", Color.GRAY));
	}

	/**
	 * Every setter re-runs configureDataViews, so the setters can be called in any order. Whether
	 * the title appears plain or over the image depends on titleImageUrl at each call.
	 */
	public void setTitle(String title) {
		this.title = title;
		configureDataViews();
	}

	/**
	 * While a URL is set, configureDataViews reloads the image on every setter call. Each reload
	 * is a new request, and the token check keeps only the last one.
	 */
	public void setTitleImageUrl(String titleImageUrl) {
		this.titleImageUrl = titleImageUrl;
		configureDataViews();
	}

	/**
	 * The section is shown whenever the title is non-empty, even if the bitmap is null.
	 */
	public void setCategory(String categoryTitle, Bitmap categoryImageBitmap) {
		this.categoryTitle = categoryTitle;
		this.categoryImageBitmap = categoryImageBitmap;
		if (!StringHelper.isNullOrEmpty(categoryTitle)) {
			showCategory = true;
		} else {
			showCategory = false;
		}
		configureDataViews();
	}

	public void setDatetime(Date _datetime) {
		this.datetime = _datetime;
		if (_datetime != null) {
			showDatetime = true;
		} else {
			showDatetime = false;
		}
		configureDataViews();
	}

	/**
	 * The map is centered at zoom 15, and the coordinates are stored in every case. The location
	 * section, and with it the distance, stays hidden when the address is null or empty.
	 */
	public void setLocation(double latitude, double longitude, String address) {
		latLng = new LatLng(latitude, longitude);
		mapButtonFragment.setMapButtonCenter(latLng, 15);
		this.address = address;
		if (!StringHelper.isNullOrEmpty(address)) {
			showLocation = true;
		} else {
			showLocation = false;
		}
		configureDataViews();
	}

	public void setDescription(String _description) {
		this.description = _description;
		if (!StringHelper.isNullOrEmpty(description)) {
			showDescription = true;
		} else {
			showDescription = false;
		}
		configureDataViews();
	}

	/**
	 * Rows are rebuilt only for a non-empty list. On null or empty, the old rows are left in the
	 * container but hidden through the flag. Each row's click reports the module captured for that
	 * row.
	 */
	public void setChildModules(List<AppModule> _childModules) {
		this.childModules = _childModules;
		if (this.childModules != null && this.childModules.size() > 0) {
			showChildModules = true;
			childrenContainer.removeAllViews();
			for (final AppModule childAppModule : this.childModules) {
				LocationEventDetailsChildView childView = new LocationEventDetailsChildView(getContext(), LocationEventDetailsView_THEME_TABLE);
				childView.fillItem(childAppModule);
				childView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						locationEventDetailsViewListener.onChildAppModuleClicked(childAppModule);
					}
				});
				childrenContainer.addView(childView);
			}
		} else {
			showChildModules = false;
		}
		configureDataViews();
	}

	/**
	 * Recomputes the whole screen from stored state, so it is safe to call repeatedly. The title
	 * mode is checked first, then each section in screen order.
	 */
	private void configureDataViews() {
		if (StringHelper.isNullOrEmpty(titleImageUrl)) {
			titleAloneView.setText(title);
			titleAloneView.setVisibility(View.VISIBLE);
			titleWithBackgroundContainer.setVisibility(View.GONE);
		} else {
			titleAloneView.setVisibility(View.GONE);
			titleWithBackgroundTitle.setText(title);
			loadTitleBackgroundImage();
			titleWithBackgroundContainer.setVisibility(View.VISIBLE);
		}
		if (showCategory) {
			categoryContainer.setVisibility(View.VISIBLE);
			categoryImage.setImageBitmap(categoryImageBitmap);
			categoryTitleView.setText(categoryTitle);
		} else {
			categoryContainer.setVisibility(View.GONE);
		}
		// The separator under the title is hidden when the image title has no category under it,
		// or when no date, location or description follows. With a URL and an empty category it is
		// hidden. With no URL, a category and only a description, it is shown.
		if (
			(
				!StringHelper.isNullOrEmpty(titleImageUrl) &&
				!showCategory
			) ||
			(
				!showDatetime &&
				!showLocation &&
				!showDescription
			)
		) {
			separatorUnderTitle.setVisibility(View.GONE);
		} else {
			separatorUnderTitle.setVisibility(View.VISIBLE);
		}
		if (showDatetime) {
			dateView.setText(DateUtil.fullDateWithDayOfWeek(datetime));
			timeView.setText(DateUtil.time(datetime));
			datetimeContainer.setVisibility(View.VISIBLE);
			// A separator is shown only when a later section among location and description is
			// visible too, so none is left dangling at the end.
			if (showLocation || showDescription) {
				separatorUnderDatetime.setVisibility(View.VISIBLE);
			} else {
				separatorUnderDatetime.setVisibility(View.GONE);
			}
		} else {
			datetimeContainer.setVisibility(View.GONE);
			separatorUnderDatetime.setVisibility(View.GONE);
		}
		if (showLocation) {
			addressView.setText(address);
			locationContainer.setVisibility(View.VISIBLE);
			// Mirrors the date rule: the separator under the location exists only to divide it
			// from a visible description.
			if (showDescription) {
				separatorUnderLocation.setVisibility(View.VISIBLE);
			} else {
				separatorUnderLocation.setVisibility(View.GONE);
			}
		} else {
			locationContainer.setVisibility(View.GONE);
			separatorUnderLocation.setVisibility(View.GONE);
		}
		if (showDescription) {
			descriptionView.setText(description);
			descriptionContainer.setVisibility(View.VISIBLE);
		} else {
			descriptionContainer.setVisibility(View.GONE);
		}
		// The children's separator and container switch together. A stale non-empty container
		// stays hidden once the flag is false.
		if (showChildModules) {
			separatorOverChildrenContainer.setVisibility(View.VISIBLE);
			childrenContainer.setVisibility(View.VISIBLE);
		} else {
			separatorOverChildrenContainer.setVisibility(View.GONE);
			childrenContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * The token is reset to 0 before the old image is recycled and hidden, so a callback already
	 * in flight no longer matches. INVISIBLE keeps the image's space in the layout. asyncGetBitmap
	 * returns the token for the new request.
	 */
	private void loadTitleBackgroundImage() {
		asyncGetBitmapToken = 0;
		ImageStorageManager.recycleImageView(titleWithBackgroundImage);
		titleWithBackgroundImage.setVisibility(View.INVISIBLE);
		if (!StringHelper.isNullOrEmpty(titleImageUrl)) {
			asyncGetBitmapToken = ImageStorageManager.asyncGetBitmap(titleImageUrl, ImageStorageManager.ImageStorageManagerPriority.RemoveOthersIfPossible, new ImageStorageManager.GetBitmapListener() {
						@Override
						public ImageView onOk(int token, String url) {
							// Returning the view tells the storage manager where to put the
							// bitmap; returning null drops an outdated result. onError does
							// nothing here.
							if (token == asyncGetBitmapToken) {
								return titleWithBackgroundImage;
							} else {
								return null;
							}
						}

						@Override
						public void onError(int token, String url) {
						}
					});
		}
	}

	/**
	 * Ignores a null location and any call made before a location with an address. latLng is never
	 * null here, because showLocation becomes true only in setLocation, after latLng is assigned.
	 */
	public void updateUserLocation(Location userLocation) {
		if (showLocation && userLocation != null) {
			distanceFromUserView.setText(LocationUtil.getReadableDistance(userLocation, latLng.latitude, latLng.longitude));
		}
	}
}
