/*
 * Callback that fills the owner's track info fields from a fetched TrackInfo, removing dialog 3
 * first and showing dialog 2 last; the title is always the item's name and the location its path.
 */
package com.welsatix.acc;

final class Audioplayer_1617421155_13029ee419_TrackInfoDialogCallback implements DialogCallback {
	final Audioplayer_1617421155_13029ee419 owner;

	final AudioItem item;

	Audioplayer_1617421155_13029ee419_TrackInfoDialogCallback(
			Audioplayer_1617421155_13029ee419 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.displayTrackInfoCreateIfReq();
		owner.infoTitle = item.name;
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
		owner.displayTrackInfo();
		owner.trackInfoReady = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
