package com.Quasator.LaguJawa;

import android.content.Context;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class Audio277562Test extends PlaylistScreenTest<Audio277562> {
	public Audio277562Test() {
		super(Audio277562.class, 8, true, "A one-second tone of 680 Hz", "Tones of 700 and 720 Hz", "Tones of 700 and 720 Hz");
	}

	@Test
	public void thePlaylistIsExpandedAndSavedOnFirstOpenThenLoadedFromItsFileAndRefreshExpandsIt() {
		assertExpandedAndSavedOnFirstOpen(Audio277562_PlaylistManager.readStatus(screen));

		// the list is saved as the screen is left; the screen saves the list it was handed as well
		assertEquals(List.of("SAVE", "LOAD", "SAVE"), reopen());
		assertEquals(playlist(), rows());
		assertEquals(List.of("EXPAND"), refresh());
		assertEquals(playlist(), rows());

		// a screen left while a load is under way does not save over it
		screen.getSharedPreferences("com.Quasator.LaguJawa.Audio277562.PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", "LOADING").commit();
		// The services started so far are counted, so only those started by leaving the screen are
		// checked.
		int left = phone.started().size();
		controller.pause().stop();
		phone.settle();
		// While the status reads LOADING, leaving the screen must ask the manager for nothing.
		assertEquals(List.of(), managerActions(left));
	}
}
