package com.Quasator.LaguJawa;

import android.content.Context;

/**
 * The app's name, as the share text names it when no track is known. A title is picked by the
 * string resource that holds it.
 */
public final class AppTitle {
	private AppTitle() {
	}

	/**
	 * The context is not read; the default is always the app_name string.
	 */
	public static int getDefaultResId(Context context) {
		return R.string.app_name;
	}

	/**
	 * resId must name a string resource, or getString throws Resources.NotFoundException.
	 */
	public static String getTitle(Context context, int resId) {
		return context.getString(resId);
	}
}
