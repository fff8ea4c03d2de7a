package com.welsatix.acc;

/**
 * A track's details, as its ID3v1 tag gives them.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    /**
     * The year is kept as text, as the ID3v1 tag stores it.
     */
    public final String year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
