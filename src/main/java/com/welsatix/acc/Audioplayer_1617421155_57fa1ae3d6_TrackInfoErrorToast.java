/*
 * Runnable that removes dialog 3 and then shows a long toast with the unable_to_get_track_info
 * string, using the owner as the toast's context.
 */
package com.welsatix.acc;

import android.widget.Toast;

// Reports that the track info could not be fetched
final class Audioplayer_1617421155_57fa1ae3d6_TrackInfoErrorToast implements Runnable {
    final Audioplayer_1617421155_57fa1ae3d6 owner;

    Audioplayer_1617421155_57fa1ae3d6_TrackInfoErrorToast(final Audioplayer_1617421155_57fa1ae3d6 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
