package com.welsatix.acc;

/**
 * Fallback that shows dialog 2 with only the title and location when no track info is available.
 */
final class Audioplayer_1617421155_13029ee419$18 implements Runnable {
	final Audioplayer_1617421155_13029ee419 owner;

	final AudioItem item;

	Audioplayer_1617421155_13029ee419$18(
			Audioplayer_1617421155_13029ee419 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1617421155_13029ee419.access$5300(owner);
		// Here access$5500 is called before the fields are filled, unlike in the info callback.
		Audioplayer_1617421155_13029ee419.access$5500(owner);
		owner.infoTitle = item.name;
		owner.infoPrimaryText = "";
		owner.infoSecondaryText = "";
		owner.infoExtraText = "";
		owner.infoNote = "";
		owner.infoLocation = item.path;
		Audioplayer_1617421155_13029ee419.access$5100(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
