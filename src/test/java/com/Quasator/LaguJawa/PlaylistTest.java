/*
 * Checks Playlist on its own, without a screen: moving through tracks under each repeat mode,
 * shuffling, expanding a track list with an m3u entry, and saving a playlist to a file and reading
 * it back. Every test builds its playlist from the app's string-array resources for one screen's
 * folder, either through the expander with addTracks and build, or through expand and toPlaylist.
 */
package com.Quasator.LaguJawa;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Gives the three tracks of the Audio277552 screen, built anew on each call so that no test
	 * sees another's moves.
	 */
	private Playlist screenPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = "Audio277552/playlist_762363_633959_277552";
		return expander.addTracks(app, R.array.Audio277552_track_files, R.array.Audio277552_track_titles,
				R.array.Audio277552_track_descriptions, R.array.Audio277552_track_types).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist playlist = screenPlaylist();
		// A new playlist has no current track, at -1, and the first move forward lands on index 0.
		assertEquals(-1, playlist.getCurrentIndex());
		assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		// With the repeat mode as built, the last track, at index 2, ends the list for either
		// reason, and the index stays at 2.
		assertFalse(playlist.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED));
		assertFalse(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertTrue(playlist.isCurrentTrack(2));
		assertTrue(playlist.moveToPrevious());
		assertEquals(1, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		assertFalse(playlist.moveToPrevious());
		assertEquals(0, playlist.getCurrentIndex());

		// ONE_TRACK repeats a track only when it completes; a manual next from the last track
		// still moves on, here wrapping from 2 to 0.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(2);
		assertTrue(playlist.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());

		// ALL_TRACKS wraps both ways: completing track 2 goes to 0, and previous from 0 goes back
		// to 2, whose title is "Lagu 1.3".
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		assertTrue(playlist.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.moveToPrevious());
		assertEquals("Lagu 1.3", playlist.getCurrentItem().title);
	}

	@Test
	public void aShuffledPlaylistPlaysEveryTrackOnceFromTheCurrentOne() {
		// Shuffling is random, so ten rounds give more than one order a chance to break the rule.
		for (int round = 0; round < 10; round++) {
			Playlist playlist = screenPlaylist();
			playlist.setCurrentIndex(1);
			playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			playlist.shuffle();
			assertTrue(playlist.hasSameOrder(playlist));
			Set<Integer> played = new HashSet<>();
			// Collects indices until moveToNext turns false; a repeated index fails add, and the
			// final size of 3 shows each track played once.
			do {
				assertTrue(played.add(playlist.getCurrentIndex()));
			} while (playlist.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED));
			assertEquals(3, played.size());
		}
	}

	@Test
	public void expandingPutsTheM3uTracksInPlaceAndTheFileKeepsThePlaylist() throws Exception {
		// The 277552 types hold nothing to expand, while the 277553 ones do.
		assertFalse(Playlist.isExpandable(app, R.array.Audio277552_track_types, R.array.Audio277552_track_files));
		assertTrue(Playlist.isExpandable(app, R.array.Audio277553_track_types, R.array.Audio277553_track_files));

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio277553/playlist_762363_633959_277553", "title");
		String[] files = app.getResources().getStringArray(R.array.Audio277553_track_files);
		Playlist playlist = expander.expand(files, app.getResources().getStringArray(R.array.Audio277553_track_titles),
				app.getResources().getStringArray(R.array.Audio277553_track_descriptions),
				app.getResources().getStringArray(R.array.Audio277553_track_types)).toPlaylist();
		assertEquals(3, playlist.size());
		assertEquals("track2.ogg", playlist.getTrackUri(1));
		assertEquals("Lagu 2.2", playlist.getItem(1).title);
		assertEquals(2, playlist.indexOfUri("track3.ogg"));
		assertTrue(playlist.getItem(2).isAsset());

		Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "title");
		cancelled.cancel();
		// A cancelled expander gives no playlist at all, whatever arrays it is given.
		assertNull(cancelled.expand(files, files, files, files).toPlaylist());

		playlist.setCurrentIndex(2);
		new Playlist.PlaylistFile(playlist).write(app, "round.json");
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.open(app, "round.json");
		// The opened file's timestamp is taken as milliseconds and must fall within the last
		// minute.
		assertTrue(System.currentTimeMillis() - file.timestamp < 60000);
		Playlist read = file.read(app);
		// The playlist read back has the same tracks, order, current index and title, yet
		// isIdenticalTo still tells it apart from the one written.
		assertTrue(read.isSameAs(playlist) && read.hasSameOrder(playlist) && !read.isIdenticalTo(playlist));
		assertEquals(2, read.getCurrentIndex());
		assertEquals("title", read.title);
		assertFalse(read.isSameAs(null));
		assertFalse(read.isSameAs(screenPlaylist()));
		// Opening a file that was never written throws FileNotFoundException.
		try {
			new Playlist.PlaylistFile().open(app, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
	}
}
