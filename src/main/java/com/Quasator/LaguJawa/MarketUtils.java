package com.Quasator.LaguJawa;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links. The store the app is built for is the resource setting R.string.market_store
 * (google, amazon or alternate), read by the start screen.
 */
final class MarketUtils {
	/**
	 * "google" until the start screen sets it from the resource.
	 */
	static String store = "google";

	private MarketUtils() {
	}

	static boolean isAmazon() {
		return "amazon".equals(store);
	}

	static boolean isAlternateStore() {
		return "alternate".equals(store);
	}

	/**
	 * Amazon's form of a store sublink: an app's details link names the package (android?p=), a
	 * developer link searches for the developer (android?s=); anything else has none and gives "".
	 */
	static String toAmazonId(String sublink) {
		String id = idOf(sublink);
		if (id.length() == 0) {
			return "";
		} else if (sublink.startsWith("details?")) {
			// "details?id=a.b" gives "android?p=a.b".
			return "android?p=" + id;
		} else if (sublink.startsWith("developer?") || sublink.startsWith("dev?")) {
			// "developer?id=Name" or "dev?id=Name" gives "android?s=Name&showAll=1".
			return "android?s=" + id + "&showAll=1";
		}
		return "";
	}

	/**
	 * The alternate store's link for an app's details sublink, or "" when the sublink names no app.
	 */
	static String findStoreId(Context context, String sublink) {
		// Only a details sublink names an app.
		String id = sublink.startsWith("details?") ? idOf(sublink) : "";
		return id.length() > 0 ? context.getString(R.string.alternate_store_link, id) : "";
	}

	/**
	 * Opens url, or fallbackUrl when no app on the device handles url.
	 */
	static void openUrl(Context context, String url, String fallbackUrl) {
		try {
			view(context, url);
		} catch (ActivityNotFoundException e) {
			// The fallback is not guarded, so if it has no handler either,
			// ActivityNotFoundException reaches the caller.
			view(context, fallbackUrl);
		}
	}

	private static void view(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			// Starting an activity from a context that is not an activity needs a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	private static String idOf(String sublink) {
		int query = sublink.indexOf('?');
		if (query >= 0) {
			for (String pair : sublink.substring(query + 1).split("&")) {
				if (pair.startsWith("id=")) {
					// The first id= pair wins, and its value is used undecoded.
					// "details?x=1&id=a.b" gives "a.b", and "details?id=" gives "".
					return pair.substring(3);
				}
			}
		}
		return "";
	}
}
