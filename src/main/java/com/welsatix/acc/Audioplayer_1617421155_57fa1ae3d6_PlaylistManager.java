/*
 * Runs playlist work one intent at a time on the worker thread of an IntentService. It loads a
 * saved playlist file subject to an age limit, expands the currently loaded playlist from
 * string-array resources, and saves it. Results go out as in-process broadcasts. The latest
 * playlist is kept in a static field that callers reach through getLoadedPlaylist and
 * setLoadedPlaylist. Each status change is copied to SharedPreferences, so the static query
 * helpers can report progress from any context. EXPAND and SAVE read that static playlist, so a
 * successful load or a setLoadedPlaylist call must come first.
 */
package com.welsatix.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1617421155_57fa1ae3d6_PlaylistManager extends IntentService  {
    /**
     * Replaced on every load and save. It is volatile because onStartCommand and onDestroy read it
     * on the main thread while the worker thread assigns it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Set only by EXPAND and kept afterwards, so the LOAD path's cancellation check also sees the
     * cancelled state of the most recent expansion.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the persisted status. Broadcasts read its name for the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent and never cleared in this class, so every later intent this instance
     * handles takes its cancelled branch.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance within the process. EXPAND uses it as the
     * source and SAVE as the playlist to write.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1617421155_57fa1ae3d6_PlaylistManager() {
        super("Audioplayer_1617421155_57fa1ae3d6_PlaylistManager");
    }

    /**
     * The prefix ends with a dot. getStatus and saveStatus drop that last character to form the
     * preferences file name.
     */
    public static String getActionPrefix() {
        return "com.sampleuser.acc.Audioplayer_1617421155_57fa1ae3d6.PlaylistManager.";
    }

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. It applies only when a LOAD intent has no
     * max-age extra.
     */
    private static final long defaultPlaylistMaxAgeMillis = (1000L*60*60*24);

    /**
     * The explicit component targets this service. The max age is set to 0, which loadPlaylist
     * treats as no limit, so intents built here never report STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            getActionPrefix()+"action.LOAD", null, context,
            Audioplayer_1617421155_57fa1ae3d6_PlaylistManager.class
        );
        intent.putExtra("com.sampleuser.acc.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.sampleuser.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled. Every broadcast in this class goes through this
        // manager and stays inside the app process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the file's mode is left untouched. Only a read or write that is
        // still in progress is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isReading() || playlistFile.isWriting()) {
                playlistFile.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        Playlist sourcePlaylist;
        String action, playlistId;
        int filesResId, titlesResId;
        int descriptionsResId, trackTypesResId;
        String filename;
        boolean saveAfterExpanding;
        Resources resources;
        if (intent != null) {
            action = intent.getAction();
            if ((getActionPrefix()+"action.LOAD").equals(action)) {
                // Persisted before reading, so isLoadingOrExpanding returns true while the file is
                // being read.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(
                    "com.sampleuser.acc.PlaylistManager.extra.FILENAME"
                );
                long maxAge = intent.getLongExtra(
                    "com.sampleuser.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultPlaylistMaxAgeMillis
                );
                // A null or empty filename gives ERROR_LOADING. broadcastError then omits the
                // FILENAME extra for null but includes it for "".
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // The cancellation check runs after loadPlaylist returns. If the service flag,
                    // the file or an earlier expander is cancelled, the result is discarded and
                    // loadedPlaylist keeps its old value.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
                        (playlistExpander == null || !playlistExpander.isCancelled())
                    ) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(
                                    getActionPrefix()+"broadcast.PLAYLIST_LOADED"
                                );
                                playlistLoadedIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT
                                );
                                // Assigned before sending, so a receiver that calls
                                // getLoadedPlaylist sees the new playlist.
                                loadedPlaylist = playlist;
                                playlistLoadedIntent.putExtra(
                                    "com.sampleuser.acc.PlaylistManager.extra.FILENAME", filename
                                );
                                playlistLoadedIntent.putExtra(
                                    "com.sampleuser.acc.PlaylistManager.extra.PLAYLIST_ID", playlist.id
                                );
                                broadcastManager.sendBroadcast(
                                    playlistLoadedIntent
                                );
                            }
                        } else {
                            // The STATUS extra carries whatever status loadPlaylist left, for
                            // example STALE for an over-age file or NOT_FOUND for a missing one.
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(
                                getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED"
                            );
                            playlistNotLoadedIntent.addCategory(
                                Intent.CATEGORY_DEFAULT
                            );
                            playlistNotLoadedIntent.putExtra(
                                "com.sampleuser.acc.PlaylistManager.extra.STATUS", status.name()
                            );
                            playlistNotLoadedIntent.putExtra(
                                "com.sampleuser.acc.PlaylistManager.extra.FILENAME", filename
                            );
                            broadcastManager.sendBroadcast(
                                playlistNotLoadedIntent
                            );
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Without a loaded playlist, expansion ends at the outer else branch with
                // ERROR_EXPANDING and no id.
                sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // Each absent id becomes 0. All four arrays are passed to getStringArray, so
                    // the caller must supply all four ids.
                    filesResId = intent.getIntExtra("com.sampleuser.acc.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.sampleuser.acc.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra(
                        "com.sampleuser.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0
                    );
                    trackTypesResId = intent.getIntExtra(
                        "com.sampleuser.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
                    );
                    filename = intent.getStringExtra(
                        "com.sampleuser.acc.PlaylistManager.extra.FILENAME"
                    );
                    // A null filename passes the empty-string test. savePlaylist then rejects it,
                    // so the result is ERROR_SAVING plus an error broadcast.
                    saveAfterExpanding = (
                        !"".equals(filename) &&
                        intent.getBooleanExtra(
                            "com.sampleuser.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
                        )
                    );
                    // Checked before any resources are read. When cancelled, the method returns
                    // right after the error broadcast and does no expansion.
                    if (!cancelled) {
                        if (sourcePlaylist != null) {
                            resources = getResources();
                            if (resources != null) {
                                // Stored in the field before expand runs, so a CANCEL handled on
                                // the main thread can reach it mid-expansion. Author, category,
                                // language and image are copied from the source, and the tracks
                                // come from the four arrays.
                                playlistExpander = new Playlist.PlaylistExpander(
                                    sourcePlaylist.id, sourcePlaylist.name
                                );
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(
                                        filesResId
                                    );
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(
                                        descriptionsResId
                                    );
                                    String[] trackTypes = resources.getStringArray(
                                        trackTypesResId
                                    );
                                    playlistExpander.author = sourcePlaylist.author;
                                    playlistExpander.category = sourcePlaylist.category;
                                    playlistExpander.language = sourcePlaylist.language;
                                    playlistExpander.imageUri = sourcePlaylist.imageUri;
                                    playlist = playlistExpander.expand(
                                        files, titles, descriptions, trackTypes
                                    ).build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    // The expander is checked again after expand returns. If it was cancelled
                    // during expansion, the built playlist is dropped.
                    if (playlistExpander == null || !playlistExpander.isCancelled()) {
                        if (playlist != null) {
                            // AudioService is notified before the broadcast. Replacing
                            // loadedPlaylist means a later SAVE writes the expanded version.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction(
                                    getActionPrefix()+"broadcast.PLAYLIST_EXPANDED"
                                );
                                playlistExpandedIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT
                                );
                                loadedPlaylist = playlist;
                                playlistExpandedIntent.putExtra(
                                    "com.sampleuser.acc.PlaylistManager.extra.PLAYLIST_ID", playlist.id
                                );
                                broadcastManager.sendBroadcast(playlistExpandedIntent);
                            }
                            // Runs after the EXPANDED broadcast on the same thread. The persisted
                            // status then moves on to SAVING and ends as SAVED or ERROR_SAVING,
                            // not EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix()+"action.SAVE").equals(action)) {
                // If loadedPlaylist is null or the filename is null or empty, savePlaylist ends
                // with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename0 = intent.getStringExtra("com.sampleuser.acc.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename0);
            } else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Each call creates a new file object, so cancellation reaches only the current read. A
     * playlist is returned only when the file is neither cancelled nor failed and its age is
     * accepted. In every other case the result is null and the status records why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before load, so the time spent reading is not counted. Example: with a
                // timestamp of 1,000 and a current time of 90,000,000, the age is 89,999,000. That
                // exceeds 86,400,000, so the result is STALE.
                long creationTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = creationTime-playlistFile.timestamp;
                    // A maxAge of zero or less accepts a playlist of any age
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only an accepted playlist reaches AudioService. Storing it in
                        // loadedPlaylist is left to onHandleIntent after its cancellation check.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Only a completed write returns early, after broadcasting SAVED. Invalid input and
     * IOException both fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if ((getActionPrefix()+"action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stops the service. onDestroy then repeats the cancellation checks for any read,
                // write or expansion still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the same preferences file as saveStatus from any ContextWrapper. It returns UNKNOWN
     * when no status has ever been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
            getActionPrefix().substring(
                0, getActionPrefix().length()-1
            ), MODE_PRIVATE
        );
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                sharedPreferences.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()
                )
            );
        }
        return status;
    }

    /**
     * Updates the field and the stored copy together, so broadcasts and the static helpers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(
            getActionPrefix()+"broadcast.PLAYLIST_SAVED"
        );
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(
            "com.sampleuser.acc.PlaylistManager.extra.FILENAME", filename
        );
        broadcastManager.sendBroadcast(
            playlistSavedIntent
        );
    }

    /**
     * STATUS is always included. FILENAME and PLAYLIST_ID are added only when non-null, so
     * receivers must handle their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(
            getActionPrefix()+"broadcast.ERROR"
        );
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.sampleuser.acc.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.sampleuser.acc.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.sampleuser.acc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * commit writes synchronously, so the new value is stored before setStatus returns and other
     * components see it immediately.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
            getActionPrefix().substring(
                0, getActionPrefix().length()-1
            ), MODE_PRIVATE
        );
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted value rather than the instance field, so callers need no reference to a
     * running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (
            status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING
        );
    }

    /**
     * True only while the last stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Also uses the persisted value. A status left at SAVING or EXPANDING stays visible here until
     * the next setStatus call overwrites it.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (
            status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING
        );
    }
}
