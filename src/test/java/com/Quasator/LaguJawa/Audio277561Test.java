package com.Quasator.LaguJawa;

import android.app.ProgressDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Audio277561Test extends PlaylistScreenTest<Audio277561> {
	public Audio277561Test() {
		super(Audio277561.class, 7, false, "A one-second tone of 640 Hz", "A one-second tone of 660 Hz");
	}

	/** Unlike Audio277552, this screen shows a file's tags with no title tag line and no stream section. */
	@Override
	protected void assertTrackInfo(View info) {
		assertTitleAndTags(info);
	}

	@Test
	public void trackInfoOfAnUnreadableTrackOnlyClosesTheProgress() {
		// Every file descriptor maps to the data source "asset", so the exception below hits
		// whichever asset the track uses.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// Reading that source throws, so the tag lookup fails.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException());
		// Asks for the track info of the second row.
		contextMenu(1, "Track info");
		// the progress (dialog 3) is removed and no track info dialog follows it
		assertNull(shadowOf(screen).getDialogById(3));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}
}
