package com.welsatix.acc;

final class AudioplayerActivity$16 implements ContentFetcher.FetchListener {
    final AudioItem item;
    final AudioplayerActivity activity;

    AudioplayerActivity$16(AudioplayerActivity outer, final AudioItem audioItem) {
        activity = outer;
        item = audioItem;
    }

    @Override
	public final void onResult(FetchResult result) {
        AudioplayerActivity.access$3300(activity, item, result);
    }

    @Override
	public final void onError(String msg, int statusCode) {
        // Only these two codes keep the message; other errors are dropped silently.
        if (statusCode == -3 || statusCode == -1) {
            activity.lastErrorMessage = msg;
        }
    }
};
