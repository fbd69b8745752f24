/*
 * Runs the shared playlist screen tests on Audio277552 with its three track descriptions, and
 * checks its Up action.
 */
package com.Quasator.LaguJawa;

import org.junit.Test;

public class Audio277552Test extends PlaylistScreenTest<Audio277552> {
	public Audio277552Test() {
		super(Audio277552.class, 1, false, "A one-second tone of 300 Hz", "A one-second tone of 320 Hz", "A one-second tone of 340 Hz");
	}

	@Test
	public void upReturnsToTheLauncher() {
		assertUpReturnsToTheLauncher();
	}
}
