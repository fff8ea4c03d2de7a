/*
 * Runs the player activity against a local track server and checks its track grid. Tapping a cell
 * downloads or cancels its track, and the delete button removes a saved file. A long press shows
 * ID3v1 details or a toast, and the grid's column count follows the screen. The tests wait for the
 * text a cell shows, running the host until it changes, since downloads finish on other threads.
 */
package com.welsatix.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private final AppHost host = new AppHost();
    /**
     * The playlist URLs come from a resource array, one grid cell per entry, in order.
     */
    private final String[] files = host.app.getResources().getStringArray(R.array.playlist_files);
    private TrackServer server;
    private AudioplayerActivity activity;
    private RecyclerView grid;

    /**
     * Waits until every track has a cell and the activity has its cache, so taps reach a bound
     * service.
     */
    private void startPlayer() throws Exception {
        server = new TrackServer();
        activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        grid = activity.findViewById(R.id.grid);
        host.runUntil(() -> grid.getChildCount() == files.length && activity.cache != null);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    /**
     * The track is served at the path of its playlist URL, so the player's request for that URL
     * reaches the test server.
     */
    private String serve(int track, byte[] body, CountDownLatch hold) {
        return server.serve(Uri.parse(files[track]).getPath(), "audio/mpeg", body, hold);
    }

    private View cell(int track) {
        return grid.findViewHolderForAdapterPosition(track).itemView;
    }

    private String state(int track) {
        return ((TextView) cell(track).findViewById(R.id.track_state)).getText().toString();
    }

    private void tapUntil(int track, String state) {
        cell(track).performClick();
        host.runUntil(() -> state(track).equals(state));
    }

    @Test
    public void gridShowsTracksTapDownloadsOrCancelsAndDeleteRemoves() throws Exception {
        startPlayer();
        assertEquals("Morning", ((TextView) cell(0).findViewById(R.id.track_name)).getText().toString());
        assertEquals("READY", state(0));
        // Nothing is saved yet, so delete is disabled.
        assertFalse(cell(0).findViewById(R.id.track_delete).isEnabled());

        serve(0, TrackServer.track(1000, "Morning", "Band", "Album", "2024"), null);
        tapUntil(0, "DOWNLOADED");
        File file = new File(host.cacheService.getCachePath(files[0]));
        assertTrue(file.exists());

        CountDownLatch hold = new CountDownLatch(1);
        // The large held body keeps the download running long enough for the second tap to cancel
        // it.
        serve(1, new byte[3 << 20], hold);
        tapUntil(1, "DOWNLOADING");
        tapUntil(1, "CANCELLED");
        hold.countDown();

        View delete = cell(0).findViewById(R.id.track_delete);
        assertTrue(delete.isEnabled());
        delete.performClick();
        // Delete turns itself off once the file is gone, which marks the end of the deletion.
        host.runUntil(() -> !cell(0).findViewById(R.id.track_delete).isEnabled());
        assertEquals("READY", state(0));
        assertFalse(file.exists());
    }

    /**
     * Long-presses the track and returns the details dialog 2 shows, or else the toast.
     */
    private String trackInfo(int track) {
        // Counting toasts first lets a new toast be told apart from earlier ones.
        int toasts = ShadowToast.shownToastCount();
        cell(track).performLongClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Robolectric's removeDialog leaves the dialog showing, so the host waits for what follows.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != progress || ShadowToast.shownToastCount() > toasts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns the details dialog's text if a new dialog replaced the progress dialog,
        // otherwise the latest toast.
        return dialog != progress ? ((TextView) shadowOf((AlertDialog) dialog).getView()).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void longPressShowsTrackDetailsFallbackOrToast() throws Exception {
        startPlayer();
        serve(0, TrackServer.track(1000, "Dawn", "The Band", "First", "2024"), null);
        serve(2, TrackServer.track(1000, null, null, null, null), null);

        // A track with an empty tag still shows every field, each left blank, followed by its URL.
        String untagged = trackInfo(2);
        assertEquals("Title: \nArtist: \nAlbum: \nYear: \n" + files[2], untagged);
        assertEquals("Untagged", activity.dialogName);

        // Not served: the -3 error keeps its message.
        assertEquals("Unable to get track info", trackInfo(1));
        assertTrue(activity.lastErrorMessage.startsWith("HTTP 404"));

        // A downloaded track's details come from its file.
        tapUntil(0, "DOWNLOADED");
        // With the server closed, the details can only come from the downloaded file.
        server.close();
        String details = trackInfo(0);
        assertEquals("Title: Dawn\nArtist: The Band\nAlbum: First\nYear: 2024\n" + files[0], details);
        // The dialog takes the track's grid name, Morning, not the tag's title.
        assertEquals("Morning", activity.dialogName);

        // Unreachable: the -1 error keeps its message.
        assertEquals("Unable to get track info", trackInfo(2));
        assertTrue(activity.lastErrorMessage.contains("Connect"));
    }

    /**
     * Lays out a bare activity holding a 1200-pixel-wide grid whose layout manager is given three
     * columns, and returns the span count it settles on.
     */
    private int columns() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(screen);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(screen, 3);
        grid.setLayoutManager(layout);
        screen.setContentView(grid, new ViewGroup.LayoutParams(1200, ViewGroup.LayoutParams.MATCH_PARENT));
        // The span count is read only after the grid has a measured width.
        host.runUntil(() -> grid.getWidth() > 0);
        return layout.getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw600dp-w900dp-h600dp-mdpi")
    public void columnsFitTheTabletScreen() {
        // Columns nearest 900 / 3 = 300 wide in a 1200 wide grid: four.
        assertEquals(4, columns());
    }

    /**
     * On a 360dp-wide phone the span stays at the three it was given.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void columnsStayOnAPhone() {
        assertEquals(3, columns());
    }
}
