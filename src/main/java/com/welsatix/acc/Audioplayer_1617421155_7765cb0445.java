package com.welsatix.acc;

/**
 * The player under another name: the fields its track-info helpers set.
 */
public class Audioplayer_1617421155_7765cb0445 extends AudioplayerActivity
{
	/**
	 * Set by the fetch listener for error codes -3 and -1 only.
	 */
	String failedUrl;
	String trackName;
	String artist;
	String album;
	String title;
	String imageUrl;
	String trackUrl;
	boolean playing;
}
