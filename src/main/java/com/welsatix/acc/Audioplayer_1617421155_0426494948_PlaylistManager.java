/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, chosen by intent
 * action, and reports each outcome as a LocalBroadcastManager broadcast. Each step's status goes
 * through updateStatus into a SharedPreferences file, so the static readStatus and is… helpers can
 * query it from any ContextWrapper. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so they act on whatever was last stored there. A
 * CANCEL intent is acted on in onStartCommand on the main thread, flagging the service and the
 * live storage or expander so the running job stops; onDestroy also cancels unfinished reads and
 * expansions.
 */
package com.welsatix.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1617421155_0426494948_PlaylistManager extends IntentService {
	private static final String SELF_PREFIX = "com.welsatix.acc.Audioplayer_1617421155_0426494948.PlaylistManager";

	private static final String EXTRA_PREFIX = "com.welsatix.acc.PlaylistManager.extra";

	private static final String ACTION_PREFIX = SELF_PREFIX + ".action";

	public static final String BROADCAST_PREFIX = SELF_PREFIX + ".broadcast";

	/**
	 * Shared by every instance of the service and read by EXPAND and SAVE; a successful LOAD or
	 * EXPAND replaces it just before its broadcast, so receivers calling getCurrentPlaylist see
	 * the new playlist.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ ".MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ ".FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ ".TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ ".DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ ".TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ ".SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ ".PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ ".PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ ".PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ ".PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

	public static final String WRAPPER_PREFS_NAME = SELF_PREFIX;

	public static final String WPREF_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; the same holds for storage, expander and cancelled below. Its
	 * value mirrors the status last written to preferences by updateStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistFile storage;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only ever set to true, in onStartCommand, and nothing in this class clears it, so after a
	 * cancel each later LOAD with a filename, or EXPAND with a current playlist, handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
	 * without this extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1617421155_0426494948_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads through a new PlaylistFile kept in storage, so a cancel arriving meanwhile can reach
	 * it. Returns the playlist only if loading neither failed nor was cancelled and the file is
	 * fresh enough. Every other path returns null after setting a status, except a cancelled load
	 * that has not failed, which leaves the status the caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		try {
			storage = new Playlist.PlaylistFile();
			if (storage != null) {
				long loadStartTime = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// Age counts from when loading began. Example: a timestamp two hours before
					// the start gives 7,200,000 ms, inside a one-day limit of 86,400,000 ms, so
					// the file is used; a timestamp later than the start gives a negative age,
					// which any positive limit rejects.
					long age = loadStartTime - storage.timestamp;
					// A non-positive maximum age disables the staleness check
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
						playlist = storage.toPlaylist(this);
					} else {
						updateStatus(PlaylistStatus.STALE);
						return null;
					}
					updateStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else if (storage.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
			playlist = null;
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
			playlist = null;
		}
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast and
	 * nothing written. Otherwise the status goes to SAVING, then SAVED with a saved broadcast, or
	 * ERROR_SAVING with an error broadcast if the write throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			// Keeping the writer in storage lets onDestroy see it; onDestroy leaves it alone while
			// the status is SAVING, so a save is not cut short.
			storage = new Playlist.PlaylistFile(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Keeps the field and the preference in step; the preference is what readStatus and the static
	 * is… helpers see.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatusPref(WPREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String savedPlaylistFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, savedPlaylistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so the status is stored before the broadcast that usually
	 * follows, and a receiver calling readStatus gets the new value. Mode 0 is
	 * Context.MODE_PRIVATE.
	 */
	private void writeStatusPref(String pref, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(WRAPPER_PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; the filename and
	 * playlist ID are added only when non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been written yet. A stored value must be a PlaylistStatus
	 * name, as writeStatusPref writes, because valueOf throws IllegalArgumentException for any
	 * other string.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				WRAPPER_PREFS_NAME, 0);
		if (prefs != null && prefs.contains(WPREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(WPREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus stat = readStatus(contextWrapper);
		return stat == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus stat = readStatus(contextWrapper);
		return stat == PlaylistStatus.SAVING
				|| stat == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus stat = readStatus(contextWrapper);
		return stat == PlaylistStatus.LOADING
				|| stat == PlaylistStatus.EXPANDING;
	}

	public Audioplayer_1617421155_0426494948_PlaylistManager() {
		super("Audioplayer_1617421155_0426494948_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * IntentService calls this on one worker thread, one intent at a time, so LOAD, EXPAND and
	 * SAVE never overlap. CANCEL acts from onStartCommand instead, since here it would wait behind
	 * the job it is meant to stop.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check so isLoadingOrExpanding reports the job as soon as
				// it starts.
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				Playlist loadedPlaylist;
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				}
				// A cancel wins over any result, even a playlist that finished loading, so
				// currentPlaylist keeps its old value.
				if (cancelled
						|| ((storage != null) && (storage.isCancelled()))
						|| ((expander != null) && (expander.isCancelled()))) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (loadedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = loadedPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why, for example STALE, NOT_FOUND or
					// ERROR_LOADING as set by loadPlaylist.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist; its metadata is copied onto the expander, while
				// the track lists come from the string-array resources named by the id extras.
				Playlist expandingPlaylist = currentPlaylist;
				if (expandingPlaylist != null) {
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A missing filename extra is null, which passes this test, so a request with
					// the flag set but no filename later ends in ERROR_SAVING from savePlaylist.
					boolean saveAfterExpanding = !"".equals(saveFilename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist;
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
						return;
					} else if (expandingPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									expandingPlaylist.id,
									expandingPlaylist.name);
							if (expander != null) {
								String[] filenames = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(typesResId);
								expander.description = expandingPlaylist.description;
								expander.category = expandingPlaylist.category;
								expander.author = expandingPlaylist.author;
								expander.language = expandingPlaylist.language;
								expandedPlaylist = expander.expand(filenames,
										titles, descriptions, trackTypes)
										.build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					// Checked after expansion so a cancel that arrived during expand() discards
					// the result before it can replace currentPlaylist.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
						return;
					}
					if (expandedPlaylist != null) {
						// On success the order is: status EXPANDED, AudioService notified,
						// currentPlaylist replaced, broadcast sent, and only then the optional
						// save, which moves the status on to SAVING and then SAVED or
						// ERROR_SAVING.
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; with no playlist or no filename,
				// savePlaylist turns this into ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, which lets a cancel
	 * reach the job currently running on the worker. The CANCEL intent is still passed on and
	 * queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels storage and the expander again if
				// they are still working.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A save in progress is left to finish; otherwise a read or write still under way, and a
	 * pending or running expansion, are cancelled before the service ends.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && storage != null
				&& (storage.isReading() || storage.isWriting())) {
			storage.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Every action and broadcast name here starts with this prefix, since ACTION_PREFIX and
	 * BROADCAST_PREFIX both extend SELF_PREFIX with a dot.
	 */
	public static String getActionPrefix() {
		return SELF_PREFIX + ".";
	}
}
