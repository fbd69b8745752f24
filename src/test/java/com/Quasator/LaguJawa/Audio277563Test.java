package com.Quasator.LaguJawa;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class Audio277563Test extends PlaylistScreenTest<Audio277563> {
	public Audio277563Test() {
		super(Audio277563.class, 9, false, "A one-second tone of 740 Hz", "A one-second tone of 760 Hz", "A one-second tone of 780 Hz");
	}

	/** Unlike Audio277552, this screen shows an asset's tags with no title tag line and no stream section. */
	@Override
	protected void assertTrackInfo(View info) {
		assertTitleAndTags(info);
	}

	/** Unlike Audio277552, each binding of the cache service loads this screen's cache file again. */
	@Override
	protected void assertRebound() {
		// Counts every BROADCAST_LOADED for this screen's cache file in the whole broadcast log.
		int loads = 0;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (intent.getAction().equals(AudioCacheService.BROADCAST_LOADED)
					&& "Audio277563_cache.dat".equals(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME))) {
				loads++;
			}
		}
		// One load for the first binding and one for the binding after the rotation.
		assertEquals(2, loads);
	}

	@Test
	public void upReturnsToTheLauncher() {
		assertUpReturnsToTheLauncher();
	}
}
