/*
 * Checks how ServiceCommonProxy.appDescription2 downloads a description page by page and builds
 * its module tree from each module's ancestry and position. It also checks how bad answers fail.
 * The app helper writes apps/<code>.json into the running backend. The module helper builds each
 * module's JSON, so each test sets its own data before calling the proxy. The expected trees
 * follow from the modules each test lists.
 */
package com.dravodex.adianteapps.lib.core.network.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dravodex.adianteapps.backend.BackendServer;
import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.host.TestBackend;
import com.dravodex.adianteapps.lib.core.model.AppDescription;
import com.dravodex.adianteapps.lib.core.model.AppModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceCommonProxyTest {

	private TestBackend backend;

	@Before
	public void setUp() throws Exception {
		new Host();
		backend = new TestBackend().start();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * descriptionExtra goes straight after "icon_url", so a non-empty value must begin with a
	 * comma, as in ", \"module_count\": 10".
	 */
	private void app(String code, String descriptionExtra, String... modules) throws Exception {
		backend.write("apps/" + code + ".json", "{\"app_description\": {\"title\": \"T\", \"version\": 4, \"icon_url\": \"i\""
				+ descriptionExtra + ", \"ui\": {\"show_adianteapps_branding\": false, \"theme\": {}, \"resources\": {}}},"
				+ " \"modules\": [" + String.join(",", modules) + "]}");
	}

	/**
	 * A null ancestry is written as JSON null, and any other value as a quoted string such as
	 * "1/2".
	 */
	private static String module(int id, String ancestry, int position, String title) {
		return "{\"id\": " + id + ", \"ancestry\": " + (ancestry == null ? "null" : "\"" + ancestry + "\"")
				+ ", \"position\": " + position + ", \"title\": \"" + title + "\", \"module_type\": \"MENU\", \"icon_url\": \"i\", \"custom_parameters\": {}}";
	}

	private static List<String> titles(AppModule module) {
		List<String> titles = new ArrayList<>();
		for (AppModule child : module.getChildrenModules()) {
			titles.add(child.getTitle());
		}
		return titles;
	}

	@Test
	public void theModuleTreeIsBuiltFromPagesByAncestryAndPosition() throws Exception {
		// 4 modules a page: the second page repeats a position, which the first copy keeps
		app("900", "",
				module(1, null, 0, "Root"),
				module(3, "1", 3, "Third"),
				module(2, "1", 1, "First"),
				module(4, "1/2", 1, "Grandchild"),
				module(5, "1", 1, "Duplicate of first"),
				module(6, null, 2, "No ancestry"),
				module(7, "1", 0, "No position"));
		// Page one holds Root, Third (position 3), First (position 1) and Grandchild. On page two,
		// "Duplicate of first" loses to First at position 1. "No ancestry" and "No position" are
		// not under the root.
		AppDescription description = ServiceCommonProxy.appDescription2(900, true);

		AppModule root = description.getRootModule();
		assertEquals("Root", root.getTitle());
		// a gap in positions is skipped
		assertEquals(List.of("First", "Third"), titles(root));
		// Ancestry "1/2" puts Grandchild under module 2 (First), which sits under the root 1.
		assertEquals(List.of("Grandchild"), titles(root.getChildrenModules().get(0)));
		// The app code is the requested 900, and the version 4 comes from the written description.
		assertEquals(900, description.getAppCode());
		assertEquals(4, description.getVersion());
	}

	@Test
	public void aPageWithNoModulesEndsTheDownload() throws Exception {
		// module_count says 10, but only two modules exist, so the second page is empty and the
		// download still ends with the one child.
		app("901", ", \"module_count\": 10", module(1, null, 0, "Root"), module(2, "1", 1, "Only child"));
		assertEquals(List.of("Only child"), titles(ServiceCommonProxy.appDescription2(901, true).getRootModule()));
	}

	@Test
	public void anAnswerWithAnotherCodeOrBadJsonIsAnError() throws Exception {
		try {
			// The backend has no file for 12345, and the test expects a JsonClientException with
			// code 2.
			ServiceCommonProxy.appDescription2(12345, true);
			fail();
		} catch (JsonServiceClient.JsonClientException e) {
			assertEquals(2, e.getCode());
		}
		backend.write("files/bad.json", "this is not json");
		try {
			// The response body is not JSON, so the exception's cause is a parsing exception
			// rather than the client's own error.
			JsonServiceClient.getResultAsString("http://localhost:" + BackendServer.DEFAULT_PORT + "/files/bad.json", new Hashtable<>());
			fail();
		} catch (JsonServiceClient.JsonClientException e) {
			assertTrue(e.isCausedByExternalException());
		}
	}
}
