package com.welsatix.acc;

/**
 * The player under another name: the fields its track-info helpers set.
 */
public class Audioplayer_1617421155_13029ee419 extends AudioplayerActivity {
	/**
	 * Set only by its fetch listener, and only for codes -3 and -1.
	 */
	String fetchErrorMessage;
	String infoTitle;
	String infoPrimaryText;
	String infoSecondaryText;
	String infoExtraText;
	String infoNote;
	String infoLocation;
	boolean trackInfoReady;
}
