package com.Quasator.LaguJawa;

/**
 * When an interstitial runs the action it was shown for: before showing, after showing, on
 * close, or on close or failure.
 */
public enum InterstitialTiming {
	/**
	 * Only the last one also runs the action when the ad fails.
	 */
	RUN_BEFORE_SHOWING, RUN_AFTER_SHOWING, RUN_ON_CLOSED, RUN_ON_CLOSED_OR_FAILED
}
