/*
 * Checks AppDescriptionStorageManager through the real app start. Launching StandaloneMainActivity
 * stores the description of app 1005062, and startUpdateApp downloads 1005063.
 * asyncGetAppDescriptions then lists the stored descriptions by offset and limit. Other tests
 * cover listeners that unregister during the finished callback and descriptions whose JSON file
 * was deleted. Each test needs the backend running for the downloads.
 */
package com.dravodex.adianteapps.lib.core.storagemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.host.TestBackend;
import com.dravodex.adianteapps.lib.core.model.AppDescription;
import com.dravodex.adianteapps.lib.core.storagemanager.storage.FileStorage;
import com.dravodex.adianteapps.mainapp.StandaloneMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppDescriptionStorageManagerTest {

	private TestBackend backend;
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		backend = new TestBackend().start();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** The app launches, then a drafts client loads a second app as MenuActivity does. */
	private void storeTwoApps() {
		// The launch stores 1005062, and later tests read it with get(1005062).
		host.launch(StandaloneMainActivity.class, new Intent(Intent.ACTION_MAIN));
		// not stored yet: its first download is pending
		assertTrue(AppDescriptionStorageManager.getInstance().isAppDescriptionUpdating(1005063));
		// Starts the download that the previous check saw pending; settling completes it so the
		// flag clears.
		AppDescriptionStorageManager.getInstance().startUpdateApp(1005063);
		host.settle();
		assertFalse(AppDescriptionStorageManager.getInstance().isAppDescriptionUpdating(1005063));
	}

	/**
	 * Collects the listener's single answer and returns its titles. The error callback adds null,
	 * which fails the test at the assertNotNull.
	 */
	private List<String> stored(int offset, int limit) {
		List<List<AppDescription>> answer = new ArrayList<>();
		AppDescriptionStorageManager.asyncGetAppDescriptions(offset, limit, new AppDescriptionStorageManager.GetAppDescriptionsListener() {
			@Override
			public void onGetAppDescritionsOk(int taskId, List<AppDescription> appDescriptions) {
				answer.add(appDescriptions);
			}

			@Override
			public void onGetAppDescriptionsError(int taskId) {
				answer.add(null);
			}
		});
		// Either callback adds an entry, so this wait ends on success or error.
		host.settleUntil(() -> !answer.isEmpty());
		assertNotNull(answer.get(0));
		List<String> titles = new ArrayList<>();
		for (AppDescription description : answer.get(0)) {
			titles.add(description.getTitle());
		}
		return titles;
	}

	@Test
	public void theStoredDescriptionsAreListedByOffsetAndLimit() {
		storeTwoApps();

		// The first app is first in the listing. Offset 1 skips it, and limit 1 keeps only it.
		assertEquals(List.of("Clima Flex", "Garden Notes"), stored(0, 10));
		assertEquals(List.of("Garden Notes"), stored(1, 10));
		assertEquals(List.of("Clima Flex"), stored(0, 1));
	}

	@Test
	public void aListenerThatUnregistersWhenCalledLeavesTheOthersCalled() {
		host.launch(StandaloneMainActivity.class, new Intent(Intent.ACTION_MAIN));
		AppDescriptionStorageManager manager = AppDescriptionStorageManager.getInstance();
		List<String> finished = new ArrayList<>();
		for (String name : List.of("first", "second", "third")) {
			// Each listener removes itself from inside onUpdateFinished, during the same dispatch
			// that calls the others.
			manager.registerListener(new AppDescriptionStorageManager.AppDescriptionStorageManagerListener() {
				public void onUpdateStarted(int appCode) {
				}

				public void onUpdateFinished(int appCode) {
					finished.add(name);
					manager.unregisterListener(this);
				}

				public void onUpdateError(int appCode) {
				}
			});
		}
		// A single update finishes once, so each listener should be called exactly once.
		manager.startUpdateApp(1005063);
		host.settle();

		// All three ran in registration order, so a listener removing itself does not make the
		// next one be skipped.
		assertEquals(List.of("first", "second", "third"), finished);
	}

	@Test
	public void aDescriptionWhoseFileIsGoneIsStoredAgainForTheNextStart() {
		host.launch(StandaloneMainActivity.class, new Intent(Intent.ACTION_MAIN));
		// Deletes the stored JSON while the manager still knows the description.
		FileStorage.delete(AppDescriptionStorageManager.getInstance().get(1005062).getJsonFileName());

		// a new process finds no description and downloads it again
		host = new Host();
		// A fresh Host stands for a new process. Launching there has to download the description
		// again because its file is gone.
		host.launch(StandaloneMainActivity.class, new Intent(Intent.ACTION_MAIN));
		host = new Host();
		// A third Host reads the description stored by the second launch, so the new download was
		// written to storage.
		assertNotNull(AppDescriptionStorageManager.getInstance().get(1005062));
	}

	@Test
	public void aDescriptionWhoseFileIsGoneIsLeftOut() {
		storeTwoApps();
		// The manager still has this entry, but its file is gone.
		FileStorage.delete(AppDescriptionStorageManager.getInstance().get(1005062).getJsonFileName());

		// The listing skips the entry with no file instead of failing, so only the second app
		// remains.
		assertEquals(List.of("Garden Notes"), stored(0, 10));
	}
}
