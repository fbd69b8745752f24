package com.Quasator.LaguJawa;

import java.util.Locale;

/**
 * A playback time as the screens show it: minutes and seconds, m:ss.
 */
public final class TimeFormat {
	private TimeFormat() {
	}

	public static String format(int millis) {
		// Truncates to whole seconds, and minutes never wrap into hours: 3725000 ms gives "62:05".
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
