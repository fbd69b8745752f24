/*
 * Checks the Audio277554 playlist screen by reading the playlist manager's broadcasts in rounds.
 * The first open expands and saves the list, a reopen loads the saved file, and a refresh expands
 * it again. After a rotation, row 2 must still hold its title, and the track info shows only the
 * title and tags.
 */
package com.Quasator.LaguJawa;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class Audio277554Test extends PlaylistScreenTest<Audio277554> {
	public Audio277554Test() {
		super(Audio277554.class, 3, true, "A one-second tone of 420 Hz", "Tones of 440 and 460 Hz", "Tones of 440 and 460 Hz");
	}

	/** What the playlist manager has reported so far, in order; then forgets it. */
	private List<String> managerRound() {
		// Lists only the broadcast names sent since the last call, in the order they were sent.
		List<String> round = new ArrayList<>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (intent.getAction().startsWith("com.Quasator.LaguJawa.Audio277554.PlaylistManager.broadcast.")) {
				// Keeps the text after the last dot, so
				// "...PlaylistManager.broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
				round.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}
		// Clearing here makes each round start empty, so the next call sees only newer broadcasts.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		return round;
	}

	@Test
	public void theListComesThroughTheManagerThenALaterOpenLoadsTheSavedFileAndRefreshExpandsAgain() {
		// On a first open there is no saved file to load, so the list is expanded and then saved.
		assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerRound());
		reopen();
		assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerRound());
		assertEquals(playlist(), rows());

		refresh();
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerRound());
		assertEquals(playlist(), rows());
	}

	/** The list, which comes through the manager, is there again after the rotation. */
	@Override
	protected void assertRebound() {
		// Row 2 comes from the manager's list, so it shows that the list was handed back after the
		// rotation.
		assertEquals(title(2), ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2).title);
		super.assertRebound();
	}

	@Override
	protected void assertTrackInfo(View info) {
		assertTitleAndTags(info);
	}
}
