package com.welsatix.acc;

/**
 * The audio service's hooks for the playlist managers: it keeps the playlist model it is handed.
 * Nothing in the app plays audio, so no player is written.
 */
public class AudioService {
    /**
     * Volatile. Each hook replaces the kept playlist, so the last call wins.
     */
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
