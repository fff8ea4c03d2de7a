/*
 * Runs load, expand and save requests for playlists one at a time on the IntentService worker
 * thread, and reports each outcome with a local broadcast. Every step records a PlaylistStatus
 * twice: in a volatile field, which the error broadcasts read, and in a SharedPreferences table,
 * which getStatus and the is* helpers read from any context. A successful load or expansion
 * replaces the static currentPlaylist, and later expand and save requests read that playlist, so
 * expansion depends on an earlier load or setCurrentPlaylist call. Cancel requests are acted on in
 * onStartCommand, on the calling thread, so they can flag the running loader or expander while
 * onHandleIntent is still busy.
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

/**
 * Loads, expands and saves playlists on a worker thread and reports the
 * results through local broadcasts.
 */
public class Audioplayer_1617421155_64f597a7c0_PlaylistManager extends IntentService
{
	static final String ACTION_LOAD = "com.welsatix.acc.Audioplayer_1617421155_64f597a7c0.PlaylistManager.action.LOAD";
	
	static final String ACTION_EXPAND = "com.welsatix.acc.Audioplayer_1617421155_64f597a7c0.PlaylistManager.action.EXPAND";

	static final String ACTION_SAVE = "com.welsatix.acc.Audioplayer_1617421155_64f597a7c0.PlaylistManager.action.SAVE";

	static final String ACTION_CANCEL = "com.welsatix.acc.Audioplayer_1617421155_64f597a7c0.PlaylistManager.action.CANCEL";

