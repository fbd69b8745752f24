package com.Quasator.LaguJawa;

import com.Quasator.LaguJawa.CacheItem.CacheState;

/**
 * The audio cache: a CacheItem for each track URI.
 */
public interface AudioCacheStore {
	/**
	 * Told when a uri's cache state changes.
	 */
	interface Listener {
		void onStatusChanged(String uri, CacheState status);
	}
	
	void setStatus(String uri, CacheState status);
	/**
	 * Sets the size and the state of one entry in a single call.
	 */
	void setItemState(String uri, int size, CacheState status);
	void setProgress(String uri, int progress);
	void setPath(String uri, String path);
	/**
	 * Kept apart from the state, which can move on to values such as PLAYING or PAUSED.
	 */
	void setDownloadComplete(String uri, boolean complete);
	void setListener(Listener listener);
	CacheItem getItem(String uri);
	boolean contains(String uri);
	boolean isDownloaded(String uri);
	CacheState getStatus(String uri);
	String getDisplayName(String uri);
	String getPath(String uri);
	/** The folder that holds the cached files. */
	String getCacheFolder();
	/** A new path in the cache folder for the file at uri. */
	String createPath(String uri);
}
