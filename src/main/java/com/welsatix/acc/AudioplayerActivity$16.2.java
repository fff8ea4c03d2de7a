package com.welsatix.acc;

final class AudioplayerActivity$16 implements ContentFetcher.FetchListener {
    final AudioItem item;
    final AudioplayerActivity owner;

    AudioplayerActivity$16(final AudioplayerActivity activity, final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(final FetchResult fetchResult) {
        AudioplayerActivity.access$3300(owner, item, fetchResult);
    }

    @Override
    public final void onError(final String errorMessage, final int openResult) {
        // Only the error codes -3 and -1 store the message; other codes are ignored.
        if (openResult == -3 || openResult == -1) {
            owner.errorMessage = errorMessage;
        }
    }
}
