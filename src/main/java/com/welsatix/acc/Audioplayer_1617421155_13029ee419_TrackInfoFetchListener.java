/*
 * Fetch listener for one item: results go straight to the owner's handleFetchResult, while an
 * error stores its message in the owner's fetchErrorMessage only when the code is -3 or -1, and
 * other codes are ignored.
 */
package com.welsatix.acc;

final class Audioplayer_1617421155_13029ee419_TrackInfoFetchListener implements
		ContentFetcher.FetchListener {
	final Audioplayer_1617421155_13029ee419 owner;

	final AudioItem item;

	Audioplayer_1617421155_13029ee419_TrackInfoFetchListener(
			Audioplayer_1617421155_13029ee419 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(FetchResult result) {
		owner.handleFetchResult(item, result);
	}

	@Override
	public final void onError(String message, int code) {
		if ((code == -3) || (code == -1))
			owner.fetchErrorMessage = message;
	}
}
