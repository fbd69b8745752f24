package com.Quasator.LaguJawa;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in: ads are not rebuilt. The screens and InterstitialHelperBase call it as they would the
 * ad service; it shows no banner, leaving the ad layout empty, and does nothing else.
 */
public final class AdManager {
	/**
	 * No instance is ever made; every entry point is static.
	 */
	private AdManager() {
	}

	/**
	 * adLayout is left as the layout inflated it; nothing is added to it.
	 */
	public static void setupBanner(Activity activity, LinearLayout adLayout) {
	}

	public static void onRestart() {
	}

	public static void onInterstitialHandled() {
	}
}
