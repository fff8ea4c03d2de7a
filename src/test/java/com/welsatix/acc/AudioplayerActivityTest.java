package com.welsatix.acc;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    @Test
    public void gridShowsExpandedPlaylist() {
        AppHost host = new AppHost();
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.grid);
        host.runUntil(() -> grid.getChildCount() == 3);
        assertEquals("Morning", ((TextView) grid.getChildAt(0).findViewById(R.id.track_name)).getText().toString());
    }
}
