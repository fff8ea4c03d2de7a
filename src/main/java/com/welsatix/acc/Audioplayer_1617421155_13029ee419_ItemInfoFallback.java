/*
 * Runnable that fills the owner's track info fields from the item alone, with its name and path
 * and the other text blank, after removing dialog 3, then shows dialog 2.
 */
package com.welsatix.acc;

final class Audioplayer_1617421155_13029ee419_ItemInfoFallback implements Runnable {
	final Audioplayer_1617421155_13029ee419 owner;

	final AudioItem item;

	Audioplayer_1617421155_13029ee419_ItemInfoFallback(
			Audioplayer_1617421155_13029ee419 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.displayTrackInfoCreateIfReq();
		// Here prepareTrackInfoDialog is called before the fields are filled, unlike in the info callback.
		owner.prepareTrackInfoDialog();
		owner.infoTitle = item.name;
		owner.infoPrimaryText = "";
		owner.infoSecondaryText = "";
		owner.infoExtraText = "";
		owner.infoNote = "";
		owner.infoLocation = item.path;
		owner.displayTrackInfo();
		// trackInfoReady is set only after the fields are displayed, just before the dialog is
		// shown.
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
