package com.welsatix.acc;

// Receives the track info fetch result for the selected audio item
final class Audioplayer_1617421155_57fa1ae3d6_TrackInfoFetchListener implements ContentFetcher.FetchListener {
    /**
     * Activity that receives the fetch result.
     */
    final Audioplayer_1617421155_57fa1ae3d6 owner;
    final AudioItem selectedAudioItem;

    Audioplayer_1617421155_57fa1ae3d6_TrackInfoFetchListener(final Audioplayer_1617421155_57fa1ae3d6 owner, final AudioItem selectedAudioItem) {
        this.owner = owner;
        this.selectedAudioItem = selectedAudioItem;
    }

    /**
     * ContentFetcher calls this on its worker thread, after onError as well, with null data when
     * the fetch failed.
     */
    @Override
    public final void onResult(FetchResult result) {
        this.owner.handleFetchResult(this.selectedAudioItem, result);
    }

    @Override
    public final void onError(String msg, int errorCode) {
        // keep the error message for these error codes
        if (errorCode == -3 || errorCode == -1) {
            // Only the message is kept here; the result still arrives through onResult.
            this.owner.trackInfoError = msg;
        }
    }
}
