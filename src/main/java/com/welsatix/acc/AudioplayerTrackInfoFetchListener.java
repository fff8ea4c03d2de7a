/*
 * Passes each fetch result for one audio item to the activity and, on error, keeps the message
 * only for status codes -1 and -3.
 */
package com.welsatix.acc;

final class AudioplayerTrackInfoFetchListener implements ContentFetcher.FetchListener {
    final AudioItem item;
    final AudioplayerActivity activity;

    AudioplayerTrackInfoFetchListener(AudioplayerActivity outer, final AudioItem audioItem) {
        activity = outer;
        item = audioItem;
    }

    @Override
	public final void onResult(FetchResult result) {
        activity.handleFetchResult(item, result);
    }

    @Override
	public final void onError(String msg, int statusCode) {
        // Any other code drops the message, leaving lastErrorMessage unchanged.
        if (statusCode == -3 || statusCode == -1) {
            activity.lastErrorMessage = msg;
        }
    }
}
