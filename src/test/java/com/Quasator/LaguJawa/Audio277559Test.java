package com.Quasator.LaguJawa;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class Audio277559Test extends PlaylistScreenTest<Audio277559> {
	public Audio277559Test() {
		super(Audio277559.class, 6, false, "A one-second tone of 580 Hz", "Tones of 600 and 620 Hz", "Tones of 600 and 620 Hz");
	}

	@Test
	public void thePlaylistIsExpandedAndSavedOnFirstOpenThenLoadedFromTheFileAndRefreshExpandsItAgain() {
		// The manager's status is read right after the first open.
		assertExpandedAndSavedOnFirstOpen(Audio277559_PlaylistManager.readStatus(screen));

		// the list is saved as the screen is left, and the loaded list is saved again at once
		assertEquals(List.of("SAVE", "LOAD", "SAVE"), reopen());
		assertEquals(playlist(), rows());

		assertEquals(List.of("EXPAND"), refresh());
		// After Refresh the manager's status is SAVED, so the expanded list was saved again.
		assertEquals(PlaylistStatus.SAVED, Audio277559_PlaylistManager.readStatus(screen));
		assertEquals(playlist(), rows());
	}
}
