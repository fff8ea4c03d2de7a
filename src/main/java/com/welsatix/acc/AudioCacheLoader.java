package com.welsatix.acc;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map and registers it under the file's name, then answers LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED. Each answer keeps the request's MERGE_AND_DELETE extra.
 */
public class AudioCacheLoader extends AudioCacheFileService {
	public AudioCacheLoader() {
		super("AudioCacheLoader", false);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.sampledev.acc.extra.FILENAME");
		// The result stays CANCELLED only when the read succeeds after onDestroy; the map is then
		// not registered.
		String result = "CANCELLED";
		try {
			AudioCacheMap cache = readCache(filename);
			if (!cancelled) {
				AudioCacheService.registerCache(filename, cache);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so it must be caught first to answer
			// FILE_NOT_FOUND rather than ERROR.
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent answer = new Intent().putExtra("com.sampledev.acc.extra.FILENAME", filename);
		answer.putExtra("com.sampledev.acc.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.sampledev.acc.extra.MERGE_AND_DELETE", false));
		answer("com.sampledev.acc.AudioCacheLoader.broadcast." + result, answer);
	}
}
