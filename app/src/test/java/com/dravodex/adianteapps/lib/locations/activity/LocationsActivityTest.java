/*
 * Robolectric tests that drive the locations module through Host, a simulated activity stack,
 * against a TestBackend serving module data from files under backend.data. Each test opens "Places
 * nearby" from the root menu with SimpleLocationActivityTest.open. It then reads the screen
 * through small helpers: map() finds the map fragment of the top LocationsActivity, pins() and
 * pinColours() read the pin views, and rows() reads the list adapter's Location items. Other
 * checks query LocationListExtendedStorage and LocationsStorageManager directly with module id
 * LOCATIONS. Several tests rewrite the backend's data file between openings and use servicesRun()
 * to see which locations services each opening started.
 */
package com.dravodex.adianteapps.lib.locations.activity;

import static com.dravodex.adianteapps.lib.locations.activity.SimpleLocationActivityTest.open;
import static com.dravodex.adianteapps.lib.locations.activity.SimpleLocationActivityTest.share;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.host.TestBackend;
import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.locations.model.Category;
import com.dravodex.adianteapps.lib.locations.model.Location;
import com.dravodex.adianteapps.lib.locations.model.MapBoundaries;
import com.dravodex.adianteapps.lib.locations.network.LocationsDataVersionService;
import com.dravodex.adianteapps.lib.locations.network.LocationsDownloadService;
import com.dravodex.adianteapps.lib.locations.storagemanager.LocationsStorageManager;
import com.dravodex.adianteapps.lib.locations.storagemanager.storage.LocationListExtendedStorage;
import com.dravodex.adianteapps.lib.locations.view.LocationsMapFragment;
import com.google.android.gms.maps.model.CameraPosition;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * NATIVE graphics mode draws the pin bitmaps for real, which pinColours needs to read pixel
 * colours from them; the DeviceGeocoder shadow stands in for the device's address lookups.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.DeviceGeocoder.class)
public class LocationsActivityTest {

	/**
	 * Module id passed to every storage query; ids in the data carry the same number as a prefix,
	 * as in '900-71' and '900-food'.
	 */
	private static final int LOCATIONS = 900;
	/**
	 * Opaque ARGB colours expected at pin heads; FOOD is the one that disappears once the Food
	 * category is filtered out, and Color.GRAY is asserted alongside these three.
	 */
	private static final int FOOD = 0xFFFF8800, MUSEUMS = 0xFF3366CC, PARKS = 0xFF33AA33;

	private TestBackend backend;
	private Host host;

	@Before
	public void setUp() throws Exception {
		// A fresh backend for each test, stopped again in tearDown.
		backend = new TestBackend().start();
		host = new Host();
		// The center-address toolbar is expected to show this address, with its line break written
		// as ", ", until a test sets another one.
		host.setAddress("Puerta del Sol\n28013 Madrid");
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private LocationsMapFragment map() {
		// Works only while a LocationsActivity is on top; with another screen there the cast
		// throws ClassCastException.
		return (LocationsMapFragment) ((LocationsActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.toolbar_activity_main_container);
	}

	/** The pins on the map (and its open info window). */
	private List<View> pins() {
		// The fragment root's first child is the drawing area; only children with a BitmapDrawable
		// background are counted, so with 60 pins and no window open the result has 60 entries.
		ViewGroup area = (ViewGroup) ((ViewGroup) map().getView()).getChildAt(0);
		List<View> pins = new ArrayList<>();
		for (int i = 0; i < area.getChildCount(); i++) {
			if (area.getChildAt(i).getBackground() instanceof BitmapDrawable) {
				pins.add(area.getChildAt(i));
			}
		}
		return pins;
	}

	/** The colours of the pins' heads. */
	private Set<Integer> pinColours() {
		Set<Integer> colours = new HashSet<>();
		for (View pin : pins()) {
			android.graphics.Bitmap icon = ((BitmapDrawable) pin.getBackground()).getBitmap();
			// Samples each icon at half its width and a third of its height, where the head is; a
			// 30×48 icon gives pixel (15, 16). The set keeps one entry per distinct colour,
			// however many pins share it.
			colours.add(icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 3));
		}
		return colours;
	}

	private ListView list() {
		return host.top().findViewById(R.id.base_list_view_common_id);
	}

	private List<Location> rows() {
		List<Location> rows = new ArrayList<>();
		// Adapter items that are not Location are skipped; list() is looked up again on every
		// call, so the rows always come from whatever list the top activity shows at that moment.
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			if (list().getAdapter().getItem(i) instanceof Location) {
				rows.add((Location) list().getAdapter().getItem(i));
			}
		}
		return rows;
	}

