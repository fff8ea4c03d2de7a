/*
 * Launches the content server script as a child process, builds AudioplayerActivity and waits for
 * its grid to show cells. It then prints the title and each cell's track name and state, and draws
 * the decor view into a PNG. The finally block destroys the server process even when a step
 * throws.
 */
package com.welsatix.acc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, README's start command: launches AudioplayerActivity inside Robolectric as a
 * device would, with stubs/content_server.py serving the playlist's tracks, prints what the player
 * shows and saves the screen as target/player.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // inheritIO lets the script's output appear in the same console as the printout.
        Process server = new ProcessBuilder("python3", "stubs/content_server.py").inheritIO().start();
        try {
            AppHost host = new AppHost();
            AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
            RecyclerView grid = activity.findViewById(R.id.grid);
            // Waits only until the first cells appear, so the printout covers the cells laid out
            // at that moment.
            host.runUntil(() -> grid.getChildCount() > 0);
            System.out.println(activity.getTitle());
            for (int i = 0; i < grid.getChildCount(); i++) {
                View cell = grid.getChildAt(i);
                System.out.println(((TextView) cell.findViewById(R.id.track_name)).getText() + "  "
                        + ((TextView) cell.findViewById(R.id.track_state)).getText());
            }
            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's size after setup; drawing the view into it gives
            // the screenshot.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            // FileOutputStream does not create the target directory; it must already exist under
            // the working directory.
            try (FileOutputStream out = new FileOutputStream("target/player.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/player.png");
        } finally {
            server.destroy();
        }
    }
}
