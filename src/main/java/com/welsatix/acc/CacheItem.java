package com.welsatix.acc;

/**
 * One entry of an AudioCacheMap: its download state, whether its file is saved, the file's path and
 * its number.
 */
public class CacheItem {
	public enum CacheState {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	/**
	 * A new item starts READY, unsaved, with an empty path and number 0.
	 */
	public CacheState state = CacheState.READY;
	public boolean saved;
	public String path = "";
	public int number;

	/**
	 * Returns a new instance on every call.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
