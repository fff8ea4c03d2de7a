package com.welsatix.acc;

/**
 * Shows the track info dialog with only the item's own title and description, leaving every track
 * field empty.
 */
final class Audioplayer_1617421155_57fa1ae3d6$18 implements Runnable {
    final Audioplayer_1617421155_57fa1ae3d6 owner;
    final AudioItem val$selectedAudioItem;

    Audioplayer_1617421155_57fa1ae3d6$18(final Audioplayer_1617421155_57fa1ae3d6 owner, final AudioItem val$selectedAudioItem) {
        this.owner = owner;
        this.val$selectedAudioItem = val$selectedAudioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);

        this.owner.displayTrackInfoCreateIfReq();
        // Unlike $17, the dialog is prepared here before the info fields are filled.
        this.owner.prepareTrackInfoDialog();

        this.owner.infoItemTitle = val$selectedAudioItem.name;
        this.owner.infoAlbum = "";
        this.owner.infoTitle = "";
        this.owner.infoUrl = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = val$selectedAudioItem.description;
        this.owner.displayTrackInfo();

        owner.trackInfoShown = true;

        owner.showDialog(2);
    }
}