	/**
	 * Sets the max age to 0, so loadPlaylist accepts the file however old it is; without this
	 * extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null/* Uri */,
			context, Audioplayer_1617421155_64f597a7c0_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 skips the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * These fields are volatile because onStartCommand and onDestroy flag them from the main
	 * thread while onHandleIntent uses them on the worker thread; loader holds whichever load or
	 * save ran last.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Holds the last value given to setStatus, so error and not-loaded broadcasts can report the
	 * cause.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Loads the playlist at the specified location.
	 * 
	 * @return	Playlist
	 */
	private Playlist loadPlaylist(final String filename,
		final long maxAgeMilliseconds)
	{
		// Stays null on every failure path; the caller tells the cases apart through status.
		Playlist playlist = null;

		// Kept in the field, not a local, so a cancel request can set its mode while load is still
		// running.
		this.loader = new Playlist.PlaylistFile();
		if(this.loader == null) return playlist;

		try
		{
			// Taken before loading, so the time spent reading the file is not counted in its age.
			final long now = System.currentTimeMillis();
			this.loader.load(this, filename);
			// A cancelled load returns without setting a status, so it stays LOADING from the caller.
			if(this.loader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
			if(this.loader.isCancelled() || this.loader.hasFailed()) return playlist;

			// Check age of loaded playlist
			final long fileAge = now - this.loader.timestamp;
			// a max age of 0 or less skips the age check
			if(maxAgeMilliseconds > 0 && (fileAge < 0 ||
				fileAge > maxAgeMilliseconds))
			{
				// playlist too old
				this.setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			// The file is converted only after the age check passes, so a stale file is never
			// turned into a Playlist.
			playlist = this.loader.toPlaylist(this);
			this.setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent sends the loaded broadcast.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch(final FileNotFoundException e)
		{
			// FileNotFoundException extends IOException, so this catch must come first to give
			// NOT_FOUND instead of ERROR_LOADING.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(final IOException e)
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Gets the playlist status from the SharedPreferences table that's
	 * written to whenever the status is set.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		// use saved preference
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the persisted value, so callers get the last status even when no service instance
		// exists; valueOf throws IllegalArgumentException if the stored name matches no
		// PlaylistStatus constant.
		final SharedPreferences prefs = context
			.getSharedPreferences(PREFS_NAME, 0);

		if(prefs == null) return status;
		if(prefs.contains(PREF_STATUS))
		{
			final String p;
			p = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(p);
		}

		return status;
	}

	/**
	 * Returns the common start of the ACTION_ and BROADCAST_ strings, but not of the EXTRA_ keys.
	 */
	public static String getActionPrefix()
	{
		return "com.welsatix.acc.Audioplayer_1617421155_64f597a7c0.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist()
	{
		return Audioplayer_1617421155_64f597a7c0_PlaylistManager.currentPlaylist;
	}

	/**
	 * Written on a successful load or expansion and by setCurrentPlaylist; read by the expand and
	 * save requests.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(final Playlist currentPlaylist)
    {
		Audioplayer_1617421155_64f597a7c0_PlaylistManager.currentPlaylist =
			currentPlaylist;
    }

	/**
	 * Like the next two helpers, this goes by the persisted status, which stays at its last value
	 * after the service stops.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		boolean result = false;
		final PlaylistStatus status = getStatus(context);
		if(status == PlaylistStatus.EXPANDING) result = true;
		return result;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		boolean result = false;
		final PlaylistStatus status = getStatus(context);
		if(status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING) result = true;
		return result;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		boolean result = false;
		final PlaylistStatus status = getStatus(context);
		if(status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING) result = true;
		return result;
	}

	private void savePlaylist(Playlist playlist, final String filename)
	{
		// A null or empty filename ends here with ERROR_SAVING, including an expand-then-save
		// request that had no filename.
		if(playlist == null ||
			filename == null || "".equals(filename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null /* playlistId */);
			return;
		}

		// Set here as well because an expand-then-save request arrives with status EXPANDED; while
		// SAVING, onDestroy leaves the loader alone.
		this.setStatus(PlaylistStatus.SAVING);

		// Replaces any loader left from a load, so a cancel now reaches this save.
		this.loader = new Playlist.PlaylistFile(playlist);
		if(this.loader == null) return;

		try
		{
			this.loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch(final IOException e)
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null /* playlistId */);
		}
	}

	/**
	 * The field is updated before the preference, so a broadcast built right after this call
	 * carries the same status that getStatus returns.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		this.saveStatusPreference(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	// the status is also stored in the shared preferences table
	private void saveStatusPreference(final String key,
		final PlaylistStatus value)
	{
		final SharedPreferences prefs = this
			.getSharedPreferences(PREFS_NAME, 0);

		if(prefs == null) return;
		final SharedPreferences.Editor edit = prefs.edit();
		if(edit == null) return;
		edit.putString(key, value.name());
		// commit writes synchronously, so the new status is stored before any broadcast that
		// follows.
		edit.commit();
	}

	/**
	 * Broadcast an error with the current status.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Always included, so receivers learn the cause even when filename and playlistId are both
		// null.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	public Audioplayer_1617421155_64f597a7c0_PlaylistManager()
	{
		super("Audioplayer_1617421155_64f597a7c0_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must be set before any broadcast; onCreate runs before the first onHandleIntent.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save is not cancelled when the service is destroyed; only reading, writing or pending
		// loaders are flagged.
		if(this.status != PlaylistStatus.SAVING)
		{
			if(this.loader != null && (this.loader.isReading() || this.loader.isWriting() || this.loader.isPending()))
				this.loader.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCELLED;
		}

		if(this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
		{
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save requests on the worker thread.
	 *
	 * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// IntentService can deliver a null intent, for example when the service is restarted.
		if(intent == null) return;

		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action))
		{
			this.setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default, 24*60*60*1000 = 86,400,000 ms, is one day; createLoadIntent always
			// overrides it with 0.
			final long maxAgeMilliseconds = intent
				.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

			if(filename == null || "".equals(filename))
			{
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null /* playlistId */);
				return;
			}

			final Playlist playlist = this.loadPlaylist(filename,
				maxAgeMilliseconds);

			// Checked after the load because a cancel can arrive while it runs; this replaces
			// whatever status loadPlaylist set with CANCELLED_LOADING.
			if(this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
				(this.expander != null && this.expander.isCancelled()))
			{
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null /* playlistId */);
				return;
			}

			if(playlist == null)
			{
				final Intent msgIntent = new Intent();
				msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
				msgIntent.putExtra(EXTRA_STATUS, this.status.name());
				msgIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(msgIntent);
				return;
			}

			if(playlist != null)
			{
				final Intent msgIntent = new Intent();
				msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast, so receivers can call getCurrentPlaylist as soon as
				// they get it.
				Audioplayer_1617421155_64f597a7c0_PlaylistManager.currentPlaylist = playlist;
				msgIntent.putExtra(EXTRA_FILENAME, filename);
				msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				localBroadcastManager.sendBroadcast(msgIntent);
			}
		}
		else if(ACTION_EXPAND.equals(action))
		{
			this.setStatus(PlaylistStatus.EXPANDING);

			// Expansion always starts from the playlist left by an earlier load or
			// setCurrentPlaylist.
			final Playlist playlist = Audioplayer_1617421155_64f597a7c0_PlaylistManager.currentPlaylist;
			if(playlist == null)
			{
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null /* filename */, null /* playlistId */);
				return;
			}

			final String playlistId = playlist.id;

			// resource ids of the string arrays used for expanding
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			// A missing extra gives resource id 0, and Resources.getStringArray throws
			// Resources.NotFoundException for it.
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESC_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// "".equals(null) is false, so a null filename still enables saving, and savePlaylist
			// then rejects it.
			final boolean saveAfterExpanding = (!"".equals(filename)) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expanded = null;
			if(this.cancelled)
			{
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null /* filename */, playlist.id);
				return;
			}
			else
			{
				final Resources r = this.getResources();
				if(r != null)
				{
					// A new expander is created for each request and kept in the field so a cancel
					// can reach it.
					this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if(this.expander != null)
					{
						final String[] files = r.getStringArray(filesResId);
						final String[] titles = r.getStringArray(titlesResId);
						final String[] descriptions = r.getStringArray(descriptionsResId);
						final String[] trackTypes = r.getStringArray(trackTypesResId);

						final Playlist.PlaylistExpander expander = this.expander;
						expander.description = playlist.description;
						expander.category = playlist.category;
						expander.author = playlist.author;
						expander.language = playlist.language;
						expanded = expander
								.expand(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}

			// Catches a cancel that arrived while expand was running; the partly built result is
			// discarded.
			if(this.expander != null && this.expander.isCancelled())
			{
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null /* filename */, playlistId);
				return;
			}

			if(expanded != null)
			{
				this.setStatus(PlaylistStatus.EXPANDED);

				// AudioService gets the expanded playlist first, then currentPlaylist is replaced
				// and the broadcast is sent.
				AudioService.onPlaylistExpanded(expanded);

				if(expanded != null)
				{
					final Intent msgIntent = new Intent();
					msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);

					Audioplayer_1617421155_64f597a7c0_PlaylistManager.currentPlaylist = expanded;

					msgIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					localBroadcastManager.sendBroadcast(msgIntent);
				}

				// Status then moves from EXPANDED to SAVING and ends at SAVED or ERROR_SAVING,
				// each with its own broadcast.
				if(saveAfterExpanding)
				{
					this.savePlaylist(expanded, filename);
				}
			}
			else
			{
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null /* filename */, playlistId);
			}
		}
		else if(ACTION_SAVE.equals(action))
		{
			this.setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts an error.
			this.savePlaylist(Audioplayer_1617421155_64f597a7c0_PlaylistManager.currentPlaylist,
				filename);
		}
		else if(ACTION_CANCEL.equals(action))
		{
			// handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread when startService is called, before the intent is queued, so a
	 * cancel takes effect while the worker is busy with an earlier request.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
		final int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if(this.loader != null)
					this.loader.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCELLED;
				if(this.expander != null)
					this.expander.cancel();
				// Stopping the service runs onDestroy, which cancels the loader and expander again
				// if they are still active.
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	// Shared preferences holding the status
	static final String PREFS_NAME = "com.welsatix.acc.Audioplayer_1617421155_64f597a7c0.PlaylistManager";
	static final String PREF_STATUS = "STATUS";

	// Playlist extras
	public static final String EXTRA_STATUS = "com.welsatix.acc.PlaylistManager.extra.STATUS";

	// Playlist extras returned
	public static final String EXTRA_PLAYLIST_ID = "com.welsatix.acc.PlaylistManager.extra.PLAYLIST_ID";

	// Expander extras
	public static final String EXTRA_FILES_RES_ID = "com.welsatix.acc.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.welsatix.acc.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESC_RES_ID = "com.welsatix.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.welsatix.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welsatix.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Loader actions/extras
	public static final String EXTRA_FILENAME = "com.welsatix.acc.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long; a value of 0 or less turns off the age check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.welsatix.acc.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Loader broadcast intent statuses
	public static final String BROADCAST_PLAYLIST_LOADED = "com.welsatix.acc.Audioplayer_1617421155_64f597a7c0.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Carries EXTRA_STATUS and EXTRA_FILENAME; the loaded broadcast carries EXTRA_FILENAME and
	 * EXTRA_PLAYLIST_ID.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.welsatix.acc.Audioplayer_1617421155_64f597a7c0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.welsatix.acc.Audioplayer_1617421155_64f597a7c0.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.welsatix.acc.Audioplayer_1617421155_64f597a7c0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Always carries EXTRA_STATUS, and carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID only when they
	 * are known.
	 */
	public static final String BROADCAST_ERROR = "com.welsatix.acc.Audioplayer_1617421155_64f597a7c0.PlaylistManager.broadcast.ERROR";
}
