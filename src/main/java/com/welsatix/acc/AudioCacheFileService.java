package com.welsatix.acc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * What AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share: each works on one cache file
 * on its worker thread and answers AudioCacheService by local broadcast. One that is stopped while
 * it works answers CANCELLED.
 */
abstract class AudioCacheFileService extends IntentService {
	private final boolean foreground;
	/**
	 * Set by onDestroy on the main thread and read on the worker thread, so it is volatile. Work
	 * already done is not undone.
	 */
	volatile boolean cancelled;

	AudioCacheFileService(String name, boolean foreground) {
		super(name);
		this.foreground = foreground;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// One started with startForegroundService goes to the foreground at once.
		if (foreground) {
			// This runs on every start, not only the first. Each start uses the same notification
			// id, so the notification replaces itself.
			startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	/**
	 * Throws FileNotFoundException when there is no such cache file.
	 */
	final AudioCacheMap readCache(String filename) throws IOException {
		// This map has no delete listener. If the file holds more items than the default size,
		// reading drops the eldest items and deletes their saved files without telling anyone.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (InputStream in = openFileInput(filename)) {
			cache.read(in);
		}
		return cache;
	}

	final void writeCache(String filename, AudioCacheMap cache) throws IOException {
		try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			cache.write(out);
		}
	}

	final void answer(String action, Intent answer) {
		answer.setAction(action);
		// Every answer carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
		// match.
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
