package com.welsatix.acc;

/**
 * Shows the player without track information.
 */
final class Audioplayer_1617421155_7765cb0445$18 implements Runnable
{
	Audioplayer_1617421155_7765cb0445$18(final Audioplayer_1617421155_7765cb0445 _this,
		final AudioItem item)
	{
		this.outer = _this;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Unlike $17, access$5500 runs before the fields are set.
		this.outer.removeDialog(3);
		Audioplayer_1617421155_7765cb0445.access$5300(this.outer);
		Audioplayer_1617421155_7765cb0445.access$5500(this.outer);

		// Use the name from the playlist entry.
		this.outer.trackName = this.item.name;

		// Clear the track information.
		this.outer.artist = "";
		this.outer.album = "";
		this.outer.title = "";
		this.outer.imageUrl = "";
		this.outer.trackUrl = this.item.path;
		Audioplayer_1617421155_7765cb0445.access$5100(this.outer);

		this.outer.playing = true;

		this.outer.showDialog(2);
	}

	final Audioplayer_1617421155_7765cb0445 outer;
	final AudioItem item;
}
