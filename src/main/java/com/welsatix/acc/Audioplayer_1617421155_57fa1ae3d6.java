package com.welsatix.acc;

/**
 * The player under another name: the fields its track-info helpers set.
 */
public class Audioplayer_1617421155_57fa1ae3d6 extends AudioplayerActivity {
    String trackInfoError;
    String infoItemTitle;
    String infoAlbum;
    String infoTitle;
    String infoUrl;
    String infoComment;
    String infoDescription;
    /**
     * Set true by the fallback just before dialog 2 is shown.
     */
    boolean trackInfoShown;
}
