/*
 * Runs the shared playlist screen tests on Audio277558 with three track descriptions.
 */
package com.Quasator.LaguJawa;

public class Audio277558Test extends PlaylistScreenTest<Audio277558> {
	public Audio277558Test() {
		super(Audio277558.class, 5, false, "A one-second tone of 520 Hz", "A one-second tone of 540 Hz", "A one-second tone of 560 Hz");
	}
}
