/*
 * Callback, registered through CacheSession.setListener, that reports a cache entry's new state by
 * its remote URI.
 */
package com.mivorio.dev654108.app650243;

public interface CacheListener {
	void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
