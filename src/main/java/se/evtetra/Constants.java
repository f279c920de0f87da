/*
 * Holds shared string constants: names of files kept on the device, preference keys, an intent
 * extra key and the permission names requested from Facebook.
 */
package se.evtetra;

public final class Constants {

	/**
	 * The private constructor keeps the class from being instantiated, so it serves only as a
	 * holder of static values.
	 */
	private Constants() {
	}

	/**
	 * File containing the application user information. 
	 */
	public static final String FILENAME_USER_DATA = "user.dat";
	
	/**
	 * Persistent file containing the already voted polls ids.	 
	 */
	public static final String FILENAME_VOTED_POLL_IDS = "polls.dat";
	
    /**
     * Facebook permissions
     */
    public static final String[] FACEBOOK_PREMISSIONS = {"offline_access", "publish_stream", "email"};

    public static final String PREF_CHANNEL = "channel";

    public static final String PREF_VIDEO_QUALITY = "video_quality";

    public static final String PREF_TIMES_APP_STARTED = "times_app_started";

    public static final String EXTRAS_URL = "url";

    public static final String PREF_LAST_SEEN_BETA_NOTICE = "last_seen_beta_notice";

    public static final String PREF_DEVICE_REPORTED = "device_reported";
}
