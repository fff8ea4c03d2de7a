package com.welsatix.acc;

final class AudioplayerActivity$18 implements Runnable {
    final AudioItem item;
    final AudioplayerActivity owner;

    AudioplayerActivity$18(final AudioplayerActivity activity, final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        AudioplayerActivity.access$5300(owner);
        AudioplayerActivity.access$5500(owner);
        owner.itemName = item.name;
        owner.trackTitle = "";
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.itemUri = item.uri;
        AudioplayerActivity.access$5100(owner);
        owner.infoDialogReady = true;
        owner.showDialog(2);
    }
}
