/*
 * Tests the nine per-screen playlist manager IntentServices from one table that pairs each service
 * with its static setter and getter and the number of tracks it expands to. A test hands in a
 * playlist through the setter and runs EXPAND, LOAD or CANCEL intents through run(). It then
 * checks the broadcasts sent, the STATUS kept in the manager's shared preferences and the playlist
 * the getter returns. run() starts all of its intents before it idles the service's worker looper,
 * so a CANCEL sent first is queued ahead of the work it cancels.
 */
package com.Quasator.LaguJawa;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String EXTRA = "com.Quasator.LaguJawa.PlaylistManager.extra.";

	/**
	 * A manager, the calls its screen makes to hand it a playlist and take the result, and the
	 * number of tracks its playlist expands to.
	 */
	private static class Manager {
		final String id;
		final Class<? extends IntentService> type;
		/**
		 * The static setter the screen uses to hand over its playlist; the managers differ in its
		 * name.
		 */
		final Consumer<Playlist> set;
		final Supplier<Playlist> get;
		/**
		 * Expected size after expanding; Audio277555 and Audio277561 have 2 tracks and the others
		 * have 3.
		 */
		final int tracks;

		Manager(String id, Class<? extends IntentService> type, Consumer<Playlist> set, Supplier<Playlist> get, int tracks) {
			this.id = id;
			this.type = type;
			this.set = set;
			this.get = get;
			this.tracks = tracks;
		}
	}

	private static final Manager[] MANAGERS = {
			new Manager("Audio277552", Audio277552_PlaylistManager.class, Audio277552_PlaylistManager::setLoadedPlaylist, Audio277552_PlaylistManager::getLoadedPlaylist, 3),
			new Manager("Audio277553", Audio277553_PlaylistManager.class, Audio277553_PlaylistManager::setCurrentPlaylist, Audio277553_PlaylistManager::getCurrentPlaylist, 3),
			new Manager("Audio277554", Audio277554_PlaylistManager.class, Audio277554_PlaylistManager::setCurrentPlaylist, Audio277554_PlaylistManager::getCurrentPlaylist, 3),
			new Manager("Audio277555", Audio277555_PlaylistManager.class, Audio277555_PlaylistManager::setCurrentPlaylist, Audio277555_PlaylistManager::getCurrentPlaylist, 2),
			new Manager("Audio277558", Audio277558_PlaylistManager.class, Audio277558_PlaylistManager::setCurrentPlaylist, Audio277558_PlaylistManager::getCurrentPlaylist, 3),
			new Manager("Audio277559", Audio277559_PlaylistManager.class, Audio277559_PlaylistManager::setLoadedPlaylist, Audio277559_PlaylistManager::getLoadedPlaylist, 3),
			new Manager("Audio277561", Audio277561_PlaylistManager.class, Audio277561_PlaylistManager::setCurrentPlaylist, Audio277561_PlaylistManager::getCurrentPlaylist, 2),
			new Manager("Audio277562", Audio277562_PlaylistManager.class, Audio277562_PlaylistManager::setCurrentPlaylist, Audio277562_PlaylistManager::getCurrentPlaylist, 3),
			new Manager("Audio277563", Audio277563_PlaylistManager.class, Audio277563_PlaylistManager::setPlaylist, Audio277563_PlaylistManager::getPlaylist, 3),
	};

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void eachManagerExpandsAndSavesThePlaylistThenLoadsTheFile() {
		for (int n = 0; n < MANAGERS.length; n++) {
			Manager manager = MANAGERS[n];
			// as the screen does it: an empty playlist of its folder is expanded from its arrays
			Playlist.PlaylistExpander screen = new Playlist.PlaylistExpander(app);
			// substring(5) drops "Audio", so "Audio277554" gives
			// "Audio277554/playlist_762363_633959_277554".
			screen.path = manager.id + "/playlist_762363_633959_" + manager.id.substring(5);
			Playlist raw = screen.build();
			manager.set.accept(raw);
			// Expands from the arrays and saves the result to "<id>_playlist.json".
			run(manager, expand(manager, manager.id + "_playlist.json", true));

			assertEquals(manager.id, actions(manager, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
			// The first broadcast carries the playlist's folder path as PLAYLIST_ID.
			assertEquals(screen.path, shadowOf(app).getBroadcastIntents().get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertEquals("SAVED", storedStatus(manager));
			Playlist expanded = manager.get.get();
			assertEquals(manager.id, manager.tracks, expanded.size());
			// Titles are numbered by table row and track, so row n = 2 with 3 tracks ends with
			// "Lagu 3.3".
			assertEquals("Lagu " + (n + 1) + "." + manager.tracks, expanded.getItem(manager.tracks - 1).title);
			assertTrue(expanded.isSameAs(raw));

			// Clearing the playlist makes the getter's later result come from the saved file.
			manager.set.accept(null);
			run(manager, load(manager, manager.id + "_playlist.json"));
			assertEquals(manager.id, actions(manager, "PLAYLIST_LOADED"), broadcasts());
			// A file that was just saved loads with status FRESH.
			assertEquals("FRESH", storedStatus(manager));
			assertTrue(manager.get.get().hasSameOrder(expanded));
			assertEquals(screen.path, manager.get.get().folder);
		}
	}

	@Test
	public void aLoadReportsAStaleOrMissingFileACancelAndAnEmptyFileName() throws InterruptedException {
		Manager manager = MANAGERS[1];
		Playlist.PlaylistExpander screen = new Playlist.PlaylistExpander(app);
		screen.path = "Audio277553/playlist_762363_633959_277553";
		manager.set.accept(screen.build());
		// an empty file name expands but saves nothing
		run(manager, expand(manager, "", true));
		assertEquals(actions(manager, "PLAYLIST_EXPANDED"), broadcasts());
		assertEquals("EXPANDED", storedStatus(manager));

		run(manager, expand(manager, "playlist.json", true));
		// Sleeping 5 ms makes the file older than the 1 ms maximum age given below, so the load
		// reports STALE.
		Thread.sleep(5);
		run(manager, load(manager, "playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals(actions(manager, "PLAYLIST_NOT_LOADED"), broadcasts());
		assertEquals("STALE", lastExtra("STATUS"));

		run(manager, load(manager, "missing.json"));
		assertEquals(actions(manager, "PLAYLIST_NOT_LOADED"), broadcasts());
		assertEquals("NOT_FOUND", lastExtra("STATUS"));

		// An empty file name on a load is an error, not a missing file.
		run(manager, load(manager, ""));
		assertEquals(actions(manager, "ERROR"), broadcasts());
		assertEquals("ERROR_LOADING", lastExtra("STATUS"));

		Playlist expanded = manager.get.get();
		// The CANCEL is queued ahead of the LOAD, so the load is cancelled and the playlist object
		// stays the same one.
		run(manager, new Intent("com.Quasator.LaguJawa.Audio277553.PlaylistManager.action.CANCEL"), load(manager, "playlist.json"));
		assertEquals(actions(manager, "ERROR"), broadcasts());
		assertEquals("CANCELLED_LOADING", lastExtra("STATUS"));
		assertEquals("CANCELLED_LOADING", storedStatus(manager));
		assertTrue(manager.get.get() == expanded);
		assertNull(lastExtra("PLAYLIST_ID"));
	}

	@Test
	public void anExpandCancelledBeforeItStartsEndsCancelledWithOneError() {
		for (Manager manager : MANAGERS) {
			Playlist.PlaylistExpander screen = new Playlist.PlaylistExpander(app);
			screen.path = manager.id + "/playlist_762363_633959_" + manager.id.substring(5);
			manager.set.accept(screen.build());
			// Cancelling before an expand must end in a single ERROR broadcast for every manager.
			run(manager, new Intent("com.Quasator.LaguJawa." + manager.id + ".PlaylistManager.action.CANCEL"), expand(manager, "", false));
			assertEquals(manager.id, actions(manager, "ERROR"), broadcasts());
			assertEquals("CANCELLED_EXPANDING", lastExtra("STATUS"));
			assertEquals("CANCELLED_EXPANDING", storedStatus(manager));
		}
	}

	private Intent expand(Manager manager, String filename, boolean save) {
		// Passes the resource ids of the manager's four arrays, the file name and whether to save
		// after expanding.
		return new Intent("com.Quasator.LaguJawa." + manager.id + ".PlaylistManager.action.EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", array(manager, "track_files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array(manager, "track_titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(manager, "track_descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(manager, "track_types"))
				.putExtra(EXTRA + "FILENAME", filename)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
	}

	private static Intent load(Manager manager, String filename) {
		return new Intent("com.Quasator.LaguJawa." + manager.id + ".PlaylistManager.action.LOAD").putExtra(EXTRA + "FILENAME", filename);
	}

	private int array(Manager manager, String name) {
		// Looks arrays up by name, such as "Audio277553_track_files"; getIdentifier gives 0 when
		// no such array exists.
		return app.getResources().getIdentifier(manager.id + "_" + name, "array", app.getPackageName());
	}

	/**
	 * Starts the manager with the intents, as the system does, and waits for its worker thread.
	 */
	private void run(Manager manager, Intent... intents) {
		shadowOf(app).clearBroadcastIntents();
		// Built without an intent, so each intent arrives only through startCommand below.
		ServiceController<? extends IntentService> service = Robolectric.buildService(manager.type).create();
		for (int i = 0; i < intents.length; i++) {
			// Start ids run from 1 in the order the intents are given.
			service.withIntent(intents[i]).startCommand(0, i + 1);
		}
		// IntentService handles its intents on this private worker looper, not on the main one, so
		// that is the looper that has to be idled.
		Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
		shadowOf(worker).idle();
		// Destroys each service after use, so the next run() gets a new instance.
		service.destroy();
	}

	private static List<String> actions(Manager manager, String... broadcasts) {
		List<String> actions = new ArrayList<>();
		for (String broadcast : broadcasts) {
			actions.add("com.Quasator.LaguJawa." + manager.id + ".PlaylistManager.broadcast." + broadcast);
		}
		return actions;
	}

	private List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Every manager broadcast must carry the default category.
			assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
			actions.add(intent.getAction());
		}
		return actions;
	}

	private String lastExtra(String name) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Reads the extra from the most recent broadcast; at least one broadcast must have been
		// sent.
		return sent.get(sent.size() - 1).getStringExtra(EXTRA + name);
	}

	private String storedStatus(Manager manager) {
		// Mode 0 is MODE_PRIVATE; this gives null when no STATUS has been stored.
		return app.getSharedPreferences("com.Quasator.LaguJawa." + manager.id + ".PlaylistManager", 0).getString("STATUS", null);
	}
}
