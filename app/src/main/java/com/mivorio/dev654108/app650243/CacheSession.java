package com.mivorio.dev654108.app650243;

import com.mivorio.dev654108.app650243.CacheItem.CacheState;

/** The audio cache's entries, keyed by the remote URI. */
public interface CacheSession {
	CacheItem getItem(String fromUri);

	/** The folder that holds the cached files. */
	String getCacheFolder();

	void setListener(CacheListener listener);

	void setProgress(String fromUri, int progress);

	void setProgressStatus(String fromUri, int progress, CacheState status);

	/** Creates a missing entry and tells the listener. */
	void setStatus(String fromUri, CacheState status);

	/** Creates a missing entry. */
	void setPath(String fromUri, String toPath);

	void setComplete(String fromUri, boolean complete);

	boolean contains(String fromUri);

	boolean hasEntry(String fromUri);

	CacheState getStatus(String fromUri);

	/** Never null: "" when there is no path. */
	String getPath(String fromUri);

	String getFileName(String fromUri);

	/** A path in the cache folder for the file of fromUri. */
	String generatePath(String fromUri);
}
