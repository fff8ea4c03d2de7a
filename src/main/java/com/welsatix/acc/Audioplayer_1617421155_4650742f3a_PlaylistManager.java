/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports each
 * outcome through local broadcasts. Static helpers, callable from the UI thread, build the load
 * intent and read the last status from shared preferences. onHandleIntent dispatches on the intent
 * action to loadPlaylist, the expander, or savePlaylist. Every status change goes through
 * setStatus, which keeps the instance field and the stored preference in step, so other components
 * can follow progress through getStatus. The static currentPlaylist is shared: the load and expand
 * broadcasters replace it, and the expand and save branches read it.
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

public class Audioplayer_1617421155_4650742f3a_PlaylistManager extends IntentService {

    /**
     * The action strings select the branch in onHandleIntent; ACTION_CANCEL is also intercepted
     * earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.welsatix.acc.Audioplayer_1617421155_4650742f3a.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.welsatix.acc.Audioplayer_1617421155_4650742f3a.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.welsatix.acc.Audioplayer_1617421155_4650742f3a.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.welsatix.acc.Audioplayer_1617421155_4650742f3a.PlaylistManager.action.CANCEL";
    /**
     * Extras use their own prefix. FILENAME_EXTRA is read by the load, expand and save branches
     * and is also written into the outgoing broadcasts.
     */
    private static final String INTENT_PREFIX = "com.welsatix.acc.PlaylistManager.";
    private static final String FILENAME_EXTRA = INTENT_PREFIX + "extra.FILENAME";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = INTENT_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * createLoadIntent puts 0 here, which disables the age check in loadPlaylist; an intent
     * without this extra gets the one-day default instead.
     */
    private static final String MAX_AGE_MILLISECS_EXTRA = INTENT_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = INTENT_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = INTENT_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = INTENT_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = INTENT_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_ID_EXTRA = INTENT_PREFIX + "extra.PLAYLIST_ID";
    private static final String STATUS_EXTRA = INTENT_PREFIX + "extra.STATUS";
    /**
     * Preference file holding only the last status under PREF_STATUS. saveStatus writes it and
     * getStatus reads it.
     */
    private static final String PREFS_NAME = "com.welsatix.acc.Audioplayer_1617421155_4650742f3a.PlaylistManager";
    private static final String PREF_PREFIX = "com.welsatix.acc.Audioplayer_1617421155_4650742f3a.PlaylistManager.";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Public broadcast actions for receivers registered with LocalBroadcastManager; the error and
     * not-loaded broadcasts carry STATUS_EXTRA with the PlaylistStatus name.
     */
    public static final String PLAYLIST_LOADED_BROADCAST = "com.welsatix.acc.Audioplayer_1617421155_4650742f3a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.welsatix.acc.Audioplayer_1617421155_4650742f3a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = "com.welsatix.acc.Audioplayer_1617421155_4650742f3a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = "com.welsatix.acc.Audioplayer_1617421155_4650742f3a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST = "com.welsatix.acc.Audioplayer_1617421155_4650742f3a.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so the playlist survives this service instance, which IntentService stops once its
     * queue is empty; UI code reads it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onHandleIntent writes these fields on the worker thread, while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Holds the file object of the most recent load or save, so the cancel paths can set its mode
     * to CANCELLED while it runs.
     */
    private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1617421155_4650742f3a_PlaylistManager() {
        // The name passed to super becomes the name of the IntentService worker thread.
        super(Audioplayer_1617421155_4650742f3a_PlaylistManager.class.getSimpleName());
    }

    // "external" thread methods (callable from the UI thread)

