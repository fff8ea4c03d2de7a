package com.welsatix.acc;

final class AudioplayerActivity$17 implements DialogCallback {
    final AudioItem item;
    final AudioplayerActivity activity;

    AudioplayerActivity$17(AudioplayerActivity outer, final AudioItem audioItem) {
        activity = outer;
        item = audioItem;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 before dialog 2 is shown with the fetched details.
        activity.removeDialog(3);
        AudioplayerActivity.access$5300(activity);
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
        activity.dialogComment = "";
        activity.dialogPath = item.path;
        AudioplayerActivity.access$5100(activity);
        // Set before showDialog so dialog creation sees the track-info state.
        activity.showingTrackInfo = true;
        AudioplayerActivity.access$5500(activity);
        activity.showDialog(2);
    }
};
