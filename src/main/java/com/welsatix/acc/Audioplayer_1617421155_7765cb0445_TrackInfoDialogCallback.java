package com.welsatix.acc;

/**
 * A callback to handle the track info returned for an audio item.
 */
final class Audioplayer_1617421155_7765cb0445_TrackInfoDialogCallback implements DialogCallback
{
	/**
	 * item must not be null; its name and path are read whatever trackInfo holds.
	 */
	Audioplayer_1617421155_7765cb0445_TrackInfoDialogCallback(final Audioplayer_1617421155_7765cb0445 outer,
		final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Dialog 3 is dismissed before the player dialog 2 is shown.
		this.outer.removeDialog(3);
		this.outer.displayTrackInfoCreateIfReq();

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
		// imageUrl is cleared in both cases.
		this.outer.imageUrl = "";
		this.outer.trackUrl = this.item.path;
		this.outer.displayTrackInfo();

		this.outer.playing = true;

		// Runs after every field and playing are set, unlike in the fallback.
		this.outer.prepareTrackInfoDialog();

		// Shown last, after all the track fields have been set.
		this.outer.showDialog(2);
	}

	final Audioplayer_1617421155_7765cb0445 outer;
	final AudioItem item;
}
