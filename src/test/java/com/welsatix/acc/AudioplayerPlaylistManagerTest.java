/*
 * Robolectric tests that drive AudioplayerPlaylistManager, and several other playlist manager
 * services, through start intents and check the broadcast that answers each request. Requests are
 * built from PREFIX plus an action name, with extras keyed under EXTRA. answer() starts one
 * request, waits for the next entry on the shared heard list and turns that broadcast into a short
 * string of action suffix and status. The tests cover loading with a freshness check, expanding
 * from resource arrays with an optional save, cancelling, the status kept in shared preferences,
 * and the error statuses. Each request is preceded by setting, and followed by reading, static
 * playlist state on the manager classes.
 */
package com.welsatix.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerPlaylistManagerTest {
    /**
     * PREFIX comes from the manager itself, so the action and broadcast names built here match the
     * ones it uses, e.g. PREFIX + "broadcast.PLAYLIST_SAVED".
     */
    static final String PREFIX = AudioplayerPlaylistManager.getPrefix();
    static final String EXTRA = "com.welsatix.acc.PlaylistManager.extra.";
    /**
     * One day in milliseconds, used to move a file's modification time outside the default
     * freshness window.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    private final AppHost host = new AppHost();
    /**
     * heard keeps answers in arrival order for these five actions. answer() and the index checks
     * rely on that order, so a check such as heard.size() == 3 counts every earlier answer in the
     * same test.
     */
    private final List<Intent> heard = host.listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

    private Intent request(String action, String filename) {
        // The explicit class makes the intent start the manager service directly; FILENAME is put
        // even when null, as in the CANCEL request.
        return new Intent(PREFIX + "action." + action, null, host.app, AudioplayerPlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Sends the request and returns the broadcast that answers it, with its status.
     */
    private String answer(Intent request) {
        // Noting the size before starting makes the first broadcast after it the answer, even
        // though earlier answers stay in the list.
        int before = heard.size();
        host.start(request);
        host.runUntil(() -> heard.size() > before);
        Intent answer = heard.get(before);
        String status = answer.getStringExtra(EXTRA + "STATUS");
        // Strips PREFIX and "broadcast." from the action and adds the status if there is one, e.g.
        // PLAYLIST_NOT_LOADED with status NOT_FOUND gives "PLAYLIST_NOT_LOADED NOT_FOUND".
        return answer.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status != null ? " " + status : "");
    }

    /**
     * A one-track playlist with author and description set, so a test can see which fields survive
     * an expand or a save and load.
     */
    private static Playlist playlist() {
        Playlist playlist = new Playlist("list", "My list");
        playlist.description = "Tracks";
        playlist.author = "Me";
        playlist.tracks.add(new AudioItem("One", "http://127.0.0.1:8765/one.mp3", "First", "audio/mpeg"));
        return playlist;
    }

    @Test
    public void loadsSavedPlaylistFreshElseNotFoundOrStale() {
        // A playlist must be current before SAVE; savesCancelsAndStoresItsStatus shows SAVE
        // failing without one.
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist());
        assertEquals("PLAYLIST_SAVED", answer(request("SAVE", "saved")));
        // Clearing the current playlist means the values checked after loading can only come from
        // the file.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);

        assertEquals("PLAYLIST_LOADED", answer(AudioplayerPlaylistManager.createLoadIntent(host.app, "saved")));
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(host.app));
        Playlist loaded = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals("list", loaded.id);
        assertEquals("First", loaded.tracks.get(0).description);

        // A missing file answers PLAYLIST_NOT_LOADED with NOT_FOUND, not an ERROR broadcast.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", answer(AudioplayerPlaylistManager.createLoadIntent(host.app, "none")));

        // Without a max age a file older than a day is stale, and so is one from the future.
        host.app.getFileStreamPath("saved").setLastModified(System.currentTimeMillis() - 2 * DAY);
        assertEquals("PLAYLIST_NOT_LOADED STALE", answer(request("LOAD", "saved")));
        host.app.getFileStreamPath("saved").setLastModified(System.currentTimeMillis() + DAY);
        assertEquals("PLAYLIST_NOT_LOADED STALE", answer(request("LOAD", "saved")));
        // With MAX_AGE_MILLISECS of 0, the same file, still dated a day ahead, loads.
        assertEquals("PLAYLIST_LOADED", answer(request("LOAD", "saved").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
    }

    @Test
    public void expandsFromTheAppsStringArraysAndSaves() {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist());
        assertEquals("PLAYLIST_EXPANDED", answer(request("EXPAND", "expanded")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        // With SAVE_AFTER_EXPANDING a second broadcast, PLAYLIST_SAVED, follows PLAYLIST_EXPANDED.
        host.runUntil(() -> heard.size() == 2);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", heard.get(1).getAction());

        Playlist expanded = AudioplayerPlaylistManager.getCurrentPlaylist();
        // The expanded playlist must be the very object AudioService holds in its static field,
        // not a copy.
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        String[] files = host.app.getResources().getStringArray(R.array.playlist_files);
        // The playlist held one track before; afterwards it holds exactly as many tracks as the
        // files array has entries.
        assertEquals(files.length, expanded.tracks.size());
        AudioItem last = expanded.tracks.get(files.length - 1);
        assertEquals(files[files.length - 1], last.path);
        assertEquals("Untagged", last.name);
        // The author set before expanding is kept.
        assertEquals("Me", expanded.author);

        assertEquals("PLAYLIST_LOADED", answer(AudioplayerPlaylistManager.createLoadIntent(host.app, "expanded")));
        Playlist loaded = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.name, loaded.name);
        assertEquals(expanded.description, loaded.description);
        // language was never set and is still null after the save and load.
        assertNull(loaded.language);
        for (int i = 0; i < files.length; i++) {
            AudioItem track = loaded.tracks.get(i);
            AudioItem original = expanded.tracks.get(i);
            // Joining the four fields compares them in one assertion per track, and a failure
            // message shows all four.
            assertEquals(original.name + original.path + original.description + original.type,
                    track.name + track.path + track.description + track.type);
        }
    }

    @Test
    public void savesCancelsAndStoresItsStatus() {
        // With no current playlist, SAVE answers ERROR with ERROR_SAVING and leaves no saving
        // state in the stored status.
        assertEquals("ERROR ERROR_SAVING", answer(request("SAVE", "nothing")));
        assertFalse(AudioplayerPlaylistManager.isSavingOrExpanding(host.app));

        AudioplayerPlaylistManager.setCurrentPlaylist(playlist());
        assertEquals("PLAYLIST_SAVED", answer(request("SAVE", "saved")));
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(host.app));

        // A cancel that lands while a load is queued or running wins over its result.
        AudioplayerPlaylistManager manager = host.service(AudioplayerPlaylistManager.class);
        // Calling onStartCommand directly delivers the load and then the cancel to one instance,
        // with start ids 100 and 101.
        manager.onStartCommand(AudioplayerPlaylistManager.createLoadIntent(host.app, "saved"), 0, 100);
        manager.onStartCommand(request("CANCEL", null), 0, 101);
        // heard already holds the two answers to the saves, so the third entry is the answer to
        // the cancelled load.
        host.runUntil(() -> heard.size() == 3);
        assertEquals("CANCELLED_LOADING", heard.get(2).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, AudioplayerPlaylistManager.readStatus(host.app));
        assertFalse(AudioplayerPlaylistManager.isLoadingOrExpanding(host.app));
        // The cancel also holds for an expand handled later by the same instance, reported once.
        manager.onStartCommand(request("EXPAND", null), 0, 102);
        // LOAD with an empty filename ends in ERROR_LOADING; coming after the expand, its answer
        // shows the cancel was reported for the expand and not again.
        manager.onStartCommand(request("LOAD", ""), 0, 103);
        host.runUntil(() -> heard.size() >= 5);
        assertEquals("CANCELLED_EXPANDING ERROR_LOADING",
                heard.get(3).getStringExtra(EXTRA + "STATUS") + " " + heard.get(4).getStringExtra(EXTRA + "STATUS"));

        // The preferences name is PREFIX without its last character. Writing EXPANDING there
        // directly checks that all three queries read the stored status.
        host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(AudioplayerPlaylistManager.isLoadingOrExpanding(host.app));
        assertTrue(AudioplayerPlaylistManager.isSavingOrExpanding(host.app));
        assertTrue(AudioplayerPlaylistManager.isExpanding(host.app));
    }

    @Test
    public void otherManagersExpandTheSameWayAndReportACancelOnce() {
        // Each manager class is passed with its own action prefix getter, extra prefix and static
        // playlist field name, used as they stand.
        expandThenCancel(Audioplayer_1617421155_0426494948_PlaylistManager.class, Audioplayer_1617421155_0426494948_PlaylistManager.getActionPrefix(), EXTRA, "currentPlaylist");
        expandThenCancel(Audioplayer_1617421155_4650742f3a_PlaylistManager.class, Audioplayer_1617421155_4650742f3a_PlaylistManager.getPrefix(), EXTRA, "currentPlaylist");
        expandThenCancel(Audioplayer_1617421155_57fa1ae3d6_PlaylistManager.class, Audioplayer_1617421155_57fa1ae3d6_PlaylistManager.getActionPrefix(),
                "com.sampleuser.acc.PlaylistManager.extra.", "loadedPlaylist");
        expandThenCancel(Audioplayer_1617421155_64f597a7c0_PlaylistManager.class, Audioplayer_1617421155_64f597a7c0_PlaylistManager.getActionPrefix(), EXTRA, "currentPlaylist");
        expandThenCancel(Audioplayer_1617421155_7765cb0445_PlaylistManager.class, Audioplayer_1617421155_7765cb0445_PlaylistManager.getActionPrefix(),
                "com.example.acc.PlaylistManager.extra.", "currentPlaylist");
    }

    /**
     * Expands once successfully, then sends CANCEL, EXPAND and LOAD to the same instance and
     * expects CANCELLED_EXPANDING and then ERROR_LOADING, in that order.
     */
    private void expandThenCancel(Class<? extends Service> type, String prefix, String extra, String playlistField) {
        // A separate list per manager class, so the counts start at zero for each class.
        List<Intent> answers = host.listen(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
        Intent expand = new Intent(prefix + "action.EXPAND", null, host.app, type)
                .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        // The playlist is set by reflection because the static field name differs between classes.
        ReflectionHelpers.setStaticField(type, playlistField, playlist());
        Service manager = host.service(type);
        manager.onStartCommand(expand, 0, 1);
        host.runUntil(() -> answers.size() == 1);
        Playlist expanded = ReflectionHelpers.getStaticField(type, playlistField);
        // The class's simple name is the assertion message, so a failure names the manager.
        assertEquals(type.getSimpleName(), "Me", expanded.author);
        assertSame(type.getSimpleName(), expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

        manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, host.app, type), 0, 2);
        manager.onStartCommand(expand, 0, 3);
        // This LOAD carries no filename, so its answer is ERROR_LOADING.
        manager.onStartCommand(new Intent(prefix + "action.LOAD", null, host.app, type), 0, 4);
        host.runUntil(() -> answers.size() >= 3);
        assertEquals(type.getSimpleName(), "CANCELLED_EXPANDING ERROR_LOADING",
                answers.get(1).getStringExtra(extra + "STATUS") + " " + answers.get(2).getStringExtra(extra + "STATUS"));
    }

    @Test
    public void reportsEachErrorWithItsStatus() throws IOException {
        assertEquals("ERROR ERROR_LOADING", answer(request("LOAD", "")));
        // EXPAND without any resource id extras answers ERROR rather than PLAYLIST_EXPANDED.
        assertEquals("ERROR ERROR_EXPANDING", answer(request("EXPAND", "expanded")));
        try (FileOutputStream out = host.app.openFileOutput("broken", 0)) {
            // Truncated JSON: a file that exists but can't be parsed answers PLAYLIST_NOT_LOADED
            // with ERROR_LOADING, unlike the ERROR broadcast for an empty name.
            out.write("{\"id\":".getBytes());
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", answer(AudioplayerPlaylistManager.createLoadIntent(host.app, "broken")));
    }
}
