package com.welsatix.acc;

final class AudioplayerActivity$17 implements DialogCallback {
    final AudioItem item;
    final AudioplayerActivity owner;

    AudioplayerActivity$17(final AudioplayerActivity activity, final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        AudioplayerActivity.access$5300(owner);
        owner.itemName = item.name;
        if (trackInfo != null) {
            owner.trackTitle = trackInfo.title;
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
        } else {
            owner.trackTitle = "";
            owner.trackArtist = "";
            owner.trackAlbum = "";
        }
        // The year is always cleared because TrackInfo supplies none here.
        owner.trackYear = "";
        owner.itemUri = item.uri;
        AudioplayerActivity.access$5100(owner);
        owner.infoDialogReady = true;
        AudioplayerActivity.access$5500(owner);
        owner.showDialog(2);
    }
}
