package com.welsatix.acc;

/**
 * Shows the player without track information.
 */
final class Audioplayer_1617421155_7765cb0445_ItemInfoFallback implements Runnable
{
	/**
	 * item must not be null; its name and path fill the fields.
	 */
	Audioplayer_1617421155_7765cb0445_ItemInfoFallback(final Audioplayer_1617421155_7765cb0445 outer,
		final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Unlike the dialog callback, prepareTrackInfoDialog runs before the fields are set.
		this.outer.removeDialog(3);
		this.outer.displayTrackInfoCreateIfReq();
		this.outer.prepareTrackInfoDialog();

		// Use the name from the playlist entry.
		this.outer.trackName = this.item.name;

		// Clear the track information.
		this.outer.artist = "";
		this.outer.album = "";
		this.outer.title = "";
		this.outer.imageUrl = "";
		this.outer.trackUrl = this.item.path;
		this.outer.displayTrackInfo();

		// Set here even though no track info was read.
		this.outer.playing = true;

		this.outer.showDialog(2);
	}

	final Audioplayer_1617421155_7765cb0445 outer;
	final AudioItem item;
}
