/*
 * Runs playlist loading, expansion from string-array resources and saving on an IntentService
 * worker thread, and reports each outcome through LocalBroadcastManager broadcasts. Each action
 * records a PlaylistStatus both in the instance and in private shared preferences, so other
 * components can check progress through the static is… helpers without a handle to the service. A
 * loaded or expanded playlist is kept in a static field; EXPAND reads it as input and SAVE writes
 * it out, so both depend on an earlier load, expand or setCurrentPlaylist call. CANCEL is caught
 * in onStartCommand on the main thread, which flags the running loader or expander through
 * volatile fields that the worker checks once its work returns.
 */
package com.welsatix.acc;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1617421155_7765cb0445_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share the prefix returned by getActionPrefix; the extra keys
     * below use a shorter prefix and are not covered by it.
     */
    static final String action_LOAD = "com.example.acc.Audioplayer_1617421155_7765cb0445.PlaylistManager.action.LOAD";
    static final String action_CANCEL = "com.example.acc.Audioplayer_1617421155_7765cb0445.PlaylistManager.action.CANCEL";
    static final String broadcast_ERROR = "com.example.acc.Audioplayer_1617421155_7765cb0445.PlaylistManager.broadcast.ERROR";
    static final String broadcast_PLAYLIST_SAVED = "com.example.acc.Audioplayer_1617421155_7765cb0445.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String broadcast_PLAYLIST_LOADED = "com.example.acc.Audioplayer_1617421155_7765cb0445.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String broadcast_PLAYLIST_NOT_LOADED = "com.example.acc.Audioplayer_1617421155_7765cb0445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String broadcast_PLAYLIST_EXPANDED = "com.example.acc.Audioplayer_1617421155_7765cb0445.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String action_EXPAND = "com.example.acc.Audioplayer_1617421155_7765cb0445.PlaylistManager.action.EXPAND";
    static final String action_SAVE = "com.example.acc.Audioplayer_1617421155_7765cb0445.PlaylistManager.action.SAVE";

    private static final String extra_STATUS = "com.example.acc.PlaylistManager.extra.STATUS";
    private static final String extra_FILENAME = "com.example.acc.PlaylistManager.extra.FILENAME";
    private static final String extra_FILES_RES_ID = "com.example.acc.PlaylistManager.extra.FILES_RES_ID";
    private static final String extra_TITLES_RES_ID = "com.example.acc.PlaylistManager.extra.TITLES_RES_ID";
    private static final String extra_DESCRIPTIONS_RES_ID = "com.example.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String extra_TRACK_TYPES_RES_ID = "com.example.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String extra_PLAYLIST_ID = "com.example.acc.PlaylistManager.extra.PLAYLIST_ID";
    private static final String extra_MAX_AGE_MILLISECS = "com.example.acc.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String extra_SAVE_AFTER_EXPANDING = "com.example.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String pref_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives a single service instance; it is replaced after a
     * successful load or expand and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * only onStartCommand assigns it, so once set it stays true for this instance.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
     * name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy set its mode from the main thread while the
     * worker may be inside load or save.
     */
    private volatile Playlist.PlaylistFile loader;

    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1617421155_7765cb0445_PlaylistManager() {
        super("Audioplayer_1617421155_7765cb0445_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age, unlike an intent without the
     * extra, which onHandleIntent treats as one day.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent i = new Intent(action_LOAD, null, context, Audioplayer_1617421155_7765cb0445_PlaylistManager.class);
        i.putExtra(extra_FILENAME, playlistFileName);
        i.putExtra(extra_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null and leaves status unchanged when the loader is still reading or writing after
     * load returns; onHandleIntent then reports CANCELLED_LOADING because loader.isReading() is
     * still true.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before load so the age is measured against when loading
                // started, not finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isReading() && !loader.isWriting()) {
                    long age = now - loader.timestamp;
                    // For example, with maxAge one day (86,400,000 ms) and a file written an hour
                    // ago, age is 3,600,000 and the playlist is FRESH; a timestamp in the future
                    // gives a negative age and STALE.
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The playlist is handed to AudioService before onHandleIntent broadcasts
                        // PLAYLIST_LOADED and stores it as current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
				        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, falling back to UNKNOWN when nothing has been
     * stored; a stored name that is not a PlaylistStatus constant would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.example.acc.Audioplayer_1617421155_7765cb0445.PlaylistManager",Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(pref_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(pref_STATUS,status.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.example.acc.Audioplayer_1617421155_7765cb0445.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and falls through to
     * ERROR_SAVING with an error broadcast; broadcastError leaves out the filename extra when it
     * is null.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if (playlist != null && filename != null && !"".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this,filename);
                    setStatus(PlaylistStatus.SAVED);
                    // The early return keeps a successful save from reaching the error path below.
                    broadcastSaved(filename);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(pref_STATUS,status);
    }

    private void broadcastError(String playlistFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(broadcast_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra_STATUS,status.name());
        if (playlistFileName != null) {
            intent.putExtra(extra_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            intent.putExtra(extra_PLAYLIST_ID,playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(broadcast_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus call from another component after setStatus
     * returns sees the new value.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("com.example.acc.Audioplayer_1617421155_7765cb0445.PlaylistManager",Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key,status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus oldStatus = readStatus(contextWrapper);
        return oldStatus == PlaylistStatus.LOADING || oldStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus oldStatus = readStatus(contextWrapper);
        return oldStatus == PlaylistStatus.SAVING || oldStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so destroying the service does not mark an
        // in-progress save as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting() || loader.isPending())) {
            loader.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(extra_FILENAME);
                // Intents built by createLoadIntent carry 0 (no age limit); without the extra the
                // limit is AlarmManager.INTERVAL_DAY.
                long maxAgeMilliSecs = intent.getLongExtra(extra_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename,maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a playlist that loaded just as
                    // CANCEL arrived is still reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isReading()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(broadcast_PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            intent2.putExtra(extra_FILENAME, filename);
                            intent2.putExtra(extra_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        return;
                    }
                    // Reached when the file was missing, stale or failed to read; the status extra
                    // tells receivers which of NOT_FOUND, STALE or ERROR_LOADING applied.
                    Intent intent2 = new Intent();
                    intent2.setAction(broadcast_PLAYLIST_NOT_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra(extra_STATUS, status.name());
                    intent2.putExtra(extra_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent2);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (action_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each resource id defaults to 0, so the caller must supply all four array ids
                    // for getStringArray to resolve them.
                    int filesResId = intent.getIntExtra(extra_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(extra_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(extra_FILENAME);
                    // A missing filename extra gives null, which still sets the flag; savePlaylist
                    // then rejects it and reports ERROR_SAVING.
                    boolean savePlaylist = !"".equals(fileName) && intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false);
                    // A cancel that came in before expansion skips the work and is reported once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The local alias sets the metadata copied from the current
                                // playlist before expand and build produce the new playlist.
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUri = playlist.imageUri;
                                playlistExpander.category = playlist.category;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel raised during expand takes precedence over any expanded playlist,
                    // which is then dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(broadcast_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            intent2.putExtra(extra_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        // Saving runs after the EXPANDED broadcast and overwrites the status with
                        // SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist,fileName);
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Reached when there is no current playlist to expand, so the error broadcast
                // carries neither a filename nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if (action_SAVE.equals(action)) {
                // Set here as well so the status shows SAVING even when savePlaylist rejects its
                // arguments before setting it itself.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),intent.getStringExtra(extra_FILENAME));
                return;
            }
            if (action_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent, which runs queued intents one at a time on
        // the worker thread and would only see CANCEL after the current load or expand finished.
        if (intent != null && action_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
