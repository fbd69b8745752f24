package com.Quasator.LaguJawa;

/**
 * One entry of the audio cache: the state of a track's cached copy and where it is kept.
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}
	
	/**
	 * A new entry has no state, no path and zero size and progress.
	 */
	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	public String path = "";
	public int size;
	public int progress;
	
	/**
	 * A new object on each call, so changing it touches no other entry.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