	private String toolbar(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	private static float distance(Location location, double latitude, double longitude) {
		float[] result = new float[1];
		// distanceBetween writes the distance in metres into result[0]; the reference is the start
		// point and the location the end point.
		android.location.Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), result);
		return result[0];
	}

	@Test
	public void showsTheNearestLocationsOnTheMapInTheirCategoriesColoursAndOpensTheirDetails() throws Exception {
		open(host, "Places nearby");
		assertTrue(host.top() instanceof LocationsActivity);
		// the map shows the stored data's box, whose centre is the reference: its 60 nearest get pins
		JSONArray items = new JSONObject(new String(Files.readAllBytes(new File(backend.data, "modules/locations.json").toPath()))).getJSONArray("items");
		// The box starts inverted as {minLat 90, maxLat -90, minLng 180, maxLng -180}, so the
		// first item replaces all four values; an item at 40.41, -3.70 gives {40.41, 40.41, -3.70,
		// -3.70}, and each later item can only widen it.
		double[] box = {90, -90, 180, -180};
		for (int i = 0; i < items.length(); i++) {
			double latitude = items.getJSONObject(i).getDouble("latitude"), longitude = items.getJSONObject(i).getDouble("longitude");
			box = new double[] {Math.min(box[0], latitude), Math.max(box[1], latitude), Math.min(box[2], longitude), Math.max(box[3], longitude)};
		}
		MapBoundaries stored = LocationsStorageManager.getInstance().getMapBoundaries(LOCATIONS);
		// The stored boundaries must equal the data's extremes exactly, with a delta of zero.
		assertArrayEquals(box, new double[] {stored.getMinLat(), stored.getMaxLat(), stored.getMinLng(), stored.getMaxLng()}, 0);
		// The toolbar prints the centre as two doubles joined by ", ", so this comparison relies
		// on the same default number formatting.
		assertEquals(stored.getCenterLat() + ", " + stored.getCenterLng(), toolbar(R.id.locations_toolbar_center_coordinates));
		// The camera starts on the centre latitude, allowing a difference of 1e-4 degrees.
		assertEquals(stored.getCenterLat(), map().getCameraPosition().target.latitude, 1e-4);
		assertEquals("Puerta del Sol, 28013 Madrid", toolbar(R.id.locations_toolbar_center_address));
		// 60 pins: the first page of nearest locations out of the 70 stored.
		assertEquals(60, pins().size());
		assertEquals(new HashSet<>(Arrays.asList(FOOD, MUSEUMS, PARKS, Color.GRAY)), pinColours());

		// Clicking a pin opens its info window in the same area, and exactly two texts are
		// expected there; tapping the second one opens the details screen, which must show both
		// texts.
		pins().get(0).performClick();
		List<String> window = Host.textsOf(((ViewGroup) map().getView()).getChildAt(0));
		assertEquals(2, window.size());
		host.tap(window.get(1));
		assertTrue(host.top() instanceof LocationDetailsActivity);
		assertTrue(host.texts().contains(window.get(0)) && host.texts().contains(window.get(1)));
	}

	@Test
	public void theListSortsByDistanceShowsTheUsersDistancePagesAndOpensDetails() throws Exception {
		open(host, "Places nearby");
		// The device location is set before switching modes so that rows carry a distance to the
		// user; settle runs the pending work first.
		host.setLocation(40.4169, -3.7035);
		host.settle();
		// list_mode swaps the views: the list becomes visible and the map's view is GONE, while
		// the fragment itself stays in place.
		host.tap("list_mode");
		assertEquals(View.VISIBLE, list().getVisibility());
		assertEquals(View.GONE, map().getView().getVisibility());

		// The reference is read back from the toolbar, so the order is checked against the same
		// centre the screen uses, not against the device location.
		String[] reference = toolbar(R.id.locations_toolbar_center_coordinates).split(", ");
		double latitude = Double.parseDouble(reference[0]), longitude = Double.parseDouble(reference[1]);
		List<Location> rows = rows();
		assertEquals(60, rows.size());
		// Each neighbour must be at the same or a greater distance; ties are allowed.
		for (int i = 1; i < rows.size(); i++) {
			assertTrue(distance(rows.get(i - 1), latitude, longitude) <= distance(rows.get(i), latitude, longitude));
		}
		// get() throws NoSuchElementException if "Cafe 4" is not among the first 60 rows.
		Location cafe = rows.stream().filter(l -> l.getTitle().equals("Cafe 4")).findFirst().get();
		// Builds the row view afresh with no view to reuse; its texts must come in the order
		// distance, title, address, with the address on one line where the details screen shows a
		// line break.
		List<String> row = Host.textsOf(list().getAdapter().getView(rows.indexOf(cafe), null, list()));
		assertEquals(Arrays.asList(cafe.getReadableDistanceToUser(), "Cafe 4", "Calle de Atocha 4, 28013 Madrid"), row);
		assertFalse(cafe.getReadableDistanceToUser().isEmpty());

		// the end of the list asks for the next page, from the same reference
		list().setSelection(59);
		host.settle();
		// Selecting index 59, the last of 60 rows, reaches the end of the list and loads the next
		// page; with 70 stored, that page adds 10 rows, and the first 60 must keep their order.
		assertEquals(70, rows().size());
		assertEquals(rows, rows().subList(0, 60));

		host.tap("Cafe 4");
		assertTrue(host.top() instanceof LocationDetailsActivity);
		List<String> texts = host.texts();
		// The details screen shows the address with its line break, and also the category title.
		assertTrue(texts.containsAll(Arrays.asList("Cafe 4", "Food", "Calle de Atocha 4\n28013 Madrid", "Take me there")));
		assertTrue(share(host).startsWith("Cafe 4 (Food) - Calle de Atocha 4\n28013 Madrid (https://maps.google.com?q="));
		// Ten seconds must pass before the details screen shows the distance to the user.
		host.pass(10000);
		assertTrue(host.texts().contains(cafe.getReadableDistanceToUser()));
		host.tap("Take me there");
		// The route runs from the device location set above to the location's own coordinates; it
		// is read from the last intent sent outside the app.
		assertEquals("https://maps.google.com/maps?saddr=40.4169,-3.7035&daddr=" + cafe.getLatitude() + "," + cafe.getLongitude(),
				host.outsideIntents.get(host.outsideIntents.size() - 1).getDataString());
	}

	@Test
	public void followingTheUserMovesTheReferenceUntilTheMapIsMoved() throws Exception {
		open(host, "Places nearby");
		// Tapping the inactive user-location button turns on following, so the next device fix
		// becomes both the reference and the camera target.
		host.tap("user_location_inactive");
		host.setLocation(40.4250, -3.6900);
		host.settle();
		// Double.toString drops trailing zeros, so the fix 40.4250, -3.6900 prints as "40.425,
		// -3.69".
		assertEquals("40.425, -3.69", toolbar(R.id.locations_toolbar_center_coordinates));
		assertEquals(40.425, map().getCameraPosition().target.latitude, 1e-9);

		host.setAddress("Calle de Alcala 100\n28009 Madrid");
		// A second passes between the two fixes; the second fix also brings the new address into
		// the toolbar.
		host.pass(1000);
		host.setLocation(40.4260, -3.6800);
		host.settle();
		assertEquals("40.426, -3.68", toolbar(R.id.locations_toolbar_center_coordinates));
		assertEquals("Calle de Alcala 100, 28009 Madrid", toolbar(R.id.locations_toolbar_center_address));

		// the user moves the map: its centre becomes the reference, and the device no more
		host.drag("toolbar_activity_main_container", 200, 0);
		CameraPosition camera = map().getCameraPosition();
		// Dragging 200 pixels to the right moves the camera west, so its longitude falls below the
		// last fix's -3.68, and the toolbar then shows the camera target.
		assertTrue(camera.target.longitude < -3.68);
		assertEquals(camera.target.latitude + ", " + camera.target.longitude, toolbar(R.id.locations_toolbar_center_coordinates));
		host.pass(1000);
		host.setLocation(40.4169, -3.7035);
		host.settle();
		// After the drag, a new device fix leaves the reference at the camera target.
		assertEquals(camera.target.latitude + ", " + camera.target.longitude, toolbar(R.id.locations_toolbar_center_coordinates));
	}

	@Test
	public void filteringOutACategoryDropsItsRowsAndPins() throws Exception {
		open(host, "Places nearby");
		host.tap("filter");
		assertTrue(host.top() instanceof LocationCategoryFilterActivity);
		// The filter screen lists the module title, then each category in stored order.
		assertEquals(Arrays.asList("Places nearby", "Food", "Museums", "Parks"), host.texts());
		// Tapping Food unticks it; going back applies the filter to both the map and the list.
		host.tap("Food");
		host.back();

		assertTrue(host.top() instanceof LocationsActivity);
		// The Food colour is gone, while the other two category colours and gray remain.
		assertEquals(new HashSet<>(Arrays.asList(MUSEUMS, PARKS, Color.GRAY)), pinColours());
		host.tap("list_mode");
		assertTrue(rows().stream().noneMatch(l -> l.getTitle().startsWith("Cafe")));
		// Titles starting with "Kiosk" stay in the list, so the filter drops the Cafe rows but not
		// every row.
		assertTrue(rows().stream().anyMatch(l -> l.getTitle().startsWith("Kiosk")));
	}

	private List<String> storedTitles() {
		List<String> titles = new ArrayList<>();
		// Asks storage for up to 100 locations from offset 0 around the given point, with null
		// categories so that none are filtered out; 100 exceeds the 70 stored, so every stored
		// title comes back.
		for (Location location : LocationListExtendedStorage.getLocationsNearLatLng(LOCATIONS, 0, 100, 40.4169, -3.7035, null, null).locationList) {
			titles.add(location.getTitle());
		}
		return titles;
	}

	private List<String> storedCategories() {
		List<String> titles = new ArrayList<>();
		for (Category category : LocationsStorageManager.getInstance().getAllCategories(LOCATIONS)) {
			titles.add(category.getTitle());
		}
		return titles;
	}

	private List<String> servicesRun() {
		List<String> names = new ArrayList<>();
		for (Intent intent : host.startedServices) {
			// Only services whose class name contains ".locations." count; clearing the list
			// afterwards makes each call report just what started since the previous call.
			if (intent.getComponent().getClassName().contains(".locations.")) {
				names.add(intent.getComponent().getClassName());
			}
		}
		host.startedServices.clear();
		return names;
	}

	@Test
	public void aNewVersionDownloadsTheChangesWithAllCategoriesAndAnOlderOneEverything() throws Exception {
		open(host, "Places nearby");
		// The first opening has no stored data, so it downloads without a version check.
		assertEquals(Arrays.asList(LocationsDownloadService.class.getName()), servicesRun());
		String original = new String(Files.readAllBytes(new File(backend.data, "modules/locations.json").toPath()));
		JSONObject data = new JSONObject(original);
		JSONArray items = data.getJSONArray("items");
		// Item 3 is renamed and item 4 is marked removed, both at version 2; the asserts below
		// expect these to be "Cafe 4" and "Museum 5".
		items.getJSONObject(3).put("title", "Cafe Central").put("modified_in", 2);
		items.getJSONObject(4).put("removed_in", 2);
		// gone without a word: only a full download drops it
		items.remove(69);
		// A location added at version 2 with the Food category's id; org.json accepts the unquoted
		// keys and single quotes.
		items.put(new JSONObject("{id: '900-71', added_in: 2, title: 'Bakery 71', address: 'Calle Mayor 71', latitude: 40.41, longitude: -3.7, category_id: '900-food'}"));
		JSONArray categories = data.getJSONObject("every_page").getJSONArray("categories");
		// After index 1 is removed, the category that was third moves to index 1 and is renamed,
		// leaving Food and Green spaces.
		categories.remove(1);
		categories.getJSONObject(1).put("title", "Green spaces");
		backend.write("modules/locations.json", data.toString());
		host.back();
		// Drains the services started so far, so the next check sees only those of the second
		// opening.
		servicesRun();

		open(host, "Places nearby");
		// With data stored, an opening checks the version first, and downloads because the version
		// changed.
		assertEquals(Arrays.asList(LocationsDataVersionService.class.getName(), LocationsDownloadService.class.getName()), servicesRun());
		// 70 stored = 70 − Museum 5 + Bakery 71; Garden 70 left the file without a removed mark
		// and is still stored.
		assertEquals(70, storedTitles().size());
		assertTrue(storedTitles().containsAll(Arrays.asList("Cafe Central", "Bakery 71", "Garden 70")));
		assertFalse(storedTitles().contains("Museum 5") || storedTitles().contains("Cafe 4"));
		assertEquals(Arrays.asList("Food", "Green spaces"), storedCategories());
		host.back();

		// same version: checked, not downloaded
		open(host, "Places nearby");
		assertEquals(Arrays.asList(LocationsDataVersionService.class.getName()), servicesRun());
		host.back();

		// Restoring the original file brings back the older data; reopening downloads all of it,
		// so Cafe 4 and Museum 5 return, Bakery 71 goes, and the three categories come back.
		backend.write("modules/locations.json", original);
		open(host, "Places nearby");
		assertEquals(70, storedTitles().size());
		assertTrue(storedTitles().containsAll(Arrays.asList("Cafe 4", "Museum 5", "Garden 70")));
		assertFalse(storedTitles().contains("Bakery 71"));
		assertEquals(Arrays.asList("Food", "Museums", "Parks"), storedCategories());
	}

	/**
	 * The timeout fails the test, instead of leaving it hanging, if the download keeps asking for
	 * pages.
	 */
	@Test(timeout = 120000)
	public void aFullDownloadTheServerAsksForReplacesAllAndAShortPageEndsIt() throws Exception {
		open(host, "Places nearby");
		host.back();
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(backend.data, "modules/locations.json").toPath())));
		// rebuilt at version 2 without the last location; the server still counts it
		data.getJSONArray("items").remove(69);
		data.getJSONArray("items").getJSONObject(0).put("modified_in", 2);
		// full_since 2 asks for a full download; total_items says 70 while the file holds 69, so
		// only the short last page can end the paging.
		data.put("full_since", 2).getJSONObject("every_page").put("total_items", 70);
		backend.write("modules/locations.json", data.toString());

		open(host, "Places nearby");
		// The full download replaced everything stored: 69 titles, without Garden 70.
		assertEquals(69, storedTitles().size());
		assertFalse(storedTitles().contains("Garden 70"));
	}

	@Test
	public void leavingTheScreenLeavesNoListenerOnTheStorageManager() throws Exception {
		open(host, "Places nearby");
		host.back();
		// listeners is private, so it is read by reflection from the singleton; once the screen is
		// left it must be empty.
		java.lang.reflect.Field listeners = LocationsStorageManager.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		assertTrue(((List<?>) listeners.get(LocationsStorageManager.getInstance())).isEmpty());
	}

	@Test
	public void theQuerySortsByDistancePagesAndKeepsUncategorisedLocationsInAnyFilter() throws Exception {
		open(host, "Places nearby");
		// Offset and count page the query, here over indexes 0–59 and 60–119; with 70 stored, the
		// second page holds 10 and reports no more.
		LocationListExtendedStorage.GetLocationsNearLatLngResult first = LocationListExtendedStorage.getLocationsNearLatLng(LOCATIONS, 0, 60, 40.43, -3.69, null, null);
		LocationListExtendedStorage.GetLocationsNearLatLngResult second = LocationListExtendedStorage.getLocationsNearLatLng(LOCATIONS, 60, 60, 40.43, -3.69, null, null);
		assertTrue(first.thereAreMore);
		assertFalse(second.thereAreMore);
		assertEquals(10, second.locationList.size());
		List<Location> all = new ArrayList<>(first.locationList);
		all.addAll(second.locationList);
		// The two pages share no id and together cover all 70 locations.
		assertEquals(70, all.stream().map(Location::getId).distinct().count());
		// The sort must also hold across the page boundary, not only within each page.
		for (int i = 1; i < all.size(); i++) {
			assertTrue(distance(all.get(i - 1), 40.43, -3.69) <= distance(all.get(i), 40.43, -3.69));
		}

		// Takes the first stored category, which the asserts below expect to be Food.
		List<Category> food = LocationsStorageManager.getInstance().getAllCategories(LOCATIONS).subList(0, 1);
		List<Location> filtered = LocationListExtendedStorage.getLocationsNearLatLng(LOCATIONS, 0, 100, 40.43, -3.69, null, food).locationList;
		// 34 = the 17 uncategorised locations, which is what the empty filter returns, plus 17
		// Food locations; an empty category list keeps only uncategorised ones.
		assertEquals(34, filtered.size());
		assertTrue(filtered.stream().allMatch(l -> l.getCategory() == null || l.getCategory().getTitle().equals("Food")));
		List<Location> none = LocationListExtendedStorage.getLocationsNearLatLng(LOCATIONS, 0, 100, 40.43, -3.69, null, new ArrayList<>()).locationList;
		assertEquals(17, none.size());
		assertTrue(none.stream().allMatch(l -> l.getCategory() == null));
	}

	@Test
	public void theMapKeepsAtMost300Pins() throws Exception {
		open(host, "Places nearby");
		assertEquals(60, pins().size());
		List<Location> more = new ArrayList<>();
		// 260 new ids, x0 to x259, at latitudes 40.000 to 40.259 and longitude -3.7, none shared
		// with the 60 pins already shown.
		for (int i = 0; i < 260; i++) {
			more.add(Location.safeParse("{id: 'x" + i + "', title: 'X', address: 'A', latitude: " + (40 + i / 1000.0) + ", longitude: -3.7}"));
		}
		map().addLocations(more, false);
		// 60 shown plus 260 new would make 320; the map stops at 300.
		assertEquals(300, pins().size());
		// locations already shown keep their pins
		map().addLocations(more.subList(0, 100), false);
		assertEquals(300, pins().size());
	}

	@Test
	public void aFailedFirstDownloadToastsAndShowsTheWholeWorldWithoutFilter() throws Exception {
		// An empty JSON object as data makes the first download fail.
		backend.write("modules/locations.json", "{}");
		open(host, "Places nearby");
		assertEquals(host.app().getString(R.string.generic_network_error), host.toast());
		assertFalse(LocationsStorageManager.getInstance().hasDataDownloaded(LOCATIONS));
		// With no data there are no boundaries, and the reference is 0.0, 0.0.
		assertEquals("0.0, 0.0", toolbar(R.id.locations_toolbar_center_coordinates));
		// no filter button beside the spinning wheel, which has stopped
		ViewGroup buttons = host.top().findViewById(R.id.action_bar_right_buttons);
		assertEquals(1, buttons.getChildCount());
		assertEquals(View.GONE, host.top().findViewById(R.id.action_bar_spinning_wheel).getVisibility());
		assertTrue(pins().isEmpty());
	}
}
