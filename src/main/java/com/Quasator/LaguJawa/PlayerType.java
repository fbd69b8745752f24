package com.Quasator.LaguJawa;

/**
 * How the player gets a podcast's tracks: streamed from where they are.
 */
public enum PlayerType {
	/**
	 * The only type, and the one PodcastPreferences falls back to.
	 */
	STREAM
}
