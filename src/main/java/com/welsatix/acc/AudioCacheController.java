package com.welsatix.acc;

import android.app.PendingIntent;

/**
 * What the player asks of the audio cache, which AudioCacheService does.
 */
public interface AudioCacheController {
	/**
	 * Called with an item's key, outside the map's lock, and only when setItemState actually
	 * changes that item's state.
	 */
	interface CacheStatusListener {
		void onStatusChanged(String fileName, CacheItem.CacheState state);
	}

	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void cancelDownload(String key);

	boolean deleteCached(String key);

	CacheItem getCacheItem(String key);

	String getCacheFilePath(String key);

	void setCurrentCache(String filename);
}
