package com.Quasator.LaguJawa;

import android.view.View;

import org.junit.Test;

public class Audio277555Test extends PlaylistScreenTest<Audio277555> {
	public Audio277555Test() {
		super(Audio277555.class, 4, false, "A one-second tone of 480 Hz", "A one-second tone of 500 Hz");
	}

	/** Unlike Audio277552, this screen shows a file's tags with no title tag line and no stream section. */
	@Override
	protected void assertTrackInfo(View info) {
		assertTitleAndTags(info);
	}

	@Test
	public void upReturnsToTheLauncher() {
		// Up from this screen must lead back to StartActivity.
		assertUpReturnsToTheLauncher();
	}
}
