/*
 * Robolectric tests of Audio278356_PlaylistManager, each handling one intent at a time through an
 * IntentService controller. setUp makes a playlist with fields but no tracks the current one, and
 * expansion adds tracks from the app's array resources. Each test checks the status from getStatus
 * and the sequence of broadcast actions with their prefix removed.
 */
package com.pelvolix.arabic.christian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// No addTracks call, so this playlist has zero tracks until an expansion adds some.
		Playlist.Expander expander = new Playlist.Expander("psalms", "Psalms");
		expander.description = "Morning psalms";
		expander.language = "ar";
		expander.category = "prayer";
		expander.version = 3;
		// setPlaylist is static, so this resets the shared playlist before every test.
		Audio278356_PlaylistManager.setPlaylist(expander.build());
	}

	private static Intent intent(String action, String filename) {
		return new Intent(action).putExtra(Audio278356_PlaylistManager.EXTRA_FILENAME, filename);
	}

	private static Intent expand(String filename, boolean save) {
		return intent(Audio278356_PlaylistManager.ACTION_EXPAND, filename)
				.putExtra(Audio278356_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
				.putExtra(Audio278356_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(Audio278356_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
				.putExtra(Audio278356_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
				.putExtra(Audio278356_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, save);
	}

	private static Intent load(String filename, long maxAge) {
		return intent(Audio278356_PlaylistManager.ACTION_LOAD, filename)
				.putExtra(Audio278356_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
	}

	/** Does the host's part: the service started with this intent handles it. */
	private PlaylistStatus run(Intent intent) {
		Robolectric.buildIntentService(Audio278356_PlaylistManager.class, intent).create().handleIntent();
		// getStatus takes the application Context, so the status outlives the service instance
		// that set it.
		return Audio278356_PlaylistManager.getStatus(app);
	}

	private List<String> broadcasts() {
		return shadowOf(app).getBroadcastIntents().stream()
				.map(i -> i.getAction().substring(Audio278356_PlaylistManager.BROADCAST_ACTION_PREFIX.length())).toList();
	}

	private void dateFile(String filename, long savedAt) throws Exception {
		try (RandomAccessFile file = new RandomAccessFile(new File(app.getFilesDir(), filename), "rw")) {
			// Overwrites only the first eight bytes, the savedAt that PlaylistFile.write put
			// there, and leaves the rest of the file intact.
			file.writeLong(savedAt);
		}
	}

	@Test
	public void expandSaveAndLoadKeepEveryFieldAndTrack() {
		// With save true, an expansion broadcasts EXPANDED then SAVED and ends in SAVED status.
		assertEquals(PlaylistStatus.SAVED, run(expand("psalms.dat", true)));
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		Playlist expanded = Audio278356_PlaylistManager.getPlaylist();

		// Clearing the playlist shows that the load below rebuilt it from the file.
		Audio278356_PlaylistManager.setPlaylist(null);
		// The maximum age is 60 s and the file was just written, so it is FRESH.
		assertEquals(PlaylistStatus.FRESH, run(load("psalms.dat", 60_000)));
		assertEquals("PLAYLIST_LOADED", broadcasts().get(2));
		Playlist loaded = Audio278356_PlaylistManager.getPlaylist();

		Resources r = app.getResources();
		for (Playlist p : new Playlist[] {expanded, loaded}) {
			assertEquals(List.of("psalms", "Psalms", "Morning psalms", "ar", "prayer", 3),
					List.of(p.id, p.title, p.description, p.language, p.category, p.version));
			assertEquals(r.getStringArray(R.array.playlist_files).length, p.tracks.size());
			Playlist.Track last = p.tracks.get(p.tracks.size() - 1);
			// The last track comes from the final entry of each array, with its type stored as the
			// name "AUDIO".
			assertEquals(List.of("track_2.mp3", "Track 2", "The second track", "AUDIO"),
					List.of(last.file, last.title, last.description, last.type));
		}
	}

	@Test
	public void saveWritesCurrentPlaylistAndRejectsNoPlaylistOrName() {
		assertEquals(PlaylistStatus.SAVED, run(intent(Audio278356_PlaylistManager.ACTION_SAVE, "saved.dat")));
		assertTrue(new File(app.getFilesDir(), "saved.dat").length() > 0);

		// An empty name fails with ERROR_SAVING and an ERROR broadcast, as does saving with no
		// current playlist.
		assertEquals(PlaylistStatus.ERROR_SAVING, run(intent(Audio278356_PlaylistManager.ACTION_SAVE, "")));
		Audio278356_PlaylistManager.setPlaylist(null);
		assertEquals(PlaylistStatus.ERROR_SAVING, run(intent(Audio278356_PlaylistManager.ACTION_SAVE, "saved.dat")));
		assertEquals(List.of("PLAYLIST_SAVED", "ERROR", "ERROR"), broadcasts());
	}

	@Test
	public void loadRejectsStaleFutureMissingAndNamelessFiles() throws Exception {
		run(intent(Audio278356_PlaylistManager.ACTION_SAVE, "old.dat"));
		// Backdates the file by two days: against a one-day maximum it is STALE, and a maximum of
		// 0 accepts it, so 0 turns the age check off.
		dateFile("old.dat", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
		Audio278356_PlaylistManager.setPlaylist(null);
		assertEquals(PlaylistStatus.STALE, run(load("old.dat", 24 * 60 * 60 * 1000L)));
		assertEquals(PlaylistStatus.FRESH, run(load("old.dat", 0)));

		// A timestamp an hour in the future is also treated as STALE.
		dateFile("old.dat", System.currentTimeMillis() + 60 * 60 * 1000L);
		assertEquals(PlaylistStatus.STALE, run(load("old.dat", 24 * 60 * 60 * 1000L)));
		assertEquals(PlaylistStatus.NOT_FOUND, run(load("none.dat", 0)));
		// A missing file gives NOT_FOUND, but an empty name gives ERROR_LOADING and broadcasts
		// ERROR instead of PLAYLIST_NOT_LOADED.
		assertEquals(PlaylistStatus.ERROR_LOADING, run(load("", 0)));
		assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
				"PLAYLIST_NOT_LOADED", "ERROR"), broadcasts());
	}

	@Test
	public void expandWithoutCurrentPlaylistIsAnError() {
		Audio278356_PlaylistManager.setPlaylist(null);
		// With no current playlist the expansion fails before anything is saved, so no file
		// appears.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, run(expand("psalms.dat", true)));
		assertEquals(List.of("ERROR"), broadcasts());
		assertFalse(new File(app.getFilesDir(), "psalms.dat").exists());
	}

	@Test
	public void cancelEndsLoadOrExpandUnderWayAndStopsService() {
		run(intent(Audio278356_PlaylistManager.ACTION_SAVE, "psalms.dat"));
		for (Intent request : new Intent[] {load("psalms.dat", 0), expand("", false)}) {
			IntentServiceController<Audio278356_PlaylistManager> controller =
					Robolectric.buildIntentService(Audio278356_PlaylistManager.class, request).create();
			// ACTION_CANCEL arrives through onStartCommand before the queued request is handled,
			// so the request starts already cancelled and the service stops itself.
			controller.get().onStartCommand(new Intent(Audio278356_PlaylistManager.ACTION_CANCEL), 0, 1);
			controller.handleIntent();
			assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		}
		// Both cancellations broadcast ERROR with a status extra naming the cancelled operation;
		// the later expansion leaves CANCELLED_EXPANDING.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio278356_PlaylistManager.getStatus(app));
		assertEquals(List.of("PLAYLIST_SAVED", "ERROR", "ERROR"), broadcasts());
		assertEquals("CANCELLED_LOADING", shadowOf(app).getBroadcastIntents().get(1)
				.getStringExtra(Audio278356_PlaylistManager.EXTRA_STATUS));
	}

	@Test
	public void statusIsSharedThroughPreferences() {
		run(intent(Audio278356_PlaylistManager.ACTION_SAVE, "psalms.dat"));
		assertFalse(Audio278356_PlaylistManager.isSaving(app));
		try {
			// Without its array ids an expansion fails part way and leaves EXPANDING behind.
			run(new Intent(Audio278356_PlaylistManager.ACTION_EXPAND));
			fail();
		} catch (Resources.NotFoundException expected) {
			// After the failed expansion, the shared status reports loading, saving and expanding
			// all as busy, even though only an expansion was requested.
			assertTrue(Audio278356_PlaylistManager.isExpanding(app));
			assertTrue(Audio278356_PlaylistManager.isLoading(app));
			assertTrue(Audio278356_PlaylistManager.isSaving(app));
		}
	}
}
