/*
 * Receives the details read from a fetched track's ID3v1 tag.
 */
package com.welsatix.acc;

interface DialogCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
