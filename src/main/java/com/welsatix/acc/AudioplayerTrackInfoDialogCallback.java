/*
 * Fills the activity's track-info dialog for one audio item from a TrackInfo result, with name and
 * path taken from the item, after removing dialog 3, then flags the info as showing and opens
 * dialog 2.
 */
package com.welsatix.acc;

final class AudioplayerTrackInfoDialogCallback implements DialogCallback {
    final AudioItem item;
    final AudioplayerActivity activity;

    AudioplayerTrackInfoDialogCallback(AudioplayerActivity outer, final AudioItem audioItem) {
        activity = outer;
        item = audioItem;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.displayTrackInfoCreateIfReq();
        activity.dialogName = item.name;
        // A null result still opens the dialog, with empty title, artist, album and year.
        if (trackInfo != null) {
            activity.dialogTitle = trackInfo.title;
            activity.dialogArtist = trackInfo.artist;
            activity.dialogAlbum = trackInfo.album;
            activity.dialogYear = trackInfo.year;
        } else {
            activity.dialogTitle = "";
            activity.dialogArtist = "";
            activity.dialogAlbum = "";
            activity.dialogYear = "";
        }
        // Only title, artist, album and year come from TrackInfo, so the comment is always blank.
        activity.dialogComment = "";
        activity.dialogPath = item.path;
        activity.displayTrackInfo();
        activity.showingTrackInfo = true;
        // Here preparation runs after the fields are set, just before showDialog(2).
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
