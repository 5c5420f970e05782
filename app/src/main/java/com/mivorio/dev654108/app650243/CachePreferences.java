package com.mivorio.dev654108.app650243;

/**
 * The audio cache's settings. The preferences screen offers none of them, so each answers its
 * default.
 */
public final class CachePreferences {

	private CachePreferences() {
	}

	public static boolean isCacheEnabled() {
		return true;
	}

	/** Whether a sync keeps the entries whose file is still on disk. */
	public static boolean keepPartialDownloads() {
		return true;
	}

	/** Whether a sync starts the queued downloads. */
	public static boolean downloadUncachedWhenSyncing() {
		return false;
	}
}
