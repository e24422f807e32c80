/*
 * Checks link entries of the menu: tapping one either sends an outside intent (dial, mail, web) or
 * opens another module by id, and the link screen never stays on the stack. The shown module is
 * read from the app_module_id extra of the top activity's intent, and lastOutside returns the
 * newest intent Host recorded leaving the app. The second test injects link modules into the app
 * JSON before the backend serves it, so each test calls backend.start itself rather than setUp.
 */
package com.dravodex.adianteapps.lib.link.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.host.TestBackend;
import com.dravodex.adianteapps.mainapp.StandaloneMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkActivityTest {

	private TestBackend backend;
	private Host host;

	@Before
	public void setUp() throws Exception {
		backend = new TestBackend();
		host = new Host();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private void launch() {
		host.launch(StandaloneMainActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	private Intent lastOutside() {
		return host.outsideIntents.get(host.outsideIntents.size() - 1);
	}

	private int moduleShown() {
		// 0 when the top activity's intent has no module id.
		return host.top().getIntent().getIntExtra("app_module_id", 0);
	}

	@Test
	public void eachLinkStartsItsOutsideAppOrOpensItsModuleThenCloses() throws Exception {
		backend.start();
		launch();

		host.tap("Call us");
		assertEquals(Intent.ACTION_DIAL, lastOutside().getAction());
		assertEquals("tel:+34910000000", lastOutside().getDataString());
		host.tap("Write to us");
		assertEquals(Intent.ACTION_SEND, lastOutside().getAction());
		// The mail link fills the address array, subject and body extras.
		assertArrayEquals(new String[] {"hello@clima-flex.example"}, lastOutside().getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hello Clima Flex", lastOutside().getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Sent from the app", lastOutside().getStringExtra(Intent.EXTRA_TEXT));
		host.tap("Our website");
		assertEquals(Intent.ACTION_VIEW, lastOutside().getAction());
		assertEquals("https://clima-flex.example/", lastOutside().getDataString());
		// After each outside link the root module 100 is still shown.
		assertEquals(100, moduleShown());

		// 163 links to 112, which links to the grid 140
		host.tap("Grid shortcut");
		assertEquals(140, moduleShown());
		// The grid module's content is shown after the chain of links.
		assertTrue(host.texts().contains("Spring"));
		host.back();
		host.tap("List menu");
		host.tap("Live forecast");
		assertEquals("https://www.youtube.com/watch?v=Cl1maFlex01", lastOutside().getDataString());
		assertEquals(110, moduleShown());
		// Each link screen must have closed after doing its work.
		assertFalse(host.stack.stream().anyMatch(c -> c.get() instanceof LinkActivity));
	}

	@Test
	public void aModuleLinkChainStopsAtALoopTheRootAndAnUnknownId() throws Exception {
		// Placeholders take id, position, title and the target module id.
		String link = "{\"id\": %d, \"ancestry\": \"100/110\", \"position\": %d, \"title\": \"%s\", \"module_type\": \"LINK_MODULE\","
				+ " \"icon_url\": \"\", \"custom_parameters\": {\"link_type\": \"MODULE\", \"value\": \"%s\"}},\n";
		// Inserted at the start of the modules array, before the backend starts serving it.
		backend.edit("apps/1005062.json", json -> json.replace("\"modules\": [\n", "\"modules\": [\n"
				+ String.format(link, 170, 4, "Loop", "171") + String.format(link, 171, 5, "Loop back", "170")
				+ String.format(link, 172, 6, "To the root", "100") + String.format(link, 173, 7, "Nowhere", "999")));
		backend.start();
		launch();
		host.tap("List menu");
		Activity list = host.top();
		int screens = host.stack.size();

		for (String title : new String[] {"Loop", "Loop back", "To the root", "Nowhere"}) {
			host.tap(title);
			// Each tap must leave the same list activity on top with the stack size unchanged; the
			// title is the failure message.
			assertSame(title, list, host.top());
			assertEquals(screens, host.stack.size());
		}
	}
}
