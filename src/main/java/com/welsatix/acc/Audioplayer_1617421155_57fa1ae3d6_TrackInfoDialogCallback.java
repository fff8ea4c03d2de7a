/*
 * Dialog callback that fills the owner's track info fields from a fetched TrackInfo and then shows
 * dialog 2, after removing dialog 3. With a track, album, title and artist are copied, the artist
 * going into infoUrl; with null, those fields are cleared, leaving only the selected item's name
 * and description. In both cases displayTrackInfo runs before trackInfoShown is set and before the
 * dialog is prepared.
 */
package com.welsatix.acc;

final class Audioplayer_1617421155_57fa1ae3d6_TrackInfoDialogCallback implements DialogCallback {
    final Audioplayer_1617421155_57fa1ae3d6 owner;
    final AudioItem selectedAudioItem;

    Audioplayer_1617421155_57fa1ae3d6_TrackInfoDialogCallback(final Audioplayer_1617421155_57fa1ae3d6 owner, final AudioItem selectedAudioItem) {
        this.owner = owner;
        this.selectedAudioItem = selectedAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        this.owner.removeDialog(3);

        this.owner.displayTrackInfoCreateIfReq();

        if (track != null) {
            this.owner.infoItemTitle = selectedAudioItem.name;
            this.owner.infoAlbum = track.album;
            this.owner.infoTitle = track.title;
            this.owner.infoUrl = track.artist;
            this.owner.infoComment = "";
            this.owner.infoDescription = selectedAudioItem.description;
            this.owner.displayTrackInfo();
        } else {
            this.owner.infoItemTitle = selectedAudioItem.name;
            this.owner.infoAlbum = "";
            this.owner.infoTitle = "";
            this.owner.infoUrl = "";
            this.owner.infoComment = "";
            this.owner.infoDescription = selectedAudioItem.description;
            this.owner.displayTrackInfo();
        }

        owner.trackInfoShown = true;
        owner.prepareTrackInfoDialog();

        owner.showDialog(2);
    }
}
