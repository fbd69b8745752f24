package com.Quasator.LaguJawa;

import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class Audio277555Test extends PlaylistScreenTest<Audio277555> {
	public Audio277555Test() {
		super(Audio277555.class, 4, false, "A one-second tone of 480 Hz", "A one-second tone of 500 Hz");
	}

	/**
	 * Unlike Audio277552, this screen shows a file's info without what the info task read: no song
	 * title line and no stream section.
	 */
	@Override
	protected void assertTrackInfo(View info) {
		super.assertTrackInfo(info);
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void upReturnsToTheLauncher() {
		assertUpReturnsToTheLauncher();
	}
}
