/*
 * Holds a playlist's id, name, optional metadata and track list, with two helpers that produce
 * one. PlaylistFile reads a private file into text under a mode another thread can switch to
 * CANCELLED, parses it afterwards with toPlaylist, or writes a given playlist as one JSON object.
 * PlaylistExpander fills a playlist from parallel arrays, then build copies its metadata in and
 * returns it.
 */
package com.welsatix.acc;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, metadata and tracks. PlaylistFile stores one in the app's private
 * files, as JSON; PlaylistExpander builds one from string arrays.
 */
public class Playlist {
    public final String id;
    public final String name;
    public String description;
    public String category;
    public String author;
    public String language;
    public String imageUri;
    /**
     * The list is final but filled in place by toPlaylist and PlaylistExpander.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads or writes one playlist file. Another thread cancels a read by setting mode to
     * CANCELLED.
     */
    public static class PlaylistFile {
        public enum PlaylistFileMode {
            PENDING, READING, WRITING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile, so a CANCELLED set by another thread is seen by the read loop before its next
         * line.
         */
        public volatile PlaylistFileMode mode = PlaylistFileMode.PENDING;
        /**
         * When the file read was last written.
         */
        public long timestamp;
        private Playlist playlist;
        /**
         * Each line read is kept with a trailing newline; toPlaylist parses whatever is here, even
         * a read cut short.
         */
        private final StringBuilder text = new StringBuilder();

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return mode == PlaylistFileMode.PENDING;
        }

        public boolean isReading() {
            return mode == PlaylistFileMode.READING;
        }

        public boolean isWriting() {
            return mode == PlaylistFileMode.WRITING;
        }

        public boolean isCancelled() {
            return mode == PlaylistFileMode.CANCELLED;
        }

        public boolean hasFailed() {
            return mode == PlaylistFileMode.FAILED;
        }

        /**
         * Moves only from the expected mode, so a CANCELLED set meanwhile is not overwritten by
         * DONE or FAILED.
         */
        private void advance(PlaylistFileMode from, PlaylistFileMode to) {
            synchronized (this) {
                if (mode == from) {
                    mode = to;
                }
            }
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            // Only an object still PENDING starts reading; a second load reads no lines, since the
            // loop needs READING.
            advance(PlaylistFileMode.PENDING, PlaylistFileMode.READING);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                timestamp = context.getFileStreamPath(filename).lastModified();
                String line;
                while (mode == PlaylistFileMode.READING && (line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                }
            } catch (IOException e) {
                // Catches a missing file too, since openFileInput runs inside the try; the
                // FileNotFoundException reaches the caller unchanged after mode becomes FAILED.
                advance(PlaylistFileMode.READING, PlaylistFileMode.FAILED);
                throw e;
            }
            advance(PlaylistFileMode.READING, PlaylistFileMode.DONE);
        }

        public Playlist toPlaylist(Context context) throws IOException {
            try {
                // id, name and tracks are required, and their absence throws JSONException,
                // wrapped as IOException; opt gives null for any other missing key.
                JSONObject json = new JSONObject(text.toString());
                Playlist playlist = new Playlist(json.getString("id"), json.getString("name"));
                playlist.description = (String) json.opt("description");
                playlist.category = (String) json.opt("category");
                playlist.author = (String) json.opt("author");
                playlist.language = (String) json.opt("language");
                playlist.imageUri = (String) json.opt("imageUri");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new AudioItem((String) track.opt("name"), (String) track.opt("path"),
                            (String) track.opt("description"), (String) track.opt("type")));
                }
                return playlist;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Needs an instance made with a playlist; openFileOutput in MODE_PRIVATE replaces any file
         * of that name.
         */
        public void save(Context context, String filename) throws IOException {
            advance(PlaylistFileMode.PENDING, PlaylistFileMode.WRITING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("name", item.name).put("path", item.path)
                            .put("description", item.description).put("type", item.type));
                }
                // org.json's put drops a key whose value is null, so unset metadata is left out
                // and toPlaylist's opt reads it back as null.
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("author", playlist.author).put("language", playlist.language)
                        .put("imageUri", playlist.imageUri).put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                advance(PlaylistFileMode.WRITING, PlaylistFileMode.FAILED);
                // An IOException is rethrown as it is, a JSONException wrapped.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            advance(PlaylistFileMode.WRITING, PlaylistFileMode.DONE);
        }
    }

    /**
     * Builds a playlist with the given id, name and metadata, and one track for each entry of
     * the string arrays. Another thread may cancel it while it runs.
     */
    public static class PlaylistExpander {
        public String description;
        public String category;
        public String author;
        public String language;
        public String imageUri;
        private final Playlist playlist;
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        public boolean isPending() {
            // Pending until expand starts or a cancel arrives.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return started && !finished && !cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * The loop runs over files, so titles, descriptions and trackTypes need at least as many
         * entries; with three files it adds tracks 0 to 2, each from the same index of every
         * array. A cancel stops it between tracks, and one before the call leaves the list empty
         * while still marking it finished.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            finished = true;
            return this;
        }

        /**
         * Copies the expander's metadata fields into the playlist on each call and returns the
         * same object, so later expands add to it.
         */
        public Playlist build() {
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.language = language;
            playlist.imageUri = imageUri;
            return playlist;
        }
    }
}
