package com.mivorio.dev654108.app650243;

/**
 * Status of a playlist manager's last task. The name is stored in shared preferences and sent in
 * broadcasts, so renaming a constant breaks stored values.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
