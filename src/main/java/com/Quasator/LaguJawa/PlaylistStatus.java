package com.Quasator.LaguJawa;

/**
 * What a playlist manager is doing, or how its last task ended. The managers store its name and
 * send it with their broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	/**
	 * The managers store these names, so renaming a value breaks any status already stored.
	 */
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
