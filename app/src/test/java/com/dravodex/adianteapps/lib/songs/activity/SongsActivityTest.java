/*
 * Robolectric tests of the songs module: opening it from the root menu, paging the list, playing
 * songs through MediaPlayer, and syncing the song list from songs.json on a test backend. The
 * create listener stores the shadow of each new MediaPlayer in the player field, so the assertions
 * apply to the most recently created player. open() clears the started services, launches the main
 * activity and taps Songs, so servicesRun() reports only the services started by that open whose
 * class names contain ".songs.". Between opens, tests edit or rewrite songs.json to set up
 * incremental changes, a lower data version and a full download the server asks for.
 */
package com.dravodex.adianteapps.lib.songs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.host.TestBackend;
import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.songs.model.Song;
import com.dravodex.adianteapps.mainapp.StandaloneMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SongsActivityTest {

	private TestBackend backend;
	private Host host;
	private ShadowMediaPlayer player;

	@Before
	public void setUp() throws Exception {
		// The backend is created but not started; each test starts it, which lets the
		// network-error test stop it after launch.
		backend = new TestBackend();
		host = new Host();
		// Each newly created player replaces the stored shadow.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** Starts the app and opens the songs module from the root menu. */
	private SongsActivity open() throws Exception {
		host.startedServices.clear();
		host.launch(StandaloneMainActivity.class, new Intent(Intent.ACTION_MAIN));
		host.tap("Songs");
		// Assumes the tap left a SongsActivity on top.
		return (SongsActivity) host.top();
	}

	private List<String> titles(SongsActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.base_list_view_common_id);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			titles.add(((Song) list.getItemAtPosition(i)).getTitle());
		}
		return titles;
	}

	private List<String> servicesRun() {
		List<String> names = new ArrayList<>();
		for (Intent intent : host.startedServices) {
			String name = intent.getComponent().getClassName();
			if (name.contains(".songs.")) {
				// Keeps the simple class name after the last dot.
				names.add(name.substring(name.lastIndexOf('.') + 1));
			}
		}
		return names;
	}

	/** The name of the image on the toolbar's play/pause button, e.g. "pause_normal_white". */
	private String toolbarButton(SongsActivity activity) {
		View buttons = activity.findViewById(R.id.generic_toolbar_left_buttons);
		ImageView image = (ImageView) buttons.findViewById(R.id.custom_button_image);
		// getCurrent() picks the drawable currently shown when the image holds a container
		// drawable; the shadow's source resource id is then turned into its entry name.
		return activity.getResources().getResourceEntryName(shadowOf(image.getDrawable().getCurrent()).getCreatedFromResId());
	}

	private String toolbarTitle(SongsActivity activity) {
		return ((TextView) activity.findViewById(R.id.songs_toolbar_center_title)).getText().toString();
	}

	@Test
	public void listShowsTheSongsByPositionAndScrollingLoadsTheRest() throws Exception {
		backend.start();
		SongsActivity activity = open();

		assertTrue(host.texts().contains("Song 1"));
		// The first page holds 50 songs; the song at position 2 is "Missing file", whose playback
		// fails in a later test.
		assertEquals(50, titles(activity).size());
		assertEquals("Missing file", titles(activity).get(2));
		assertEquals(View.GONE, activity.findViewById(R.id.action_bar_spinning_wheel).getVisibility());

		// The first scroll loads the remaining 5 songs (50 + 5 = 55); the second brings the last
		// row into view.
		host.scrollToEnd();
		assertEquals(55, titles(activity).size());
		host.scrollToEnd();
		assertTrue(host.texts().contains("Song 55"));
	}

	@Test
	public void tapPlaysTheSongAndPauseAndPlayToggle() throws Exception {
		backend.start();
		SongsActivity activity = open();

		host.tap("Song 1");
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals("Song 1", toolbarTitle(activity));
		assertTrue(toolbarButton(activity).startsWith("pause"));

		host.tap("pause");
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		assertTrue(toolbarButton(activity).startsWith("play"));
		assertEquals("Song 1", toolbarTitle(activity));

		host.tap("play");
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertTrue(toolbarButton(activity).startsWith("pause"));
	}

	@Test
	public void sameSongResumesAnotherStartsFreshEndShowsPlayAndAFailedSongToasts() throws Exception {
		backend.start();
		SongsActivity activity = open();

		host.tap("Song 1");
		// Playing for 1000 ms first means a position of at least 1000 after tapping Song 1 again
		// shows a resume, not a restart.
		host.pass(1000);
		host.tap("pause");
		host.tap("Song 1");
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertTrue(player.getCurrentPositionRaw() >= 1000);

		host.tap("Song 2");
		assertEquals("Song 2", toolbarTitle(activity));
		// A different song starts from the beginning, so its position is below the 1000 ms reached
		// earlier.
		assertTrue(player.getCurrentPositionRaw() < 1000);

		// sun.wav lasts 2 s
		host.pass(2500);
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player.getState());
		assertTrue(toolbarButton(activity).startsWith("play"));
		host.tap("play");
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

		// A song that fails to play clears the toolbar title and shows the play button again.
		host.tap("Missing file");
		assertEquals(host.app().getString(R.string.mod_songs_error_playing_song), host.toast());
		assertEquals("", toolbarTitle(activity));
		assertTrue(toolbarButton(activity).startsWith("play"));
	}

	@Test
	public void aSongPreparesAfterTheClickAndAPlayerErrorLetsItStartAfresh() throws Exception {
		backend.start();
		SongsActivity activity = open();
		ListView list = (ListView) activity.findViewById(R.id.base_list_view_common_id);

		// the click returns before the song is prepared, then it plays
		activity.onSongClicked((Song) list.getItemAtPosition(0));
		assertEquals(ShadowMediaPlayer.State.PREPARING, player.getState());
		host.settle();
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

		// the player fails while playing: the song starts again when tapped (a player in its
		// error state refuses a start, as a device's does)
		player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// Simulates an unknown player error with extra 0 while the song is playing.
		player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		host.settle();
		assertEquals(host.app().getString(R.string.mod_songs_error_playing_song), host.toast());
		// With EMULATE behaviour, this passes only if the activity does not just call start on the
		// player that failed.
		host.tap("Song 1");
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
	}

	@Test
	public void laterOpensMergeIncrementalChangesAndALowerVersionDownloadsAllAgain() throws Exception {
		backend.start();
		open();
		// The edits rename Song 1 as modified in version 2, mark s2 as removed in version 2, and
		// add Intro at position 0 as added in version 2.
		backend.edit("modules/songs.json", json -> json
				.replace("\"title\": \"Song 1\",", "\"title\": \"Song 1 (live)\", \"modified_in\": 2,")
				.replace("\"id\": \"s2\",", "\"id\": \"s2\", \"removed_in\": 2,")
				.replace("\n  ]", ",\n    {\"id\": \"s0\", \"title\": \"Intro\", \"url\": \"{base}/files/songs/sun.wav\", \"position\": 0, \"duration_seconds\": 2, \"added_in\": 2}\n  ]"));

		SongsActivity activity = open();
		// A version check followed by a download, because the server's version has gone up.
		assertEquals(List.of("SongsDataVersionService", "SongsDownloadService"), servicesRun());
		// Intro comes first because of its position, and the removed song is gone.
		assertEquals(List.of("Intro", "Song 1 (live)", "Missing file", "Song 4"), titles(activity).subList(0, 4));

		// same version: checked, nothing downloaded
		open();
		assertEquals(List.of("SongsDataVersionService"), servicesRun());

		// version 1 again, with three songs: a FULL download replaces them all
		backend.write("modules/songs.json", "{\"items\": ["
				+ "{\"id\": \"b\", \"title\": \"B\", \"url\": \"u\", \"position\": 2, \"duration_seconds\": 1},"
				+ "{\"id\": \"a\", \"title\": \"A\", \"url\": \"u\", \"position\": 1, \"duration_seconds\": 1},"
				+ "{\"id\": \"c\", \"title\": \"C\", \"url\": \"u\", \"position\": 3, \"duration_seconds\": 1}]}");
		activity = open();
		assertEquals(List.of("A", "B", "C"), titles(activity));
	}

	/**
	 * The timeout fails the test if paging does not stop when the server sends fewer items than
	 * total_items claims.
	 */
	@Test(timeout = 120000)
	public void aFullDownloadTheServerAsksForReplacesAllAndAShortPageEndsIt() throws Exception {
		backend.start();
		open();
		// rebuilt at version 2; the server counts one song more than it sends
		backend.write("modules/songs.json", "{\"full_since\": 2, \"every_page\": {\"total_items\": 3}, \"items\": ["
				+ "{\"id\": \"a\", \"title\": \"A\", \"url\": \"u\", \"position\": 1, \"duration_seconds\": 1, \"added_in\": 2},"
				+ "{\"id\": \"b\", \"title\": \"B\", \"url\": \"u\", \"position\": 2, \"duration_seconds\": 1, \"added_in\": 2}]}");

		// Only the two songs the server sent remain; the earlier list is replaced entirely.
		assertEquals(List.of("A", "B"), titles(open()));
	}

	@Test
	public void aFirstSyncThatFailsToastsTheNetworkError() throws Exception {
		backend.start();
		// The app launches with the backend up, and the backend is stopped before Songs is tapped,
		// so the module's first sync fails.
		host.launch(StandaloneMainActivity.class, new Intent(Intent.ACTION_MAIN));
		backend.stop();

		host.tap("Songs");
		SongsActivity activity = (SongsActivity) host.top();
		assertEquals(host.app().getString(R.string.generic_network_error), host.toast());
		assertEquals(0, titles(activity).size());
		// Even after the failed sync, the list is empty and the spinner is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.action_bar_spinning_wheel).getVisibility());
	}
}
