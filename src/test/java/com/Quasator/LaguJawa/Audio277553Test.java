package com.Quasator.LaguJawa;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class Audio277553Test extends PlaylistScreenTest<Audio277553> {
	public Audio277553Test() {
		super(Audio277553.class, 2, false, "A one-second tone of 360 Hz", "Tones of 380 and 400 Hz", "Tones of 380 and 400 Hz");
	}

	/** The M3U entry is expanded and saved on first open, read back from the file later, and expanded again on Refresh. */
	@Test
	public void theExpandedListIsSavedThenLoadedFromItsFileAndRefreshed() throws Exception {
		// The first open must expand the M3U entry and save the list. The file it was saved to
		// comes back.
		File saved = assertExpandedAndSavedOnFirstOpen(Audio277553_PlaylistManager.readStatus(screen));
		controller.pause().stop(); // which saves the list again
		phone.settle();

		// tags only a saved file can hold show that the later open reads it; the share text
		// puts them in this screen's order: artist, album, year
		List<String> lines = Files.readAllLines(saved.toPath(), StandardCharsets.UTF_8);
		// The second line of the file holds the JSON list, and track index 2 is the third row.
		JSONObject json = new JSONObject(lines.get(1));
		json.getJSONArray("tracks").getJSONObject(2).put("artist", "Sunan").put("album", "Tembang").put("year", "2001");
		// The first line is written back unchanged, so only the tags differ from what the screen
		// saved.
		Files.write(saved.toPath(), List.of(lines.get(0), json.toString()), StandardCharsets.UTF_8);
		controller.destroy();
		// The services started so far are counted, so managerActions(opened) sees only what the
		// reopen asks for.
		int opened = phone.started().size();
		screen = phone.launch(Audio277553.class).get();
		// The reopen loads the saved file instead of expanding again, then saves it.
		assertEquals(List.of("LOAD", "SAVE"), managerActions(opened));
		contextMenu(2, "Share");
		// The edited tags show up in the share text, so the later open read the file.
		assertEquals("Listening to Lagu 2.3 (Sunan, Tembang, 2001)", sharedText());

		// Refresh expands the entry again, which drops the tags written into the file.
		assertEquals(List.of("EXPAND"), refresh());
		contextMenu(2, "Share");
		assertEquals("Listening to Lagu 2.3", sharedText());
	}

	/** Unlike Audio277552, this screen shows an asset's title tag in place of the track's title. */
	@Override
	protected void assertTrackInfo(View info) {
		assertEquals("Gending|Gamelan|Jawa|1999|A one-second tone of 360 Hz", tags(info));
	}
}
