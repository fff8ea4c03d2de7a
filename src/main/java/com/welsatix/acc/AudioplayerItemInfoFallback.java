/*
 * Runnable that rebuilds the activity's track-info dialog from only the item's name and path,
 * blanking title, artist, album, year and comment, then flags the info as showing and opens dialog
 * 2 after removing dialog 3.
 */
package com.welsatix.acc;

final class AudioplayerItemInfoFallback implements Runnable {
    final AudioItem item;
    final AudioplayerActivity activity;

    AudioplayerItemInfoFallback(AudioplayerActivity outer, final AudioItem audioItem) {
        activity = outer;
        item = audioItem;
    }

    @Override
	public final void run() {
        activity.removeDialog(3);
        activity.displayTrackInfoCreateIfReq();
        activity.prepareTrackInfoDialog();
        activity.dialogName = item.name;
        activity.dialogTitle = "";
        activity.dialogArtist = "";
        activity.dialogAlbum = "";
        activity.dialogYear = "";
        activity.dialogComment = "";
        activity.dialogPath = item.path;
        activity.displayTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
