/*
 * Keeps an in-memory map of audio download entries keyed by source URI and hands download, load,
 * save, update and delete work to other services through intents. It then reacts to their local
 * broadcasts to update item states and rebroadcast the results to the rest of the app. A static
 * registry of maps, keyed by file name, lets the loader, the saver and a later cache switch reach
 * a map by its name. Every map status change stamps lastChangeTime, and a save runs only when that
 * stamp is newer than the last confirmed save. download raises activeTaskCount and enters
 * foreground; each downloaded, cancelled or error broadcast for a pending or current-cache key
 * lowers it, and at zero the service saves if changed and leaves foreground.
 */
package com.welsatix.acc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
	/**
	 * Field initializers run in textual order, so this listener must stay declared above cache,
	 * whose initializer passes it in; declared below, the first map would receive null. A
	 * successful map deletion is rebroadcast as DELETED with key and path, a failed one as an
	 * ERROR carrying the formatted unable_to_delete_file message.
	 */
	private AudioCacheMap.CacheDeleteListener deleteCallback = new AudioCacheMap.CacheDeleteListener() {
		@Override
		public final void onDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * This first map is built without a status listener because statusCallback is initialized
	 * after this line; onCreate attaches it.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteCallback);

	/**
	 * Each status change stamps lastChangeTime, which is what isChangedSinceSave compares, so
	 * without the stamp saveIfChanged would never save that change. The state travels by enum name
	 * as a string, and the optional listener then gets the same call.
	 */
	private AudioCacheController.CacheStatusListener statusCallback = new AudioCacheController.CacheStatusListener() {
		@Override
		public final void onStatusChanged(String fileName, CacheItem.CacheState state) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.sampledev.acc.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.sampledev.acc.extra.STATUS", state.name());
			intent.putExtra("com.sampledev.acc.extra.FILE", fileName);
			AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
			CacheStatusListener cacheStatusListener = AudioCacheService.this.listener;
			if (cacheStatusListener != null) {
				cacheStatusListener.onStatusChanged(fileName, state);
			}
		}
	};

	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Handles the downloader's broadcasts. A broadcast counts when its AUDIO_CACHE_FILENAME extra
	 * equals currentCacheKey, or when the current map already knows the key. A finished download
	 * begun under a cache name that has since been switched away is handed to AudioCacheUpdater
	 * with that old name, and is applied here as well if the current map holds the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isCurrentCache;
			String action = intent.getAction();
			String filenameExtra = intent.getStringExtra("com.sampledev.acc.extra.AUDIO_CACHE_FILENAME");
			// A missing filename extra makes isCurrentCache false, leaving map membership to
			// decide. Example: current key "b" and a download started under "a" gives false.
			if (filenameExtra != null && filenameExtra.equals(currentCacheKey)) {
				isCurrentCache = true;
			} else {
				isCurrentCache = false;
			}
			if ("com.sampledev.acc.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.sampledev.acc.extra.FROM_URI");
				// A DOWNLOADING broadcast for a key that is neither from the current cache nor in
				// the map is dropped; addPending adds nothing for a key already pending, since the
				// set holds each URI once.
				if ((key == null || key.length() <= 0) || (!isCurrentCache && !cache.isInCache(key))) {
					return;
				}
				String path = intent.getStringExtra("com.sampledev.acc.extra.TO_PATH");
				AudioCacheService.this.cache.setItemState(key, CacheItem.CacheState.DOWNLOADING);
				addPending(key);
				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction("com.sampledev.acc.AudioCache.broadcast.DOWNLOADING");
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadingIntent.putExtra("com.sampledev.acc.extra.FROM_URI", key);
				downloadingIntent.putExtra("com.sampledev.acc.extra.TO_PATH", path);
				AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
			}
			if ("com.sampledev.acc.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.sampledev.acc.extra.FROM_URI");
				if (key == null || key.length() <= 0) {
					return;
				}
				if (isCurrentCache || AudioCacheService.this.cache.isInCache(key)) {
					String path = intent.getStringExtra("com.sampledev.acc.extra.TO_PATH");
					// The flag set true here is the one deleteCached clears after a successful
					// delete.
					AudioCacheService.this.cache.setItemFlag(key, true);
					AudioCacheService.this.cache.setItemState(key, CacheItem.CacheState.DOWNLOADED);
					// Autoplay fires before the DOWNLOADED rebroadcast; a cancelled PendingIntent
					// is ignored so the rest of the completion still runs.
					if (intent.getBooleanExtra("com.sampledev.acc.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.acc.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Read before the key is removed from pendingUrls below; checked afterwards it
					// would be false for a non-current key and the task count would never drop.
					boolean isPending = (isCurrentCache || isPending(key));
					// pendingUrls goes back to null once empty, so the next addPending starts a
					// fresh set.
					if (AudioCacheService.this.pendingUrls != null) {
						AudioCacheService.this.pendingUrls.remove(key);
						if (AudioCacheService.this.pendingUrls.isEmpty()) {
							AudioCacheService.this.pendingUrls = null;
						}
					}
					AudioCacheService.this.broadcastDownloaded(key, path);
					// Example: two queued downloads give a count of 2; the first completion leaves
					// 1 and the service stays in foreground, the second reaches 0, saves if
					// changed and removes the notification. The clamp keeps an extra completion
					// from driving the count below 0.
					if (isPending) {
						AudioCacheService.this.activeTaskCount--;
						if (AudioCacheService.this.activeTaskCount <= 0) {
							AudioCacheService.this.activeTaskCount = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
				// A download started under another cache name goes to AudioCacheUpdater with that
				// name, key and path plus every extra of the original broadcast, so the autoplay
				// settings reach AudioCacheUpdaterReceiver. This happens only when all three
				// strings are non-empty. ContextCompat uses startForegroundService on Android O
				// and later and startService before that.
				if (!isCurrentCache) {
					String path = intent.getStringExtra("com.sampledev.acc.extra.TO_PATH");
					if (filenameExtra != null && filenameExtra.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
						Intent updaterIntent = new Intent("com.sampledev.acc.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							updaterIntent.putExtras(intent.getExtras());
						}
						updaterIntent.putExtra("com.sampledev.acc.extra.AUDIO_CACHE_FILENAME", filenameExtra);
						updaterIntent.putExtra("com.sampledev.acc.extra.KEY", key);
						updaterIntent.putExtra("com.sampledev.acc.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						return;
					}
					return;
				}
				return;
			}
			if ("com.sampledev.acc.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.sampledev.acc.extra.FROM_URI");
				if (key == null || key.length() <= 0) {
					return;
				}
				if (isCurrentCache || AudioCacheService.this.cache.isInCache(key)) {
					// Missing extras default to 0, giving a bar with maximum 0. The counts are
					// cast because setProgress takes ints. The notification id equals the one
					// passed to startForeground, so this replaces the foreground notification's
					// text and bar in place, and the shared builder keeps this text for later
					// builds.
					long downloadSize = intent.getLongExtra("com.sampledev.acc.extra.PROGRESS_BYTES", 0);
					long totalSize = intent.getLongExtra("com.sampledev.acc.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.sampledev.acc.extra.TO_PATH");
					// Only the last path segment is shown, via extractFileName.
					String fileName = path != null ? extractFileName(path) : "";
					Notification progressNotification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int) totalSize, (int) downloadSize, false).build();
					AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, progressNotification);
					return;
				}
				return;
			}
			if ("com.sampledev.acc.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.sampledev.acc.extra.FROM_URI");
				if (key == null || key.length() <= 0) {
					return;
				}
				// CANCELLED is set for any known key, but the pending set and the task count
				// change only for keys this service queued or for the current cache.
				if (isCurrentCache || AudioCacheService.this.cache.isInCache(key)) {
					AudioCacheService.this.cache.setItemState(key, CacheItem.CacheState.CANCELLED);
					if (isCurrentCache || AudioCacheService.this.isPending(key)) {
						if (AudioCacheService.this.pendingUrls != null) {
							AudioCacheService.this.pendingUrls.remove(key);
							if (AudioCacheService.this.pendingUrls.isEmpty()) {
								AudioCacheService.this.pendingUrls = null;
							}
						}
						AudioCacheService.this.activeTaskCount--;
						if (AudioCacheService.this.activeTaskCount <= 0) {
							AudioCacheService.this.activeTaskCount = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
							return;
						}
						return;
					}
					return;
				}
				return;
			}
			if ("com.sampledev.acc.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.sampledev.acc.extra.FROM_URI");
				if (key == null || key.length() <= 0) {
					return;
				}
				if (isCurrentCache || AudioCacheService.this.cache.isInCache(key)) {
					AudioCacheService.this.cache.setItemState(key, CacheItem.CacheState.ERROR);
					// A downloader message travels in the FILE extra of the ERROR broadcast;
					// without one, broadcastError sends an empty FILE.
					String errorMessage = intent.getStringExtra("com.sampledev.acc.extra.ERROR_MESSAGE");
					if (errorMessage == null || errorMessage.length() <= 0) {
						AudioCacheService.this.broadcastError();
					} else {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.sampledev.acc.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.sampledev.acc.extra.FILE", errorMessage);
						AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
					}
					if (isCurrentCache || AudioCacheService.this.isPending(key)) {
						if (AudioCacheService.this.pendingUrls != null) {
							AudioCacheService.this.pendingUrls.remove(key);
							if (AudioCacheService.this.pendingUrls.isEmpty()) {
								AudioCacheService.this.pendingUrls = null;
							}
						}
						AudioCacheService.this.activeTaskCount--;
						if (AudioCacheService.this.activeTaskCount <= 0) {
							AudioCacheService.this.activeTaskCount = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Both times start at 0, so nothing counts as changed until the first status change. Example:
	 * lastChangeTime 5000 and lastSaveTime 4000 gives true, and a SAVED at 6000 makes it false
	 * until the next change.
	 */
	private boolean isChangedSinceSave() {
		return this.lastChangeTime > this.lastSaveTime;
	}

	private long lastChangeTime;

	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Handles AudioCacheLoader broadcasts. A plain load is applied only while its name still
	 * equals currentCacheKey, so a load that finishes after a switch to another name is ignored. A
	 * merge-and-delete load folds the named map into the current items, deletes that name's file
	 * and marks it not found.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean success;
			AudioCacheMap newCache;
			String action = intent.getAction();
			if ("com.sampledev.acc.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.sampledev.acc.extra.FILENAME");
				if (filename == null || filename.length() <= 0) {
					return;
				}
				if (!intent.getBooleanExtra("com.sampledev.acc.extra.MERGE_AND_DELETE", false)) {
					// switchCache with merging on: if the registry now holds a map for this name
					// other than the current one, the items gathered while loading are merged into
					// it. Stamping lastChangeTime makes the next saveIfChanged write the merged
					// result.
					if (filename.equals(currentCacheKey)) {
						switchCache(filename, true);
						if (filename.equals(queuedCacheKey)) {
							queuedCacheKey = "";
						}
						lastChangeTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(filename);
						loadingFileName = "";
						return;
					}
					return;
				}
				success = false;
				// Runs only for a name other than the current one for which the registry holds a
				// map; otherwise success stays false and nothing is broadcast.
				if (filename != null && filename.length() > 0 && !filename.equals(currentCacheKey) && (newCache = AudioCacheService.getCache(filename)) != null) {
					if (newCache != null) {
						newCache.deleteListener = deleteCallback;
						newCache.statusListener = statusCallback;
						// The named map absorbs the current items, becomes current and is
						// registered under currentCacheKey, so the current cache name keeps the
						// merged result.
						if (newCache != cache && cache != null) {
							newCache.merge(cache);
						}
						cache = newCache;
						AudioCacheService.registerCache(currentCacheKey, cache);
					}
					// getFileStreamPath resolves the name inside the app's private files
					// directory; the delete runs in the background and its result is not used.
					File cacheDir = getFileStreamPath(filename);
					String cachePath = cacheDir.getAbsolutePath();
					if (cacheDir.exists()) {
						new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
							@Override
							public final void onComplete(boolean success) {
								// No action needed
							}
						}).execute(cachePath);
					}
					// Marking the name not found makes later mergeAndDelete calls for it return at
					// once, and dropping its registry entry leaves the merged map only under the
					// current name.
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
					if (filename != null && filename.length() > 0 && cacheRegistry != null) {
						cacheRegistry.remove(filename);
					}
					success = true;
				}
				if (success) {
					lastChangeTime = System.currentTimeMillis();
					AudioCacheService.this.broadcastLoaded(filename);
					return;
				}
				return;
			}
			if ("com.sampledev.acc.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.sampledev.acc.extra.FILENAME");
				if (filename == null || !filename.equals(loadingFileName)) {
					return;
				}
				AudioCacheService.this.broadcastCancelled(filename);
				loadingFileName = "";
				return;
			}
			if ("com.sampledev.acc.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.sampledev.acc.extra.FILENAME");
				// For a merge-and-delete the missing file is recorded so mergeAndDelete will not
				// request it again; a plain load reports an error only if it is still the load in
				// progress.
				if (intent.getBooleanExtra("com.sampledev.acc.extra.MERGE_AND_DELETE", false)) {
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename != null && filename.equals(loadingFileName)) {
					AudioCacheService.this.broadcastError();
					loadingFileName = "";
					return;
				}
				return;
			}
			if ("com.sampledev.acc.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.sampledev.acc.extra.FILENAME");
				// A failed merge-and-delete is not marked not found, so a later mergeAndDelete for
				// that name tries again.
				if (intent.getBooleanExtra("com.sampledev.acc.extra.MERGE_AND_DELETE", false)) {
					return;
				}
				if (filename != null && filename.equals(loadingFileName)) {
					AudioCacheService.this.broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	private long lastSaveTime;

	/**
	 * Set in onCreate and used by every broadcast helper, so none of them may run before onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * One builder reused for every foreground and progress notification; each use overwrites its
	 * content text and progress.
	 */
	private NotificationCompat.Builder notificationBuilder;

	private NotificationManager notificationManager;

	/**
	 * URIs queued by this service whose download has not yet finished; null rather than an empty
	 * set when none remain.
	 */
	private Set<String> pendingUrls;

	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Downloads started in foreground and not yet finished; the service leaves foreground when
	 * this returns to 0.
	 */
	private int activeTaskCount;

	/**
	 * Name of the map in use; "" means no name has been set yet, which setCurrentCache handles by
	 * merging instead of saving.
	 */
	private String currentCacheKey = "";

	/**
	 * Name of the load in progress, "" once onCreate has run; loadCache skips a repeat request for
	 * this name and loader broadcasts for other names are ignored.
	 */
	private String loadingFileName;

	private AudioCacheUpdaterReceiver updaterReceiver;

	private AudioCacheController.CacheStatusListener listener;

	/**
	 * A cache name to load once a save finishes; cleared whenever that name starts loading.
	 */
	private String queuedCacheKey = "";

	/**
	 * Name of the save in progress, or ""; startSaving refuses a second save for the same name and
	 * saver broadcasts for other names are ignored.
	 */
	private String savingFileName;

	/**
	 * Static, so maps outlive this service instance and stay reachable by file name; created on
	 * the first registerCache.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * Passed as the size argument of every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Each call must be matched by one downloaded, cancelled or error broadcast that lowers the
	 * count, or the service stays in foreground.
	 */
	private void startForegroundWith(Notification notification) {
		this.activeTaskCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A null or empty name is ignored; a null map removes the entry, which matters because
	 * ConcurrentHashMap rejects null values.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if (cacheRegistry != null) {
				if (cache != null) {
					cacheRegistry.put(fileName, cache);
				} else {
					cacheRegistry.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name or before any map has been registered.
	 */
	public static AudioCacheMap getCache(String fileName) {
		if (fileName == null || fileName.length() <= 0) {
			return null;
		}
		if (cacheRegistry != null) {
			return cacheRegistry.get(fileName);
		}
		return null;
	}

	/**
	 * Stored in private preferences as "notfound_" plus the name; apply updates the in-memory
	 * preferences at once and writes to disk later, so mergeAndDelete sees the flag immediately.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}

	/**
	 * The map is registered under the name before the saver starts because the intent carries only
	 * the name. savingFileName stays set until a saver broadcast with the same name arrives.
	 */
	private void startSaving(String fileName, AudioCacheMap cache) {
		if (fileName == null || fileName.length() <= 0 || cache == null) {
			return;
		}
		if (fileName.equals(this.savingFileName)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		AudioCacheService.registerCache(fileName, cache);
		intent.putExtra("com.sampledev.acc.extra.FILENAME", fileName);
		this.savingFileName = fileName;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * With no registered map for the name, a fresh one is registered and a load is started; the
	 * loader's LOADED later calls back here with merging on. Otherwise the registered map takes
	 * over both listeners, absorbs the current items when asked, and becomes current.
	 * currentCacheKey changes only after the map is chosen.
	 */
	private void switchCache(String newKey, boolean loadSavedCache) {
		AudioCacheMap existingCache = AudioCacheService.getCache(newKey);
		if (existingCache == null) {
			this.cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteCallback);
			this.cache.statusListener = this.statusCallback;
			AudioCacheService.registerCache(newKey, this.cache);
			loadCache(newKey);
		} else {
			existingCache.deleteListener = this.deleteCallback;
			existingCache.statusListener = this.statusCallback;
			if (loadSavedCache && this.cache != null && existingCache != this.cache) {
				existingCache.merge(this.cache);
			}
			this.cache = existingCache;
		}
		this.currentCacheKey = newKey;
	}

	/**
	 * Saves the current map under currentCacheKey; an empty key makes startSaving do nothing.
	 */
	private void saveIfChanged() {
		if (isChangedSinceSave()) {
			startSaving(this.currentCacheKey, this.cache);
		}
	}

	/**
	 * Sent instead of a download when the file of an already saved entry still exists.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.acc.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.acc.extra.FROM_URI", fromUri);
		intent.putExtra("com.sampledev.acc.extra.TO_PATH", toPath);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Uses channel "audio_cache", which onCreate creates on Android O and later; setOnlyAlertOnce
	 * keeps later progress updates silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (this.notificationBuilder == null) {
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	/**
	 * Keeps the text after the last '/', or after the last backslash only when there is no '/'.
	 * Example: "/a/b/song.mp3" gives "song.mp3", "dir\x.mp3" gives "x.mp3", and "x.mp3" stays as
	 * is.
	 */
	private static String extractFileName(String path) {
		if (path == null) {
			return "";
		}
		String result = path;
		int lastSlash = result.lastIndexOf('/');
		if (lastSlash < 0) {
			lastSlash = result.lastIndexOf('\\');
		}
		if (lastSlash >= 0) {
			result = result.substring(lastSlash + 1);
		}
		return result;
	}

	private void saveCache(String filename) {
		startSaving(filename, this.cache);
	}

	/**
	 * The set is created lazily because finishing downloads resets it to null.
	 */
	private void addPending(String fromUri) {
		if (this.pendingUrls == null) {
			this.pendingUrls = new ArraySet<>();
		}
		this.pendingUrls.add(fromUri);
	}

	/**
	 * A repeat request for the name already loading is dropped. Loads run through startService,
	 * whereas saves start as foreground services.
	 */
	final void loadCache(String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (filename.equals(this.loadingFileName)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.sampledev.acc.extra.FILENAME", filename);
		this.loadingFileName = filename;
		startService(intent);
		if (filename.equals(this.queuedCacheKey)) {
			this.queuedCacheKey = "";
		}
	}

	/**
	 * This and the other item setters forward to the current map and do nothing once onDestroy has
	 * cleared it.
	 */
	public final void setItemNumber(String key, int number) {
		if (this.cache != null) {
			this.cache.setItemNumber(key, number);
		}
	}

	public final void setItemNumberAndState(String key, int number, CacheItem.CacheState state) {
		if (this.cache != null) {
			this.cache.setItemNumberAndState(key, number, state);
		}
	}

	public final void setItemState(String key, CacheItem.CacheState state) {
		if (this.cache != null) {
			this.cache.setItemState(key, state);
		}
	}

	/**
	 * Rebroadcasts a finished download with its source URI and stored path.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.acc.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.acc.extra.FROM_URI", fromUri);
		intent.putExtra("com.sampledev.acc.extra.TO_PATH", toPath);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	public final void setItemFlag(String key, boolean flag) {
		if (this.cache != null) {
			this.cache.setItemFlag(key, flag);
		}
	}

	/**
	 * Returns true when the URI is already pending, its saved file still exists, or a download was
	 * queued; returns false for an empty URI, no map, or no network. An entry marked saved whose
	 * file is gone is downloaded again.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(fromUri)) {
			return true;
		}
		// Foreground starts, and the task count is raised, only when the download is queued
		// below, so no early return leaves a count that no download broadcast would lower.
		if (this.cache == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}
		if (!overwrite && this.cache.isSaved(fromUri)) {
			String destinationFile = this.cache.getCachePath(fromUri);
			File file = new File(destinationFile);
			if (file.exists()) {
				this.cache.setItemState(fromUri, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(fromUri, destinationFile);
				return true;
			}
		}
		// The state and target path go into the map before the downloader starts, and TO_PATH is
		// read back from the map. currentCacheKey is sent along so FileDownloaderReceiver can
		// later tell whether the result belongs to the cache still in use.
		if (NetworkChecker.isConnected()) {
			this.cache.setItemState(fromUri, CacheItem.CacheState.QUEUED);
			File cacheDir = new File(this.cache.getCacheDirectory());
			cacheDir.mkdirs();
			String downloadTarget = this.cache.generateCachePath(fromUri);
			this.cache.setItemPath(fromUri, downloadTarget);
			Intent downloadIntent = new Intent(this, FileDownloader.class);
			downloadIntent.putExtra("com.sampledev.acc.extra.FROM_URI", fromUri);
			downloadIntent.putExtra("com.sampledev.acc.extra.TO_PATH", this.cache.getCachePath(fromUri));
			downloadIntent.putExtra("com.sampledev.acc.extra.ACCEPT_HEADER", "audio/*");
			downloadIntent.putExtra("com.sampledev.acc.extra.AUTOPLAY", autoplay);
			downloadIntent.putExtra("com.sampledev.acc.extra.AUDIO_CACHE_FILENAME", this.currentCacheKey);
			downloadIntent.putExtra("com.sampledev.acc.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null) {
				downloadIntent.putExtra("com.sampledev.acc.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			downloadIntent.putExtra("com.sampledev.acc.extra.OVERWRITE", false);
			ArrayList<String> unacceptableMimes = new ArrayList<>();
			unacceptableMimes.add("text/html");
			downloadIntent.putStringArrayListExtra("com.sampledev.acc.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);
			Notification notification = getNotificationBuilder().setContentText("").build();
			startForegroundWith(notification);
			startService(downloadIntent);
			addPending(fromUri);
			return true;
		}
		// No network: nothing was queued and the foreground count is unchanged.
		return false;
	}

	/**
	 * Returns "" when there is no map.
	 */
	public final String getCacheDirectory() {
		if (this.cache != null) {
			return this.cache.getCacheDirectory();
		}
		return "";
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.acc.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.acc.extra.FROM_URI", fromUri);
		intent.putExtra("com.sampledev.acc.extra.TO_PATH", toPath);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * An ERROR with no message and an empty FILE extra.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.acc.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.acc.extra.FILE", "");
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns at once for a name marked not found or for the current name; otherwise it asks the
	 * loader for a merge-and-delete load, answered through AudioCacheLoaderReceiver.
	 */
	public final void mergeAndDelete(String filename) {
		if (filename.length() > 0) {
			boolean markedNotFound = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) {
					markedNotFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if (markedNotFound || filename.equals(this.currentCacheKey)) {
				return;
			}
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.sampledev.acc.extra.FILENAME", filename);
			intent.putExtra("com.sampledev.acc.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	/**
	 * Carries the key in FILE and the text in ERROR_MESSAGE.
	 */
	final void broadcastErrorMessage(String fileName, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.acc.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.acc.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.sampledev.acc.extra.FILE", fileName);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * An empty name is ignored. With no current name yet, the new map absorbs the items collected
	 * so far. When leaving a named cache, the old map is first registered and saved under its
	 * name, then the switch runs without merging so the two caches stay apart. With no map at all,
	 * it switches directly.
	 */
	public final void setCurrentCache(String filename) {
		if (filename.length() > 0) {
			if (this.cache != null) {
				if (filename.equals(this.currentCacheKey)) {
					return;
				}
				if (this.currentCacheKey == null || this.currentCacheKey.length() <= 0) {
					switchCache(filename, true);
					return;
				} else {
					AudioCacheService.registerCache(this.currentCacheKey, this.cache);
					saveCache(this.currentCacheKey);
				}
			}
			switchCache(filename, false);
		}
	}

	/**
	 * False when nothing is pending or the URI is null.
	 */
	final boolean isPending(String fromUri) {
		return this.pendingUrls != null && fromUri != null && this.pendingUrls.contains(fromUri);
	}

	/**
	 * Never overwrites and never autoplays.
	 */
	public final boolean downloadIfAbsent(String fromUri) {
		return download(fromUri, false, false, null);
	}

	/**
	 * Only QUEUED or DOWNLOADING items get a cancel request; the map state changes when the
	 * downloader's CANCELLED broadcast returns through FileDownloaderReceiver.
	 */
	public final void cancelDownload(String key) {
		if (this.cache == null || key == null || key.length() <= 0) {
			return;
		}
		CacheItem.CacheState cacheState = this.cache.getItemState(key);
		if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
			Intent cancelIntent = new Intent("com.sampledev.acc.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			cancelIntent.putExtra("com.sampledev.acc.extra.FROM_URI", key);
			cancelIntent.putExtra("com.sampledev.acc.extra.TIMESTAMP", System.currentTimeMillis());
			cancelIntent.putExtra("com.sampledev.acc.extra.AUDIO_CACHE_FILENAME", this.currentCacheKey);
			startService(cancelIntent);
		}
	}

	/**
	 * Returns false without a map, for an empty key, with no network, or for an entry not saved.
	 * An existing file is deleted in the background and the callback updates the map and
	 * broadcasts; when the file is already gone the entry is reset at once without a broadcast.
	 * True is also returned when the stored path is empty, and then nothing changes.
	 */
	public final boolean deleteCached(final String key) {
		if (this.cache == null || key == null || key.length() <= 0) {
			return false;
		}
		if (!NetworkChecker.isConnected() || !this.cache.isSaved(key)) {
			return false;
		}
		String cachePath = this.cache.getCachePath(key);
		if (cachePath != null && cachePath.length() > 0) {
			File cacheFile = new File(cachePath);
			if (cacheFile.exists()) {
				new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
					@Override
					public final void onComplete(boolean success) {
						if (success) {
							AudioCacheService.this.cache.setItemFlag(key, false);
							AudioCacheService.this.cache.setItemState(key, CacheItem.CacheState.READY);
							AudioCacheService.this.broadcastDeleted(key, cachePath);
						} else {
							AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, cachePath));
						}
					}
				}).execute(cachePath);
			} else {
				this.cache.setItemFlag(key, false);
				this.cache.setItemState(key, CacheItem.CacheState.READY);
			}
		}
		return true;
	}

	/**
	 * Returns CacheItem.empty() when there is no map.
	 */
	public final CacheItem getCacheItem(String key) {
		if (this.cache != null) {
			return this.cache.getCacheItem(key);
		}
		return CacheItem.empty();
	}

	public final boolean isInCache(String key) {
		if (this.cache != null) {
			return this.cache.isInCache(key);
		}
		return false;
	}

	public final boolean isSaved(String key) {
		if (this.cache != null) {
			return this.cache.isSaved(key);
		}
		return false;
	}

	public final String getCachePath(String key) {
		if (this.cache != null) {
			return this.cache.getCachePath(key);
		}
		return "";
	}

	public final String getCacheFilePath(String key) {
		if (this.cache != null) {
			return this.cache.getCacheFilePath(key);
		}
		return "";
	}

	/**
	 * LOADED and CANCELLED carry the cache file name in FILENAME.
	 */
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.acc.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.acc.extra.FILENAME", filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.acc.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.acc.extra.FILENAME", filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns a new ServiceBinder wrapping this service on each bind.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * On Android O and later it creates the low-importance, lockscreen-hidden "audio_cache"
	 * channel that notifications need. Each of the four receivers is registered with the local
	 * manager once, and loadingFileName and savingFileName are reset to "" so their equality
	 * checks start clear. A missing or AudioCacheMap.EMPTY map is replaced with a fresh one before
	 * statusCallback is attached.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.deleteCallback);
		}
		this.cache.statusListener = this.statusCallback;
		if (this.fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sampledev.acc.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.sampledev.acc.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.sampledev.acc.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.sampledev.acc.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.sampledev.acc.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.fileDownloaderReceiver = new FileDownloaderReceiver();
			if (this.fileDownloaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
			}
		}
		if (this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sampledev.acc.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.sampledev.acc.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.sampledev.acc.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
				this.savingFileName = "";
			}
		}
		if (this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sampledev.acc.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.sampledev.acc.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.sampledev.acc.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.sampledev.acc.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
				this.loadingFileName = "";
			}
		}
		if (this.updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sampledev.acc.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.sampledev.acc.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.sampledev.acc.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers are unregistered before the final saveIfChanged. The listeners are detached
	 * because the map may stay in the static registry after this instance is gone, and clearing
	 * cache makes the setter wrappers do nothing.
	 */
	@Override
	public void onDestroy() {
		if (this.fileDownloaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFileName = "";
		}
		if (this.loaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFileName = "";
		}
		if (this.updaterReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		saveIfChanged();
		if (this.cache != null) {
			this.cache.statusListener = null;
			this.cache.deleteListener = null;
		}
		this.cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * SAVE_CACHE and LOAD_CACHE fall back to currentCacheKey when no name is given. SAVE_CACHE
	 * with ONLY_IF_CHANGED saves only after a status change newer than the last confirmed save.
	 * START_NOT_STICKY means the system does not recreate the service after killing it unless
	 * start requests are pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.sampledev.acc.AudioCache.action.START")) {
			return START_NOT_STICKY;
		} else if (action.equals("com.sampledev.acc.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.sampledev.acc.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && this.currentCacheKey != null && this.currentCacheKey.length() > 0) {
				filename = this.currentCacheKey;
			}
			if (!intent.getBooleanExtra("com.sampledev.acc.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave()) {
				saveCache(filename);
			}
		} else if (action.equals("com.sampledev.acc.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.sampledev.acc.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && this.currentCacheKey != null && this.currentCacheKey.length() > 0) {
				filename = this.currentCacheKey;
			}
			loadCache(filename);
		} else if (action.equals("com.sampledev.acc.AudioCache.action.SET_ITEM")) {
			// nothing to do for this action
		} else if (action.equals("com.sampledev.acc.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra("com.sampledev.acc.extra.FROM_URI"),
			         intent.getBooleanExtra("com.sampledev.acc.extra.OVERWRITE", false),
			         intent.getBooleanExtra("com.sampledev.acc.extra.AUTOPLAY", false),
			         intent.getParcelableExtra("com.sampledev.acc.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.sampledev.acc.AudioCache.action.DELETE")) {
			deleteCached(intent.getStringExtra("com.sampledev.acc.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	/**
	 * Returning true makes the system call onRebind instead of onBind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	/**
	 * Handles saver results for the name in savingFileName and ignores others. Only SAVED updates
	 * lastSaveTime; cancel and error leave the change pending, so the next saveIfChanged tries
	 * again. Each outcome clears savingFileName and starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.sampledev.acc.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.sampledev.acc.extra.FILENAME");
				if (filename == null || !filename.equals(AudioCacheService.this.savingFileName)) {
					return;
				}
				AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.sampledev.acc.AudioCache.broadcast.SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.sampledev.acc.extra.FILENAME", filename);
				AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
				AudioCacheService.this.savingFileName = "";
				if (AudioCacheService.this.queuedCacheKey != null && AudioCacheService.this.queuedCacheKey.length() > 0) {
					AudioCacheService.this.loadCache(AudioCacheService.this.queuedCacheKey);
					AudioCacheService.this.queuedCacheKey = "";
				}
			} else {
				if ("com.sampledev.acc.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
					String filename = intent.getStringExtra("com.sampledev.acc.extra.FILENAME");
					if (filename == null || !filename.equals(AudioCacheService.this.savingFileName)) {
						return;
					}
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.savingFileName = "";
					if (AudioCacheService.this.queuedCacheKey != null && AudioCacheService.this.queuedCacheKey.length() > 0) {
						AudioCacheService.this.loadCache(AudioCacheService.this.queuedCacheKey);
						AudioCacheService.this.queuedCacheKey = "";
						return;
					}
					return;
				}
				if ("com.sampledev.acc.AudioCacheSaver.broadcast.ERROR".equals(action)) {
					String filename = intent.getStringExtra("com.sampledev.acc.extra.FILENAME");
					if (filename == null || !filename.equals(AudioCacheService.this.savingFileName)) {
						return;
					}
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.savingFileName = "";
					if (AudioCacheService.this.queuedCacheKey != null && AudioCacheService.this.queuedCacheKey.length() > 0) {
						AudioCacheService.this.loadCache(AudioCacheService.this.queuedCacheKey);
						AudioCacheService.this.queuedCacheKey = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that finished under another cache name.
	 * SAVED fires autoplay and always rebroadcasts DOWNLOADED, finishing the foreground task only
	 * when the key is still pending. CANCELLED and ERROR only finish the task of a pending key,
	 * lowering activeTaskCount as FileDownloaderReceiver does.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.sampledev.acc.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.sampledev.acc.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				String toPath = intent.getStringExtra("com.sampledev.acc.extra.PATH");
				if (intent.getBooleanExtra("com.sampledev.acc.extra.AUTOPLAY", false)) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.acc.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}
				}
				if (AudioCacheService.this.isPending(fromUri)) {
					if (AudioCacheService.this.pendingUrls != null) {
						AudioCacheService.this.pendingUrls.remove(fromUri);
						if (AudioCacheService.this.pendingUrls.isEmpty()) {
							AudioCacheService.this.pendingUrls = null;
						}
					}
					AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
					AudioCacheService.this.activeTaskCount--;
					if (AudioCacheService.this.activeTaskCount <= 0) {
						AudioCacheService.this.activeTaskCount = 0;
						AudioCacheService.this.saveIfChanged();
						AudioCacheService.this.stopForeground(true);
					}
				} else {
					AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
				}
			} else {
				if ("com.sampledev.acc.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
					String fromUri = intent.getStringExtra("com.sampledev.acc.extra.KEY");
					if (fromUri == null || fromUri.length() <= 0 || !AudioCacheService.this.isPending(fromUri)) {
						return;
					}
					if (AudioCacheService.this.pendingUrls != null) {
						AudioCacheService.this.pendingUrls.remove(fromUri);
						if (AudioCacheService.this.pendingUrls.isEmpty()) {
							AudioCacheService.this.pendingUrls = null;
						}
					}
					AudioCacheService.this.activeTaskCount--;
					if (AudioCacheService.this.activeTaskCount <= 0) {
						AudioCacheService.this.activeTaskCount = 0;
						AudioCacheService.this.saveIfChanged();
						AudioCacheService.this.stopForeground(true);
						return;
					}
					return;
				}
				if ("com.sampledev.acc.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
					String fromUri = intent.getStringExtra("com.sampledev.acc.extra.KEY");
					if (fromUri == null || fromUri.length() <= 0 || !AudioCacheService.this.isPending(fromUri)) {
						return;
					}
					if (AudioCacheService.this.pendingUrls != null) {
						AudioCacheService.this.pendingUrls.remove(fromUri);
						if (AudioCacheService.this.pendingUrls.isEmpty()) {
							AudioCacheService.this.pendingUrls = null;
						}
					}
					AudioCacheService.this.activeTaskCount--;
					if (AudioCacheService.this.activeTaskCount <= 0) {
						AudioCacheService.this.activeTaskCount = 0;
						AudioCacheService.this.saveIfChanged();
						AudioCacheService.this.stopForeground(true);
					}
				}
			}
		}
	}

}
