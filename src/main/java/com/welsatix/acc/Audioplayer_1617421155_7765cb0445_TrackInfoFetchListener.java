package com.welsatix.acc;

/**
 * Passes the fetch result for an audio item on to the player activity.
 */
final class Audioplayer_1617421155_7765cb0445_TrackInfoFetchListener implements
	ContentFetcher.FetchListener
{
	/**
	 * Keeps the player activity and the item whose content is fetched.
	 */
	Audioplayer_1617421155_7765cb0445_TrackInfoFetchListener(final Audioplayer_1617421155_7765cb0445 outer,
		final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Called on the fetcher's worker thread, also after onError, with null data when the fetch
	 * failed.
	 */
	@Override
	public final void onResult(final FetchResult fetchResult)
	{
		this.outer.handleFetchResult(this.item, fetchResult);
	}

	/**
	 * Remembers the URL for the error codes -3 and -1.
	 */
	@Override
	public final void onError(final String url, final int error)
	{
		// Other error codes are ignored, so failedUrl keeps its previous value.
		if (error == -3 || error == -1)
		{
			// This holds ContentFetcher's message, not a bare URL. For -3 it is "HTTP " plus the
			// status, ": " and the source, and for -1 the exception text.
			this.outer.failedUrl = url;
		}
	}

	final Audioplayer_1617421155_7765cb0445 outer;
	final AudioItem item;
}
