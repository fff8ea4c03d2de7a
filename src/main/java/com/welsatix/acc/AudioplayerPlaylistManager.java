/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reports each outcome as a local broadcast, and records progress as a PlaylistStatus both in a
 * field and in private SharedPreferences, which the static readStatus and is* helpers read.
 * Loading and expanding replace the static currentPlaylist, saving writes it out, and an expand
 * can chain straight into a save. Cancel intents are acted on in onStartCommand on the main
 * thread, so they reach the loader or expander while onHandleIntent is still working; the volatile
 * fields carry that state between the threads.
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

public class AudioplayerPlaylistManager extends IntentService {

    /**
     * Serves both as the prefix of every action and broadcast name and as the SharedPreferences
     * file holding the status; extras use EXTRA_BASE, so their keys do not share this prefix.
     */
    private static final String BASE_NAME = "com.welsatix.acc.Audioplayer_1617421155_13029ee419.PlaylistManager";
    private static final String EXTRA_BASE = "com.welsatix.acc.PlaylistManager";
    private static final String ACTION_LOAD = BASE_NAME + ".action.LOAD";
    private static final String ACTION_SAVE = BASE_NAME + ".action.SAVE";
    private static final String ACTION_EXPAND = BASE_NAME + ".action.EXPAND";
    private static final String ACTION_CANCEL = BASE_NAME + ".action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = BASE_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BASE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BASE_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BASE_NAME + ".broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";
    private static final String KEY_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Last status set in this instance; broadcastError and the not-loaded broadcast copy its name
     * into EXTRA_STATUS, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status;
    /**
     * Only ever set to true, by a cancel intent; nothing in this class clears it, so later load
     * and expand requests handled by the same instance report as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the PlaylistFile of the latest load or save, so cancel and onDestroy can mark
     * whichever read or write is in progress.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives service instances and is shared with callers through the getter and
     * setter; successful load and expand replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    public AudioplayerPlaylistManager() {
        super("Audioplayer_1617421155_13029ee419_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; an intent without
     * this extra gets the 24-hour default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * These helpers read the stored status rather than the field, so they need no service instance
     * and report the last saved status even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            String statusString = sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    public static String getPrefix() {
        return BASE_NAME + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this manager, and the service lifecycle calls onCreate
        // before any onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the writer and is left alone; otherwise an unfinished
        // read or write is marked cancelled, and a pending or running expander is cancelled in
        // either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isReading() || loader.isWriting())) {
                loader.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the loader
        // and expander while onHandleIntent is busy; the cancel intent still goes to super and is
        // queued, where onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 hours: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // A null or empty name fails before any file access; a null name is left out of
                // the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over any result; the expander test can match one left from
                    // an earlier expand in this instance.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is replaced before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist current when this request is handled; a null one
                // fails at once with ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    // A missing resource extra stays 0, for which getStringArray throws
                    // Resources.NotFoundException, not caught in this method.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since "".equals(null) is false, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) ?
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander takes the id and name, the four metadata fields are
                            // copied from the source playlist, and expand combines the four
                            // resource arrays into the new playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.language = playlist.language;
                                expanded = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // The cancel test comes first, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // Order: status EXPANDED, AudioService is told, the static is replaced,
                        // the broadcast goes out, and only then the optional save, which moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Reads through a new PlaylistFile kept in the loader field and returns a playlist only for a
     * read that was neither cancelled nor failed and is fresh enough; otherwise it returns null,
     * with the reason set as the status except after a cancelled read.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        loader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        PlaylistStatus statusToSet = null;
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                // FileNotFoundException is caught before its superclass IOException, as the
                // reverse order would not compile; it maps to NOT_FOUND, other I/O failures to
                // ERROR_LOADING.
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) { // if not cancelled or error
                    long timestamp = loader.timestamp;
                    long age = now - timestamp;
                    // Example: with the 86,400,000 ms default, a file stamped two hours ago has
                    // age 7,200,000 and is FRESH, one stamped 25 hours ago is STALE, and a future
                    // timestamp gives a negative age and is STALE too; a limit of 0 or less
                    // accepts all three.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Only a stale or failed read sets a status here; a cancelled read keeps
                        // LOADING.
                        statusToSet = PlaylistStatus.STALE;
                    }
                } else if (loader.hasFailed()) {
                    statusToSet = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                statusToSet = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                statusToSet = PlaylistStatus.ERROR_LOADING;
            }
            if (statusToSet != null) {
                setStatus(statusToSet);
            }
        }
        return playlist;
    }

    /**
     * The loader field is replaced by a PlaylistFile wrapping the playlist, so a cancel intent
     * marks the writer, while onDestroy leaves it alone because the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the field and the stored copy in step; commit writes synchronously, so readStatus
     * elsewhere sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus statusToSet) {
        status = statusToSet;
        saveStatus(KEY_STATUS, statusToSet);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        SharedPreferences p = getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastSaved(final String filename) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Reads the status field, so callers set the status first; a null filename or playlist id is
     * left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
}
