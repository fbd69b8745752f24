package com.Quasator.LaguJawa;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * The audio cache's settings, read from the app's default preferences: caching and the automatic
 * download of queued tracks are on unless a preference turns them off. AudioCacheService hands it
 * its context as it starts, which also names the cache folder.
 */
public final class CacheSettings {
	public static final String KEY_ENABLED = "cache_enabled";
	public static final String KEY_AUTO_DOWNLOAD = "cache_auto_download";
	
	/**
	 * Static, so it is shared by the whole process once init has run.
	 */
	private static SharedPreferences preferences;
	private static String folder = "";
	
	static void init(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// For example <cache dir>/audio.
		folder = new File(context.getCacheDir(), "audio").getPath();
	}
	
	/** Whether tracks may be downloaded into the cache and deleted from it. */
	public static boolean isEnabled() {
		// Before init, both settings read as on.
		return preferences == null || preferences.getBoolean(KEY_ENABLED, true);
	}
	
	/** Whether a playlist screen downloads the tracks left QUEUED in the cache. */
	public static boolean isAutoDownloadEnabled() {
		return preferences == null || preferences.getBoolean(KEY_AUTO_DOWNLOAD, true);
	}
	
	/** The folder under the app's cache folder that holds the cached tracks. */
	static String getFolder() {
		return folder;
	}
}
