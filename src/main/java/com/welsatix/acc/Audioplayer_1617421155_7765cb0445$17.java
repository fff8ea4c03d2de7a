package com.welsatix.acc;

/**
 * A callback to handle the track info returned for an audio item.
 */
final class Audioplayer_1617421155_7765cb0445$17 implements DialogCallback
{
	Audioplayer_1617421155_7765cb0445$17(final Audioplayer_1617421155_7765cb0445 _this,
		final AudioItem item)
	{
		this.outer = _this;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Dialog 3 is dismissed before the player dialog 2 is shown.
		this.outer.removeDialog(3);
		Audioplayer_1617421155_7765cb0445.access$5300(this.outer);

		// Use the name from the playlist entry.
		this.outer.trackName = this.item.name;

		// Store the track information.
		if (trackInfo != null)
		{
			this.outer.artist = trackInfo.artist;
			this.outer.album = trackInfo.album;
			this.outer.title = trackInfo.title;
		}
		else
		{
			// Empty strings instead of null, so later code never sees a previous track's details.
			this.outer.artist = "";
			this.outer.album = "";
			this.outer.title = "";
		}
		this.outer.imageUrl = "";
		this.outer.trackUrl = this.item.path;
		Audioplayer_1617421155_7765cb0445.access$5100(this.outer);

		this.outer.playing = true;

		Audioplayer_1617421155_7765cb0445.access$5500(this.outer);

		// Shown last, after all the track fields have been set.
		this.outer.showDialog(2);
	}

	final Audioplayer_1617421155_7765cb0445 outer;
	final AudioItem item;
}
