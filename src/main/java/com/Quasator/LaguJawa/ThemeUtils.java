package com.Quasator.LaguJawa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Colours from the theme, and the colours the screens derive from them for their controls.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The colour a theme attribute holds, 0 when it holds none.
	 */
	public static int getColorAttr(Context context, int attr) {
		// The array holds one attribute, so index 0 is that attribute. The values are read before
		// recycle() hands the array back.
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/**
	 * The resource (such as a style) a theme attribute names, 0 when it names none.
	 */
	public static int getResourceIdAttr(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		int resourceId = a.getResourceId(0, 0);
		a.recycle();
		return resourceId;
	}

	/**
	 * The primary colour of the context's theme with the given theme (such as the toolbar's)
	 * laid over it.
	 */
	public static int getPrimaryColor(Context context, int themeResId) {
		return getColorAttr(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
	}

	/**
	 * Black or white, whichever reads better on the given colour.
	 */
	public static int getContrastColor(int background) {
		// A weighted sum that stays within 0..255. Yellow (255, 255, 0) gives (76245 + 149685) /
		// 1000 = 225, which is above 160 and so gets black.
		int luminance = (299 * Color.red(background) + 587 * Color.green(background) + 114 * Color.blue(background)) / 1000;
		return luminance > 160 ? Color.BLACK : Color.WHITE;
	}

	/**
	 * The colour halfway from the given one to the background: an inactive control on it.
	 */
	public static int getDimmedColor(int background, int color) {
		// Each channel is averaged and integer division rounds down, so white on black gives 127
		// (0x7f). Color.rgb makes the result opaque, so alpha is not carried over.
		return Color.rgb((Color.red(color) + Color.red(background)) / 2,
				(Color.green(color) + Color.green(background)) / 2,
				(Color.blue(color) + Color.blue(background)) / 2);
	}
}
