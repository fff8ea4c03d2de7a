/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.welsatix.acc;

import android.widget.Toast;

final class Audioplayer_1617421155_13029ee419_TrackInfoErrorToast implements Runnable {
	final Audioplayer_1617421155_13029ee419 owner;

	Audioplayer_1617421155_13029ee419_TrackInfoErrorToast(
			Audioplayer_1617421155_13029ee419 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
