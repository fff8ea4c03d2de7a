/*
 * A Runnable that closes dialog 3 on the given activity and shows a long toast with the
 * unable_to_get_track_info message, for when track info cannot be read.
 */
package com.welsatix.acc;

import android.widget.Toast;

/**
 * Reports that the track info could not be read.
 */
final class Audioplayer_1617421155_7765cb0445_TrackInfoErrorToast implements Runnable
{
	Audioplayer_1617421155_7765cb0445_TrackInfoErrorToast(final Audioplayer_1617421155_7765cb0445 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info,
        	Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1617421155_7765cb0445 outer;
}
