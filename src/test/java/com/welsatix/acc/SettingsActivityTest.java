/*
 * Exercises the player screen and settings together: clicking the first grid cell downloads its
 * track from TrackServer, and a second click finds it already cached. After the single settings
 * row, titled overwrite_title, is clicked, a third click downloads the track again. It also checks
 * that this title wraps onto more than one line.
 */
package com.welsatix.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {
    @Test
    public void wrapsTheTitleAndOverwriteDownloadsACachedTrackAgain() throws Exception {
        AppHost host = new AppHost();
        // Listens for the download and already-cached broadcasts, which come from other action
        // prefixes than the app package.
        List<Intent> heard = host.listen("com.sampledev.acc.FileDownloader.broadcast.DOWNLOADED",
                "com.sampledev.acc.AudioCache.broadcast.ALREADY_IN_CACHE");
        String url = host.app.getResources().getStringArray(R.array.playlist_files)[0];
        try (TrackServer server = new TrackServer()) {
            // The track is served at the path of the first playlist URL, so the app's own URL
            // reaches TrackServer.
            server.serve(Uri.parse(url).getPath(), "audio/mpeg", new byte[1000]);
            AudioplayerActivity player = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
            RecyclerView grid = player.findViewById(R.id.grid);
            // Waits for both the grid cells and player.cache before clicking.
            host.runUntil(() -> grid.getChildCount() > 0 && player.cache != null);
            grid.getChildAt(0).performClick();
            host.runUntil(() -> heard.size() == 1);
            grid.getChildAt(0).performClick();
            host.runUntil(() -> heard.size() == 2);
            assertTrue(heard.get(1).getAction().endsWith("ALREADY_IN_CACHE"));

            // The first menu item starts the settings activity, which is then built from the
            // intent it started.
            shadowOf(player).clickMenuItem(0);
            Intent opened = shadowOf(player).getNextStartedActivity();
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
            RecyclerView list = ((SettingsActivity.SettingsFragment) settings.getSupportFragmentManager()
                    .findFragmentById(android.R.id.content)).getListView();
            host.runUntil(() -> list.getChildCount() == 1);
            View row = list.getChildAt(0);
            TextView title = row.findViewById(android.R.id.title);
            assertEquals(settings.getString(R.string.overwrite_title), title.getText().toString());
            // More than one line means the long title wraps instead of being cut to a single line.
            assertTrue(title.getLineCount() > 1);

            row.performClick();
            grid.getChildAt(0).performClick();
            host.runUntil(() -> heard.size() == 3);
            // The third answer is a fresh download, not ALREADY_IN_CACHE.
            assertTrue(heard.get(2).getAction().endsWith("FileDownloader.broadcast.DOWNLOADED"));
        }
    }
}
