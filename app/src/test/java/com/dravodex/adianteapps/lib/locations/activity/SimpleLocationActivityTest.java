/*
 * Robolectric tests of the single-place screen reached through the "Visit us" menu entry, and of
 * the full map it opens, against a TestBackend started for each test. Its static helpers are also
 * used by LocationsActivityTest: open launches the standalone main activity only while the Host
 * stack is empty and then taps a menu title, share taps the share button and unwraps the shared
 * text from the chooser intent, and shows tells whether a view of the top activity is visible.
 */
package com.dravodex.adianteapps.lib.locations.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.host.TestBackend;
import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.activity.FullMapActivity;
import com.dravodex.adianteapps.lib.core.view.map.SinglePointMapFragment;
import com.dravodex.adianteapps.mainapp.StandaloneMainActivity;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SimpleLocationActivityTest {

	/**
	 * Expected route from the device location that these tests set to the place's coordinates,
	 * which are also the full map's camera target.
	 */
	private static final String ROUTE = "https://maps.google.com/maps?saddr=40.4169,-3.7035&daddr=40.4155,-3.7074";

	private TestBackend backend;
	private Host host;

	@Before
	public void setUp() throws Exception {
		backend = new TestBackend().start();
		host = new Host();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** Starts the app (unless it runs), then opens a module from the root menu. */
	public static void open(Host host, String title) {
		// When the app already runs, the tap goes to whatever screen is on top, so callers go back
		// to the root menu before opening again.
		if (host.stack.isEmpty()) {
			host.launch(StandaloneMainActivity.class, new Intent(Intent.ACTION_MAIN));
		}
		host.tap(title);
	}

	/** Taps the share button; returns the text shared. */
	public static String share(Host host) {
		host.tap("share");
		Intent chooser = host.outsideIntents.get(host.outsideIntents.size() - 1);
		// The last outside intent is the chooser; the intent being shared sits inside it as
		// EXTRA_INTENT, and its EXTRA_TEXT holds the text.
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	public static boolean shows(Host host, int id) {
		// Throws NullPointerException if the top activity has no view with this id.
		return host.top().findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String lastOutsideUrl() {
		return host.outsideIntents.get(host.outsideIntents.size() - 1).getDataString();
	}

	@Test
	public void showsThePlaceWithItsDistanceChildrenAndShare() throws Exception {
		// The location is set before opening so the screen can work out a distance.
		host.setLocation(40.4169, -3.7035);
		open(host, "Visit us");
		List<String> texts = host.texts();
		assertTrue(texts.contains("Plaza Mayor 1\n28012 Madrid"));
		assertTrue(texts.contains("Our shop in the old town, open every day from 10 to 20."));
		assertTrue(texts.contains("Car park") && texts.contains("What's on"));
		// the title over its image; no date for a place
		assertTrue(shows(host, R.id.location_event_details_title_with_background_container));
		assertFalse(shows(host, R.id.location_event_details_title_alone));
		assertFalse(shows(host, R.id.location_event_details_datetime_container));
		assertFalse(shows(host, R.id.location_event_details_category_container));

		// the distance comes 10 s after the screen shows
		assertFalse(host.texts().contains("0.2mi"));
		host.pass(10000);
		// From Puerta del Sol the place lies about 156 m south and 331 m west, roughly 365 m or
		// 0.23 mi in all, which is shown as 0.2mi.
		assertTrue(host.texts().contains("0.2mi"));

		// The map link carries the coordinates with six decimals and the comma percent-encoded,
		// between the address and the description.
		assertEquals("Plaza Mayor 1\n28012 Madrid (https://maps.google.com?q=40.415500%2C-3.707400). Our shop in the old town, open every day from 10 to 20.", share(host));

		// A child opens as another SimpleLocationActivity; this one has no image, description or
		// children, so its title stands alone.
		host.tap("Car park");
		assertTrue(host.top() instanceof SimpleLocationActivity);
		assertTrue(host.texts().contains("Calle Mayor 30\n28013 Madrid"));
		assertTrue(shows(host, R.id.location_event_details_title_alone));
		assertFalse(shows(host, R.id.location_event_details_description_container));
		assertFalse(shows(host, R.id.location_event_details_children_container));
	}

	@Test
	public void theMapButtonOpensTheFullMapWhoseInfoWindowRoutesFromTheDevice() throws Exception {
		host.setLocation(40.4169, -3.7035);
		open(host, "Visit us");
		host.tap("#location_event_details_map_button");
		assertTrue(host.top() instanceof FullMapActivity);
		SinglePointMapFragment map = (SinglePointMapFragment) ((FullMapActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.app_module_base_main_container);
		assertEquals(40.4155, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(-3.7074, map.getCameraPosition().target.longitude, 1e-9);
		// The full map centres on the place at zoom 15.
		assertEquals(15f, map.getCameraPosition().zoom, 0f);
		assertEquals(2, ((ViewGroup) map.getView()).getChildCount()); // one pin and its info window

		host.tap("Plaza Mayor 1\n28012 Madrid");
		assertEquals(ROUTE, lastOutsideUrl());

		// the camera the user moved to is kept when the screen is made anew
		map.setCameraPosition(new CameraPosition(new LatLng(40.5, -3.6), 12f));
		// After the camera is moved in code, the activity is recreated; the fragment must be
		// fetched again, and it must restore the moved camera rather than the place.
		host.stack.get(host.stack.size() - 1).recreate();
		host.settle();
		map = (SinglePointMapFragment) ((FullMapActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.app_module_base_main_container);
		assertEquals(40.5, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(12f, map.getCameraPosition().zoom, 0f);
	}

	@Test
	public void takeMeThereRoutesFromTheDeviceAndWithoutALocationSaysSo() throws Exception {
		open(host, "Visit us");
		host.tap("Take me there");
		// Without a device location, both this button and the full map's info window only show a
		// toast and send no view intent.
		assertEquals(host.app().getString(R.string.no_user_location_yet), host.toast());
		assertTrue(host.outsideIntents.stream().noneMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())));
		host.tap("#location_event_details_map_button");
		host.tap("Plaza Mayor 1\n28012 Madrid");
		assertTrue(host.outsideIntents.stream().noneMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())));
		host.back();

		// Setting a location later is enough: the same details screen now routes without being
		// reopened.
		host.setLocation(40.4169, -3.7035);
		host.tap("Take me there");
		assertEquals(ROUTE, lastOutsideUrl());
	}
}
