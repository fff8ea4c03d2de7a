/*
 * Run on the UI thread after a failed fetch: closes the progress dialog 3 that showTrackInfo
 * opened and shows a long error toast.
 */
package com.welsatix.acc;

import android.widget.Toast;

final class AudioplayerTrackInfoErrorToast implements Runnable {
    final AudioplayerActivity activity;

    AudioplayerTrackInfoErrorToast(AudioplayerActivity outer) {
        activity = outer;
    }

    @Override
	public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
