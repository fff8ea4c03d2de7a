package com.welsatix.acc;

final class AudioplayerActivity$18 implements Runnable {
    final AudioItem item;
    final AudioplayerActivity activity;

    AudioplayerActivity$18(AudioplayerActivity outer, final AudioItem audioItem) {
        activity = outer;
        item = audioItem;
    }

    @Override
	public final void run() {
        activity.removeDialog(3);
        AudioplayerActivity.access$5300(activity);
        AudioplayerActivity.access$5500(activity);
        activity.dialogName = item.name;
        activity.dialogTitle = "";
        activity.dialogArtist = "";
        activity.dialogAlbum = "";
        activity.dialogYear = "";
        activity.dialogComment = "";
        activity.dialogPath = item.path;
        AudioplayerActivity.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
};
