package com.welsatix.acc;

/**
 * Fills the owner's track info fields from the fetched info and shows dialog 2 in place of dialog
 * 3.
 */
final class Audioplayer_1617421155_13029ee419$17 implements DialogCallback {
	final Audioplayer_1617421155_13029ee419 owner;

	final AudioItem item;

	Audioplayer_1617421155_13029ee419$17(
			Audioplayer_1617421155_13029ee419 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1617421155_13029ee419.access$5300(owner);
		owner.infoTitle = item.name;
		// A null result still opens the dialog, with empty text fields, so the user sees the title
		// and location.
		if (trackInfo != null) {
			owner.infoPrimaryText = trackInfo.title;
			owner.infoSecondaryText = trackInfo.artist;
			owner.infoExtraText = trackInfo.album;
		} else {
			owner.infoPrimaryText = "";
			owner.infoSecondaryText = "";
			owner.infoExtraText = "";
		}
		owner.infoNote = "";
		owner.infoLocation = item.path;
		Audioplayer_1617421155_13029ee419.access$5100(owner);
		// The ready flag is set after the fields are filled so that dialog 2 never shows partial
		// data.
		owner.trackInfoReady = true;
		Audioplayer_1617421155_13029ee419.access$5500(owner);
		owner.showDialog(2);
	}
}
