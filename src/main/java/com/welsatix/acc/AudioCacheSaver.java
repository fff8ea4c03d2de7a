package com.welsatix.acc;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under a file name into the app's private file of that name, and
 * answers SAVED, ERROR or CANCELLED.
 */
public class AudioCacheSaver extends AudioCacheFileService {
	public AudioCacheSaver() {
		super("AudioCacheSaver", true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.sampledev.acc.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "ERROR";
		// With no map registered under the name, the answer is ERROR and the file is not touched.
		if (cache != null) {
			try {
				writeCache(filename, cache);
				// A stop during the write still leaves the file written; only the answer says
				// CANCELLED.
				result = cancelled ? "CANCELLED" : "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		answer("com.sampledev.acc.AudioCacheSaver.broadcast." + result, new Intent().putExtra("com.sampledev.acc.extra.FILENAME", filename));
	}
}
