package com.welsatix.acc;

/**
 * What ContentFetcher got: the content's bytes, or null when the fetch failed.
 */
public class FetchResult {
    /**
     * Zero-length, not null, when the content was read but is empty.
     */
    public final byte[] data;

    public FetchResult(byte[] data) {
        this.data = data;
    }
}
