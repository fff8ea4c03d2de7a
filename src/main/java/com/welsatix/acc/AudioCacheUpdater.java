package com.welsatix.acc;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a key DOWNLOADED, with its path, in a cache file other than the current one and saves that
 * file. Answers SAVED with the request's extras (KEY, PATH and the autoplay ones), ERROR or
 * CANCELLED.
 */
public class AudioCacheUpdater extends AudioCacheFileService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater", true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The name comes from AUDIO_CACHE_FILENAME, not FILENAME as in the saver and loader.
		String filename = intent.getStringExtra("com.sampledev.acc.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.sampledev.acc.extra.KEY");
		String result = "ERROR";
		try {
			// A cache still in memory is updated in place, else its file is read first.
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				try {
					cache = readCache(filename);
				} catch (FileNotFoundException e) {
					// The file is written new.
					cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			cache.setItemPath(key, intent.getStringExtra("com.sampledev.acc.extra.PATH"));
			cache.setItemFlag(key, true);
			// The state is set last, so a listener on an in-memory map hears DOWNLOADED only after
			// the path and flag are set.
			cache.setItemState(key, CacheItem.CacheState.DOWNLOADED);
			writeCache(filename, cache);
			result = cancelled ? "CANCELLED" : "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		answer("com.sampledev.acc.AudioCacheUpdater.broadcast." + result, new Intent().putExtras(intent));
	}
}
