/*
 * Calls ServiceCommonProxy directly against the test backend and checks two calls: search,
 * compared by result titles, and appDescription, which returns the whole description with its
 * module tree. After appDescription, the test checks that the JSON file the description names
 * exists in FileStorage. The backend is started before each test and stopped after it.
 */
package com.dravodex.adianteapps.lib.core.network.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.host.TestBackend;
import com.dravodex.adianteapps.lib.core.model.AppDescription;
import com.dravodex.adianteapps.lib.core.model.AppDescriptionSummary;
import com.dravodex.adianteapps.lib.core.model.AppModule;
import com.dravodex.adianteapps.lib.core.storagemanager.storage.FileStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The calls that other clients of the backend make: search and the whole description. */
@RunWith(RobolectricTestRunner.class)
public class ServiceCommonProxyClientCallsTest {

	private TestBackend backend;

	@Before
	public void setUp() throws Exception {
		// Only the constructor is needed here, to prepare the environment before any call; the
		// instance is not kept.
		new Host();
		backend = new TestBackend().start();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private static List<String> search(String query) throws Exception {
		List<String> titles = new ArrayList<>();
		// A failing search throws, and the exception reaches the test, so a backend error fails it
		// instead of giving an empty list.
		for (AppDescriptionSummary summary : ServiceCommonProxy.search(query)) {
			titles.add(summary.getTitle());
		}
		return titles;
	}

	@Test
	public void anEmptyOrNullQueryIsSentEmptyAndAQueryTrimmed() throws Exception {
		// Empty and null queries both return the full list of two apps.
		assertEquals(List.of("Clima Flex", "Garden Notes"), search(""));
		assertEquals(List.of("Clima Flex", "Garden Notes"), search(null));
		// Surrounding spaces are trimmed, and the lowercase "flex" still finds "Clima Flex" and
		// nothing else.
		assertEquals(List.of("Clima Flex"), search("  flex "));
	}

	@Test
	public void theWholeDescriptionComesInOneCallAndIsStored() throws Exception {
		AppDescription description = ServiceCommonProxy.appDescription(1005063, true);

		assertEquals("Garden Notes", description.getTitle());
		List<String> children = new ArrayList<>();
		for (AppModule child : description.getRootModule().getChildrenModules()) {
			children.add(child.getTitle());
		}
		// The root's children come back in this order, so the tree is built within the same single
		// call.
		assertEquals(List.of("Website", "Write to us"), children);
		assertTrue(FileStorage.exists(description.getJsonFileName()));
	}
}
