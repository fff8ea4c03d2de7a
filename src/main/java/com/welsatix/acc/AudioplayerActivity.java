/*
 * Shows the current playlist in a two-column grid whose cells read each track's state from the
 * bound cache service, keyed by the track's path. onCreate registers for playlist and cache
 * broadcasts, binds the cache service and asks the playlist manager to load the saved playlist;
 * each broadcast swaps in the new track list or shows an error, then redraws the grid. Track
 * details are fetched on a worker thread, parsed from the ID3v1 tag and shown through numbered
 * dialogs: 3 while fetching, 2 for the details.
 */
package com.welsatix.acc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The player: shows the playlist as a grid of tracks and their cache states. A tap downloads a
 * track, or cancels its download; its button deletes a saved track; a long press shows its details.
 */
public class AudioplayerActivity extends Activity {
    static final String PLAYLIST_FILENAME = "playlist";
    static final String CACHE_FILENAME = "audio_cache";
    private static final String PLAYLIST_EXTRA = "com.welsatix.acc.PlaylistManager.extra.";

    /**
     * Null until the service connects and again after it disconnects; until then the grid shows
     * READY items.
     */
    AudioCacheController cache;
    private List<AudioItem> tracks = new ArrayList<>();
    private RecyclerView.Adapter<TrackHolder> adapter;
    private TextView trackInfoView;

    // The track-info dialog's contents, set by its helper classes.
    String lastErrorMessage;
    String dialogName;
    String dialogTitle;
    String dialogArtist;
    String dialogAlbum;
    String dialogYear;
    String dialogComment;
    String dialogPath;
    boolean showingTrackInfo;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Tells the service which cache file the player uses, then redraws so the cells show
            // real states instead of the empty items.
            cache = ((ServiceBinder<AudioCacheController>) binder).getService();
            cache.setCurrentCache(CACHE_FILENAME);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked before the prefix test below, since this action also begins with the
            // manager's prefix.
            if (action.equals(AudioplayerPlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED")) {
                // No saved playlist: the app's own tracks are expanded into a base one and saved.
                AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
                // The four arrays are passed as resource ids, and SAVE_AFTER_EXPANDING asks for
                // the result to be saved under PLAYLIST_FILENAME, where the next load in onCreate
                // looks.
                startService(new Intent(AudioplayerPlaylistManager.getPrefix() + "action.EXPAND", null, context, AudioplayerPlaylistManager.class)
                        .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files)
                        .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                        .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                        .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                        .putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILENAME)
                        .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else if (action.startsWith(AudioplayerPlaylistManager.getPrefix())) {
                // PLAYLIST_LOADED and PLAYLIST_EXPANDED land here; the grid then shows the
                // manager's current playlist's own list.
                tracks = AudioplayerPlaylistManager.getCurrentPlaylist().tracks;
            } else if (intent.hasExtra("com.sampledev.acc.extra.ERROR_MESSAGE")) {
                Toast.makeText(context, intent.getStringExtra("com.sampledev.acc.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
            // Every action, including cache ones without an error message, ends in a full redraw.
            adapter.notifyDataSetChanged();
        }
    };

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView state;
        final Button delete;

        TrackHolder(View view) {
            super(view);
            name = view.findViewById(R.id.track_name);
            state = view.findViewById(R.id.track_state);
            delete = view.findViewById(R.id.track_delete);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        adapter = new RecyclerView.Adapter<TrackHolder>() {
            @Override
            public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_cell, parent, false));
            }

            @Override
            public void onBindViewHolder(TrackHolder holder, int position) {
                // Listeners are set again on every bind because holders are reused for other
                // positions.
                final AudioItem track = tracks.get(position);
                CacheItem cached = cache != null ? cache.getCacheItem(track.path) : CacheItem.empty();
                holder.name.setText(track.name);
                holder.state.setText(cached.state.name());
                // Delete is offered only for an item whose file is saved.
                holder.delete.setEnabled(cached.saved);
                holder.delete.setOnClickListener(v -> cache.deleteCached(track.path));
                holder.itemView.setOnClickListener(v -> onTrackClicked(track));
                holder.itemView.setOnLongClickListener(v -> {
                    showTrackInfo(track);
                    return true;
                });
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        };
        RecyclerView grid = findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(AudioplayerPlaylistManager.getPrefix() + "broadcast." + broadcast);
        }
        for (String broadcast : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction("com.sampledev.acc.AudioCache.broadcast." + broadcast);
        }
        // Broadcasts carrying CATEGORY_DEFAULT match only a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        // Started after the receiver is registered, so the load's answer cannot arrive before
        // anyone listens.
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onStop() {
        // Each time the player leaves the screen the service is asked to save the cache, only if
        // it changed.
        startService(new Intent("com.sampledev.acc.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class)
                .putExtra("com.sampledev.acc.extra.ONLY_IF_CHANGED", true));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item opens the settings, as the menu has only one.
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }

    final void onTrackClicked(AudioItem track) {
        CacheItem.CacheState state = cache.getCacheItem(track.path).state;
        // A track queued or downloading is cancelled; any other state, READY, DOWNLOADED,
        // CANCELLED or ERROR, starts a download keyed by its path.
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            cache.cancelDownload(track.path);
        } else {
            // The overwrite setting defaults to false; autoplay is off, so no intent is passed.
            boolean overwrite = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("overwrite", false);
            cache.download(track.path, overwrite, false, null);
        }
    }

