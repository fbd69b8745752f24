package com.Quasator.LaguJawa;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings, in the app's default shared preferences.
 */
final class PodcastPreferences {
	static final String PLAYER_TYPE_KEY = "player_type";

	private PodcastPreferences() {
	}

	/**
	 * STREAM unless another player type was stored.
	 */
	static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name());
		// A stored name that is no PlayerType makes valueOf throw IllegalArgumentException.
		return PlayerType.valueOf(name);
	}
}
