/*
 * Checks the Events module end to end against the test backend. It opens the module from the menu,
 * and it reads the list's rows and the details screen, using the open, share and shows helpers of
 * SimpleLocationActivityTest. Other tests change the backend's events.json between visits to
 * exercise updates by data version, full downloads, UTC-only dates and paging. servicesRun shows
 * which events services each visit started.
 */
package com.dravodex.adianteapps.lib.events.activity;

import static com.dravodex.adianteapps.lib.locations.activity.SimpleLocationActivityTest.open;
import static com.dravodex.adianteapps.lib.locations.activity.SimpleLocationActivityTest.share;
import static com.dravodex.adianteapps.lib.locations.activity.SimpleLocationActivityTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.host.TestBackend;
import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.DateUtil;
import com.dravodex.adianteapps.lib.events.model.Event;
import com.dravodex.adianteapps.lib.events.network.EventsDataVersionService;
import com.dravodex.adianteapps.lib.events.network.EventsDownloadService;
import com.dravodex.adianteapps.lib.events.storagemanager.EventsStorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EventsActivityTest {

	/**
	 * The events module's id; event ids in the data such as "810-7" start with it, and
	 * hasDataDownloaded takes it.
	 */
	private static final int EVENTS = 810;

	/**
	 * Saved before setUp changes the JVM-wide default, and restored in tearDown so later tests
	 * keep their own zone.
	 */
	private final TimeZone timeZone = TimeZone.getDefault();
	private TestBackend backend;
	private Host host;

	@Before
	public void setUp() throws Exception {
		// the days and years the rows show are the device's
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		backend = new TestBackend().start();
		host = new Host();
	}

	@After
	public void tearDown() {
		backend.stop();
		TimeZone.setDefault(timeZone);
	}

	/**
	 * Looked up on the current top activity at each call, so it follows whichever screen is
	 * showing.
	 */
	private ListView list() {
		return host.top().findViewById(R.id.base_list_view_common_id);
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			titles.add(((Event) list().getAdapter().getItem(i)).getTitle());
		}
		return titles;
	}

	/** What the list's row shows. */
	private List<String> row(int position) {
		// A null convertView makes the adapter build a fresh row for that position.
		return Host.textsOf(list().getAdapter().getView(position, null, list()));
	}

	/**
	 * Returns only the events services started since the last call, then clears the host's list so
	 * the next call starts from empty.
	 */
	private List<String> servicesRun() {
		List<String> names = new ArrayList<>();
		for (Intent intent : host.startedServices) {
			if (intent.getComponent().getClassName().contains(".events.")) {
				names.add(intent.getComponent().getClassName());
			}
		}
		host.startedServices.clear();
		return names;
	}

	@Test
	public void listsTheEventsByDateUnderYearHeadersAndOpensTheirDetails() throws Exception {
		open(host, "Events");
		assertTrue(host.top() instanceof EventsActivity);
		// two pages of the backend (4 a page) make the whole list
		assertEquals(Arrays.asList("Spring fair", "Book reading", "Summer concert", "Autumn market", "Winter lights",
				"Carnival parade", "Online talk", "Open day"), titles());
		// Events are sorted by date, and the first is 12 April 2025 at 10:00 UTC.
		Event first = (Event) list().getAdapter().getItem(0);
		assertEquals(Instant.parse("2025-04-12T10:00:00Z").toEpochMilli(), first.getEventDatetime().getTime());
		// The first row of a year starts with the year header, then day, month, title, address and
		// time.
		assertEquals(Arrays.asList("2025", "12", "Apr", "Spring fair", "Plaza Mayor 1, 28012 Madrid", DateUtil.time(first.getEventDatetime())), row(0));
		// The second event has the same year, so its row has no header and starts with the day.
		assertEquals(Arrays.asList("5", "Jun", "Book reading", DateUtil.time(((Event) list().getAdapter().getItem(1)).getEventDatetime())), row(1));
		// Row 5 is the first event of 2026, so it gets a new year header.
		assertEquals("2026", row(5).get(0));
		assertEquals("Online talk", row(6).get(2));

		host.tap("Spring fair");
		assertTrue(host.top() instanceof EventDetailsActivity);
		List<String> texts = host.texts();
		assertTrue(texts.contains(DateUtil.fullDateWithDayOfWeek(first.getEventDatetime())));
		// The list shows the address on one line with a comma, and the details show it split onto
		// two lines.
		assertTrue(texts.contains("Plaza Mayor 1\n28012 Madrid") && texts.contains("Take me there"));
		assertTrue(texts.contains("Stalls, music and food in the square."));
		// The shared text ends with the address, a map link with both coordinates at six decimals
		// (comma encoded as %2C), and the description.
		assertTrue(share(host).endsWith(" - Plaza Mayor 1\n28012 Madrid (https://maps.google.com?q=40.415500%2C-3.707400). Stalls, music and food in the square."));
		host.back();

		// without a location: no address, map or route
		host.tap("Book reading");
		assertTrue(host.texts().contains("Book reading"));
		// An event without a location hides the location container but still shows the date and
		// time.
		assertFalse(shows(host, R.id.location_event_details_location_container));
		assertTrue(shows(host, R.id.location_event_details_datetime_container));
		assertFalse(share(host).contains("maps.google.com"));
	}

	@Test
	public void aChangeInTheDataShowsOnTheNextVisitAndAnOlderVersionIsDownloadedInFull() throws Exception {
		open(host, "Events");
		// Keeps the original file so the last step can restore version 1.
		String original = new String(java.nio.file.Files.readAllBytes(new java.io.File(backend.data, "modules/events.json").toPath()));
		// Version 2 renames "Book reading" (modified), removes event 810-7 ("Online talk") and
		// adds a new event dated 30 August 2025.
		backend.edit("modules/events.json", json -> json
				.replace("\"title\": \"Book reading\"", "\"title\": \"Poetry reading\", \"modified_in\": 2")
				.replace("\"id\": \"810-7\",", "\"id\": \"810-7\", \"removed_in\": 2,")
				.replace("  ]\n}", "  ,{\"id\": \"810-9\", \"added_in\": 2, \"title\": \"Late summer party\", \"description\": \"\", \"event_datetime\": \"2025-08-30T20:00:00Z\"}\n  ]\n}"));
		host.back();
		// Clears the services started by the first visit.
		servicesRun();

		open(host, "Events");
		// The version check runs first and finds a newer version, so the download service follows.
		assertEquals(Arrays.asList(EventsDataVersionService.class.getName(), EventsDownloadService.class.getName()), servicesRun());
		// "Late summer party" lands between the summer and autumn events by date, and "Online
		// talk" is gone.
		assertEquals(Arrays.asList("Spring fair", "Poetry reading", "Summer concert", "Late summer party", "Autumn market",
				"Winter lights", "Carnival parade", "Open day"), titles());
		host.back();

		// same version: checked, not downloaded
		open(host, "Events");
		// Same version as stored, so only the check runs.
		assertEquals(Arrays.asList(EventsDataVersionService.class.getName()), servicesRun());
		host.back();

		// the backend goes back to version 1, lower than the app's: a full download replaces all
		backend.write("modules/events.json", original);
		// A backend version lower than the stored one brings back the original eight titles.
		open(host, "Events");
		assertEquals(Arrays.asList("Spring fair", "Book reading", "Summer concert", "Autumn market", "Winter lights",
				"Carnival parade", "Online talk", "Open day"), titles());
	}

	/**
	 * The timeout guards against a download that keeps asking for pages because the count never
	 * matches.
	 */
	@Test(timeout = 120000)
	public void aFullDownloadTheServerAsksForReplacesAllAndAShortPageEndsIt() throws Exception {
		open(host, "Events");
		host.back();
		// rebuilt at version 2; the server counts one event more than it sends
		backend.write("modules/events.json", "{\"full_since\": 2, \"every_page\": {\"total_items\": 3}, \"items\": ["
				+ "{\"id\": \"n1\", \"added_in\": 2, \"title\": \"New year\", \"description\": \"\", \"event_datetime\": \"2026-01-01T00:00:00Z\"},"
				+ "{\"id\": \"n2\", \"added_in\": 2, \"title\": \"Spring day\", \"description\": \"\", \"event_datetime\": \"2026-03-20T12:00:00Z\"}]}");

		// Only the two events sent are listed. Everything stored before is replaced, and the short
		// page ends the download despite total_items 3.
		open(host, "Events");
		assertEquals(Arrays.asList("New year", "Spring day"), titles());
	}

	@Test
	public void aDateNotInUtcFailsTheDownloadWithTheNetworkToast() throws Exception {
		// One date gets a +02:00 offset instead of Z.
		backend.edit("modules/events.json", json -> json.replace("2025-06-05T17:30:00Z", "2025-06-05T19:30:00+02:00"));
		open(host, "Events");
		assertEquals(host.app().getString(R.string.generic_network_error), host.toast());
		// The failed download leaves nothing stored for module 810, and the user sees the generic
		// network error.
		assertFalse(EventsStorageManager.getInstance().hasDataDownloaded(EVENTS));
	}

	@Test
	public void theListPagesFortyEventsAtATime() throws Exception {
		// The year is 2025 + i / 40, so events 1 to 39 fall in 2025 and 40 to 45 in 2026; the
		// month cycles with i % 12.
		StringBuilder items = new StringBuilder();
		for (int i = 1; i <= 45; i++) {
			items.append(i > 1 ? "," : "").append(String.format("{\"id\": \"p%d\", \"title\": \"Event %d\", \"description\": \"\", \"event_datetime\": \"%d-%02d-15T12:00:00Z\"}",
					i, i, 2025 + i / 40, i % 12 + 1));
		}
		// The backend sends 20 a page, so the first 40 rows take two backend pages.
		backend.write("modules/events.json", "{\"page_size\": 20, \"items\": [" + items + "]}");
		open(host, "Events");
		assertEquals(40, list().getAdapter().getCount());

		// Selecting the last loaded row makes the list load the remaining 5.
		list().setSelection(39);
		host.settle();
		assertEquals(45, list().getAdapter().getCount());
		// a header on the first event of each year, across pages
		int headers = 0;
		for (int i = 0; i < 45; i++) {
			headers += row(i).get(0).matches("\\d{4}") ? 1 : 0;
		}
		// Two years give exactly two header rows, one of them after the first 40 rows.
		assertEquals(2, headers);
	}
}