    static Intent createLoadIntent(Context context, String fileName) {
        // Explicit intent aimed at this service; with a max age of 0, any file that loads without
        // failing counts as FRESH.
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1617421155_4650742f3a_PlaylistManager.class).putExtra(FILENAME_EXTRA, fileName);
        i.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return i;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than a field, so it works without a running service
     * instance; it returns UNKNOWN when the key has never been written.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as busy in isBusy, so during an expansion all three
     * checks return true.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING;
    }

    // lifecycle and service control

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before the first onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is left alone while status is SAVING, so a save under way can finish; otherwise
        // a read or write still in progress is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
			// file operation still in progress - cancel it
			playlistStore.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			// expansion still in progress - cancel playlist expansion
			playlistExpander.cancel();
		}

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Handled here because onStartCommand runs at once on the main thread, whereas
        // onHandleIntent would see the cancel only after the current job ends; the flags set below
        // are what the running job checks.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // cancel everything by stopping service
            cancelled = true;

            // will be checked by onHandleIntent()
			if (playlistStore != null) {
				playlistStore.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
            // stopSelf leads to onDestroy, which repeats the cancellation of the store and the
            // expander.
            stopSelf();
        }

        // The cancel intent is still queued by super, but the ACTION_CANCEL branch of
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    // "internal" thread methods (will execute on a separate thread)

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(FILENAME_EXTRA);
                // default max age: one day
                long maxAgeMilliSec = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);

                // A null or empty file name skips loading and reports ERROR_LOADING with an error
                // broadcast.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMilliSec);

                    // Any of three signals counts as a cancel: the flag, the store, or an expander
                    // left over from an earlier expand in this instance. Each one turns even a
                    // successful load into CANCELLED_LOADING.
                    if (!cancelled &&
                            (playlistStore == null || !playlistStore.isCancelled()) &&
							(playlistExpander == null || !playlistExpander.isCancelled())) {

                        if (loadedPlaylist != null) {
                            // we have loaded a fresh or recent playlist
                            broadcastPlaylistLoaded(loadedPlaylist, fileName);
                        } else {
                            // could not load a playlist file OR we have loaded a non-recent playlist file
                            broadcastPlaylistNotLoaded(fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works only from the static currentPlaylist, so a load or
                // setCurrentPlaylist must come first; if it is null, the result is ERROR_EXPANDING
                // with no id.
                setStatus(PlaylistStatus.EXPANDING);

                // take the current playlist
                final Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;

                    // get some params for expanding the playlist
                    int filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    // The four resource IDs name string arrays that are passed to the expander in
                    // the order files, titles, descriptions, track types.
                    int titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String fileName = intent.getStringExtra(FILENAME_EXTRA);
                    boolean saveAfterExpanding = false;

                    // A null file name passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    }

                    Playlist newPlaylist = null;

                    // The cancel flag is checked before any resources are read, and the method
                    // returns without expanding.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        // expand!
                        final Resources res = getResources();

                        if (res != null) {
							// Stored in the field so that onStartCommand or onDestroy can cancel
							// it while expand runs; its metadata is copied from the old playlist.
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResID);
								final String[] titles = res.getStringArray(titlesResID);
								final String[] descriptions = res.getStringArray(descriptionsResID);
								final String[] trackTypes = res.getStringArray(trackTypesResID);
								playlistExpander.category = oldPlaylist.category;
								playlistExpander.author = oldPlaylist.author;
								playlistExpander.description = oldPlaylist.description;
								playlistExpander.language = oldPlaylist.language;
								newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
                        }
                    }

                    // Cancellation is checked before success, so a playlist built by a cancelled
                    // expander is discarded and CANCELLED_EXPANDING is reported.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // expanded playlist successfully
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; broadcastPlaylistExpanded then sets
                        // currentPlaylist before sending, so receivers calling getCurrentPlaylist
                        // see the new list.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        broadcastPlaylistExpanded(newPlaylist);
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread after the expanded broadcast, so the
                            // status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        // expansion failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static currentPlaylist holds at this moment; savePlaylist
				// sets SAVING again and turns a null playlist into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
                // current playlist to be saved
                Playlist currentPlaylist = getCurrentPlaylist();
                String fileName = intent.getStringExtra(FILENAME_EXTRA);

                // do the actual saving
                savePlaylist(currentPlaylist, fileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // stopSelf() pretty much does the job for us (see onDestroy() and onStartCommand())
            }
        }
    }

    // broadcasters

    private void broadcastError(String fileName, String playlistId) {
        // The status name lets receivers tell a cancellation from a failure; the file name and
        // playlist id are added only when non-null.
        Intent i = new Intent();
        i.setAction(ERROR_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(STATUS_EXTRA, status.name());
        if (fileName != null) {
            i.putExtra(FILENAME_EXTRA, fileName);
        }
        if (playlistId != null) {
            i.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String fileName) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_LOADED_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before the broadcast is sent, so a receiver reacting to it
        // reads the loaded playlist.
        currentPlaylist = loadedPlaylist;
        i.putExtra(FILENAME_EXTRA, fileName);
        i.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // After a non-cancelled load that returned nothing, the status is one such as STALE,
        // NOT_FOUND or ERROR_LOADING, so receivers can tell an old file from a missing one.
        i.putExtra(STATUS_EXTRA, status.name());
        i.putExtra(FILENAME_EXTRA, fileName);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_EXPANDED_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILENAME_EXTRA, fileName);
        broadcastManager.sendBroadcast(i);
    }

    // helpers

    public static String getPrefix() {
        return PREF_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates both copies; commit in saveStatus writes synchronously, so the preference holds the
     * new status by the time this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
        Playlist newPlaylist = null;
        // Replaced before loading so that the cancel paths reach the store actually in use.
        playlistStore = new Playlist.PlaylistFile();

        if (playlistStore != null) {
            try {
                // Time is taken before reading, so the time spent loading does not add to the
                // file's measured age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, playlistFileName);

                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // file was loaded successfully into memory
                    long playlistAgeMillisecs = now - playlistStore.timestamp;

                    // check file age
                    if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
                        // file is stale (ie, age is negative or exceeds max)
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Reached when max age is 0 or the age lies within 0 to max. For example,
                        // with the default of 86400000, a file stamped 3600000 ms ago is FRESH,
                        // while one stamped 90000000 ms ago is STALE and null is returned.
                        newPlaylist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // update playlist model cached in the service to reflect the playlist we have just loaded
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else if (playlistStore.hasFailed()) {
                    // A store that was cancelled but did not fail leaves the status at LOADING;
                    // onHandleIntent then sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    private void savePlaylist(Playlist playlistToSave, String fileName) {
        // A null playlist, or a null or empty file name, reports ERROR_SAVING without touching any
        // file.
        if (playlistToSave == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The store wrapping this playlist replaces any earlier one; while status is SAVING,
            // onDestroy leaves it running.
            playlistStore = new Playlist.PlaylistFile(playlistToSave);

            if (playlistStore == null) {
                return;
            }

            try {
                // SAVED and the saved broadcast follow only a save that returns normally; an
                // IOException gives ERROR_SAVING and an error broadcast.
                playlistStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // Synchronous commit, so a later getStatus from another component reads this
                // value.
                editor.commit();
            }
        }
    }

}