    /**
     * Shows dialog 3 while the track's content, its cached file when there is one, is fetched.
     */
    final void showTrackInfo(AudioItem track) {
        showDialog(3);
        // The empty string means no saved file, so the fetch goes to the track's own path;
        // ContentFetcher reads a path beginning with "/" from disk, else over HTTP.
        String cachedFile = cache.getCacheFilePath(track.path);
        new ContentFetcher(new AudioplayerTrackInfoFetchListener(this, track)).fetch(cachedFile.length() > 0 ? cachedFile : track.path);
    }

    /**
     * Runs on the fetcher's thread: reads the track's ID3v1 tag, then on the UI thread shows its
     * details (AudioplayerTrackInfoDialogCallback), the item's own details when there is no tag
     * (AudioplayerItemInfoFallback), or a toast when the fetch failed (AudioplayerTrackInfoErrorToast).
     */
    final void handleFetchResult(final AudioItem item, FetchResult result) {
        // ContentFetcher gives null data after any failure.
        if (result.data == null) {
            runOnUiThread(new AudioplayerTrackInfoErrorToast(this));
            return;
        }
        final TrackInfo trackInfo = readId3v1(result.data);
        if (trackInfo == null) {
            runOnUiThread(new AudioplayerItemInfoFallback(this, item));
        } else {
            runOnUiThread(() -> new AudioplayerTrackInfoDialogCallback(this, item).onTrackInfo(trackInfo));
        }
    }

    /**
     * The tag is the last 128 bytes: "TAG", then title, artist and album of 30 bytes each and a
     * year of 4.
     */
    static TrackInfo readId3v1(byte[] data) {
        // Example: for 1000 bytes the tag starts at 872, title at 875, artist at 905, album at 935
        // and year at 965; a file under 128 bytes has none.
        int tag = data.length - 128;
        if (tag < 0 || !new String(data, tag, 3, StandardCharsets.ISO_8859_1).equals("TAG")) {
            return null;
        }
        return new TrackInfo(id3Field(data, tag + 3, 30), id3Field(data, tag + 33, 30), id3Field(data, tag + 63, 30), id3Field(data, tag + 93, 4));
    }

    private static String id3Field(byte[] data, int offset, int length) {
        int end = offset;
        // A field ends at its first zero byte or at its length; trim then drops padding spaces, so
        // thirty spaces give "".
        while (end < offset + length && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }

    final void displayTrackInfoCreateIfReq() {
        // One view is made once and reused for every details dialog.
        if (trackInfoView == null) {
            trackInfoView = new TextView(this);
        }
    }

    final void displayTrackInfo() {
        // Five arguments fill the track_info string; dialogName serves as the dialog's title
        // instead.
        trackInfoView.setText(getString(R.string.track_info, dialogTitle, dialogArtist, dialogAlbum, dialogYear, dialogPath));
    }

    /**
     * Drops the dialog shown before, so that showDialog(2) builds a new one around the view.
     */
    final void prepareTrackInfoDialog() {
        // removeDialog makes the next showDialog(2) call onCreateDialog again; a view can have
        // only one parent, so it is detached from the old dialog before the new one takes it.
        removeDialog(2);
        if (trackInfoView.getParent() != null) {
            ((ViewGroup) trackInfoView.getParent()).removeView(trackInfoView);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        // Id 2 is built only while showingTrackInfo is set; any other id goes to the default,
        // which returns null.
        if (id == 2 && showingTrackInfo) {
            return new AlertDialog.Builder(this).setTitle(dialogName).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }
}
