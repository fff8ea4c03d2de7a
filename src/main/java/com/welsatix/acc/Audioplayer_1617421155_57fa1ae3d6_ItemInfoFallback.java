/*
 * Fallback Runnable that shows the track info dialog with only the selected item's own name and
 * description, clearing album, title, url and comment. It removes dialog 3, makes sure the track
 * info view exists, prepares the dialog, fills and displays the fields, marks trackInfoShown and
 * shows dialog 2.
 */
package com.welsatix.acc;

final class Audioplayer_1617421155_57fa1ae3d6_ItemInfoFallback implements Runnable {
    final Audioplayer_1617421155_57fa1ae3d6 owner;
    final AudioItem selectedAudioItem;

    Audioplayer_1617421155_57fa1ae3d6_ItemInfoFallback(final Audioplayer_1617421155_57fa1ae3d6 owner, final AudioItem selectedAudioItem) {
        this.owner = owner;
        this.selectedAudioItem = selectedAudioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);

        this.owner.displayTrackInfoCreateIfReq();
        // Unlike the dialog callback, the dialog is prepared here before the info fields are filled.
        this.owner.prepareTrackInfoDialog();

        this.owner.infoItemTitle = selectedAudioItem.name;
        this.owner.infoAlbum = "";
        this.owner.infoTitle = "";
        this.owner.infoUrl = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = selectedAudioItem.description;
        this.owner.displayTrackInfo();

        owner.trackInfoShown = true;

        owner.showDialog(2);
    }
}
