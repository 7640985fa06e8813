/*
 * String constants naming tracking event types, compared with the "type" value of each track entry
 * in the parser, so each value must equal the JSON text exactly. The quartile and progress types
 * become offset events and the action types become plain events. IMPRESSION labels events built
 * from the impression array; a track entry of that type matches no parser branch and is dropped.
 */
package com.jalreza.nativead.video;

class MediaTrackEvent {

	public static final String CREATIVE_VIEW = "creativeView";
	public static final String START = "start";
	public static final String FIRST_QUARTILE = "firstQuartile";
	public static final String MID_POINT = "midpoint";
	public static final String THIRD_QUARTILE = "thirdQuartile";
	public static final String COMPLETED = "complete";
	public static final String MUTED = "mute";
	public static final String UNMUTED = "unmute";
	public static final String PAUSE = "pause";
	public static final String REWIND = "rewind";
	public static final String RESUME = "resume";
	public static final String FULLSCREEN = "fullscreen";
	public static final String EXIT_FULLSCREEN = "exitFullscreen";
	public static final String EXPAND = "expand";
	public static final String COLLAPSE = "collapse";
	public static final String ACCEPT_INVITAION_LINEAR = "acceptInvitationLinear";
	public static final String CLOSE_LINEAR = "closeLinear";
	public static final String PROGRESS = "progress";
	public static final String IMPRESSION = "impression";
	public static final String SKIP = "skip";
	
}
