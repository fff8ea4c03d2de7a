package com.welsatix.acc;

// Receives the track info fetch result for the selected audio item
final class Audioplayer_1617421155_57fa1ae3d6$16 implements ContentFetcher.FetchListener {
    /**
     * Activity that receives the fetch result.
     */
    final Audioplayer_1617421155_57fa1ae3d6 owner;
    final AudioItem val$selectedAudioItem;

    Audioplayer_1617421155_57fa1ae3d6$16(final Audioplayer_1617421155_57fa1ae3d6 owner, final AudioItem val$selectedAudioItem) {
        this.owner = owner;
        this.val$selectedAudioItem = val$selectedAudioItem;
    }

    @Override
    public final void onResult(FetchResult result) {
        this.owner.handleFetchResult(this.val$selectedAudioItem, result);
    }

    @Override
    public final void onError(String msg, int errorCode) {
        // keep the error message for these error codes
        if (errorCode == -3 || errorCode == -1) {
            this.owner.trackInfoError = msg;
        }
    }
}
