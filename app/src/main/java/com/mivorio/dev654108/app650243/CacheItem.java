package com.mivorio.dev654108.app650243;

/** One entry of the audio cache: the state of a remote file and where it is kept. */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	/** True once the whole file is on disk. */
	public boolean complete;
	String path = "";
	int progress;

	/** A fresh entry that is in no cache. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
