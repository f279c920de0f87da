package se.evtetra.stat;

import android.content.Context;
import android.media.AudioManager;

import com.comscore.streaming.StreamSense;
import com.comscore.streaming.StreamSenseEventType;

import java.util.HashMap;

import se.evtetra.R;
import se.evtetra.api.model.Video;
import se.evtetra.api.model.response.ads.videoplaza.Ad;
import se.evtetra.manager.ChannelManager;
import se.evrato.droidkit.app.ApplicationContextHelper;
import se.evrato.droidkit.util.Logger;

/**
 * This class takes care of starting and stopping the ComScore Stream Sense
 * library. It will start and stop parts of it as needed.
 */
public class StreamSensePuppet {

	/**
	 * Appended to the current channel's ComScore URL to form the pixel URL, and also sent as the
	 * "name" default label.
	 */
	private final static String ANDROID_PLAYER = "android.player";

	private final static Context CONTEXT = ApplicationContextHelper.getApplicationContextDontThrow();

	/**
	 * Built when the class loads, so a current channel must already exist the first time this
	 * class is used. trackEndOfStream replaces it with a new instance after every END.
	 */
	private static StreamSense streamSense = initialize();

	/**
	 * Rebuilt from scratch on every track call, so labels from the previous clip never carry over.
	 */
	private static HashMap<String, String> videoLabels = new HashMap<String, String>();

	/**
	 * Collects ad labels across AD_PLAY, AD_CLICK and AD_PAUSE, and is only reset in trackAdEnd.
	 * It is also sent with content PLAY events, where it is normally empty.
	 */
	private static HashMap<String, String> adLabels = new HashMap<String, String>();

	/**
	 * True from trackAdPlay until trackAdEnd. While true, trackEndOfStream does nothing unless a
	 * live stream is playing.
	 */
	private static boolean showingAds = false;

	/**
	 * Set by trackPlay. When a different video starts, END is first sent for this one.
	 */
	private static Video mCurrentVideo = null;

	/**
	 * Set by trackPlayLive. It lets trackEndOfStream fire even though live playback never sets
	 * mCurrentVideo.
	 */
	private static boolean mLive = false;

	/**
	 * Current playhead position.
	 */
	private static long pos = 0;

	/**
	 * Initializes and returns a StreamSense object
	 * 
	 * @return The created StreamSense object.
	 */
	private static final StreamSense initialize() {
		StreamSense streamSense = new StreamSense();
		// The defaults come from the channel that is current at this moment. updateChannelParams
		// refreshes only the pixel URL and the subsite afterwards.
		streamSense.setPixelURL(ChannelManager.getCurrentChannel().getComscoreUrl() + ANDROID_PLAYER);
		streamSense.setLabels(getDefaults());
		streamSense.setClip(new HashMap<String, String>());

		return streamSense;
	}

	/**
	 * Other default labels, such as the screen size and version, keep the values from the last
	 * initialize.
	 */
	public static void updateChannelParams() {
		if (streamSense != null) {
			streamSense.setPixelURL(ChannelManager.getCurrentChannel().getComscoreUrl() + ANDROID_PLAYER);
			streamSense.setLabel("mms_subsite", ChannelManager.getCurrentChannel().getSubsiteId());
		}
	}

	/**
	 * Gets some default labels used by StreamSense.
	 */
	private static HashMap<String, String> getDefaults() {
		HashMap<String, String> map = new HashMap<String, String>();

		android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
		android.view.WindowManager wm = (android.view.WindowManager) CONTEXT
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		// For example, a 1080 by 1920 display gives "1080x1920".
		map.put("ns_st_cs", Integer.toString(metrics.widthPixels) + "x" + Integer.toString(metrics.heightPixels));
		map.put("name", ANDROID_PLAYER);

		map.put("mms_clnr", "1001015");
		map.put("mms_bdt", "000000");
		map.put("mms_tm", "000000");
		map.put("mms_cat", "0");

		/**
		 * Mobile app - streaming (ns_st_pl) 
		 */
		map.put("ns_st_pl", "app-streaming");

		map.put("mms_subsite", ChannelManager.getCurrentChannel().getSubsiteId());

		map.put("ns_st_mp", CONTEXT.getString(R.string.comscore_mp));
		// If the package info lookup fails for any reason, the version is reported as "1.0".
		try {
			map.put("ns_st_mv", CONTEXT
					.getPackageManager().getPackageInfo(CONTEXT.getPackageName(), 0).versionName);
		}
		catch(Exception e) {
			map.put("ns_st_mv", "1.0");
		}

		return map;
	}

	/**
	 * Calls track with correct params for an ad
	 * 
	 * @param videoPosition
	 *            Current position of video
	 * @param clipLength
	 *            Length of clip
	 * @param assetUrl
	 *            Url of clip we played
	 * @param ad
	 *            An ad object from Videoplaza
	 */
	public static void trackAdPlay(long videoPosition,
			long clipLength,
			String assetUrl,
			Ad ad,
			long adPlayHead,
			String adUrl,
			Video video) {
		// Cached so that later ad click, pause and end notifications report the content position,
		// not the ad playhead.
		pos = videoPosition; 
		Logger.d(StreamSensePuppet.class, "trackAdPlay(" + videoPosition + ", " + clipLength + ", " + assetUrl + ") (" + getMediaVolumeInPercent() + ")");
		trackAd(StreamSenseEventType.AD_PLAY, videoPosition, clipLength, assetUrl, ad, adPlayHead, adUrl, video);
		// Set after the AD_PLAY notify, so a trackAdEnd that follows will actually send AD_END.
		showingAds = true;
		// A playhead of 0 means a fresh ad, which is loaded and opened. Any other value resumes
		// it. Milliseconds are cut to whole seconds, so 15500 becomes 15.
		if(0 == adPlayHead) {
			// Only a content position of exactly 0 counts as pre-roll here, while trackAd uses a
			// 1% threshold.
			TrackingHelper.loadAd((int) (ad.getDuration() / 1000), videoPosition == 0, ad);
			TrackingHelper.startAd();
		} else {
			TrackingHelper.playAd((int) (adPlayHead / 1000));
		}
	}

	public static void trackAdClick(long adPlayHead) {
		Logger.d(StreamSensePuppet.class, "trackAdClick(" + adPlayHead + ")");
		adLabels.put("ns_st_adposition", Long.toString(adPlayHead));
		streamSense.notify(StreamSenseEventType.AD_CLICK, adLabels, pos);
	}

	public static void trackAdPause(long adPlayHead) {
		Logger.d(StreamSensePuppet.class, "trackAdPause(" + adPlayHead + ")");
		adLabels.put("ns_st_adposition", Long.toString(adPlayHead));
		streamSense.notify(StreamSenseEventType.AD_PAUSE, adLabels, pos);
		TrackingHelper.stopAd((int) (adPlayHead / 1000));
	}

	public static void trackAdEnd(long adPlayHead) {
		if(showingAds) {
			Logger.d(StreamSensePuppet.class, "trackAdEnd(" + adPlayHead + ")");
			// -1 keeps the last reported ad position. Callers that close an ad implicitly pass -1.
			if(-1 != adPlayHead) {
				adLabels.put("ns_st_adposition", Long.toString(adPlayHead));
			}
			TrackingHelper.endAd();
			streamSense.notify(StreamSenseEventType.AD_END, adLabels, pos);
			// A fresh map, so the next ad starts without this ad's id, click or format labels.
			adLabels = new HashMap<String, String>();
			showingAds = false;
		}
	}

	public static void trackPlay(long videoPosition, long clipLength, String assetUrl, Video video, boolean autoPlay) {
		// Any ad still marked as showing is closed before content PLAY, so AD_END always comes
		// first.
		if(showingAds) {
			trackAdEnd(-1);
		}

		// Replaying the same video (by equals) resumes it without an END in between.
		if(mCurrentVideo != null && !mCurrentVideo.equals(video)) {
			// The END position is the clip length, so the ended stream is reported as played to
			// its end.
			trackEndOfStream(mCurrentVideo.getLength());
		}

		Logger.d(StreamSensePuppet.class, "trackPlay(" + videoPosition + ", " + clipLength + ", " + assetUrl + ") (" + getMediaVolumeInPercent() + ")");
		track(StreamSenseEventType.PLAY, video, videoPosition, clipLength, assetUrl, autoPlay);

		mCurrentVideo = video;
	}

	public static void trackPlayLive(long videoPosition, String assetUrl) {
		if(showingAds) {
			trackAdEnd(-1);
		}

		// Starting live always ends the current on-demand video, even when it is the same one.
		if(mCurrentVideo != null) {
			trackEndOfStream(mCurrentVideo.getLength());
		}

		Logger.d(StreamSensePuppet.class, "trackPlayLive(" + videoPosition + ", " + assetUrl + ") (" + getMediaVolumeInPercent() + ")");
		track(StreamSenseEventType.PLAY, videoPosition, assetUrl);
		mLive = true;
	}

	public static void onChannelChanged() {
		// When an ad is showing, only AD_END is sent. The current video is then dropped without an
		// END.
		if(showingAds) {
			trackAdEnd(-1);
		} else if(mCurrentVideo != null) {
			trackEndOfStream(mCurrentVideo.getLength());
		}
		mCurrentVideo = null;
		showingAds = false;
		mLive = false;
	}

	public static void trackPause(long videoPosition) {
		// Ignored when no on-demand video is current, and that includes live playback.
		if(mCurrentVideo != null) {
			pos = videoPosition;
			Logger.d(StreamSensePuppet.class, "trackPause(" + videoPosition + ")");
			streamSense.notify(StreamSenseEventType.PAUSE, pos);
		}
	}

	public static void trackEndOfStream(long videoPosition) {
		// Fires for live streams, or for on-demand video while no ad is showing. After END the
		// session is rebuilt, so the next PLAY starts clean with the current channel's defaults.
		if (mLive || (!showingAds && mCurrentVideo != null)) {
			pos = videoPosition;

			Logger.d(StreamSensePuppet.class, "trackEndOfStream(" + videoPosition + ")");
			streamSense.notify(StreamSenseEventType.END, pos);
			streamSense = initialize();
			pos = 0;
			mCurrentVideo = null;
			mLive = false;
		}
	}

	/**
	 * @return the current media volume in percent (0-100).
	 */
	private static int getMediaVolumeInPercent() {
		AudioManager audioManager = (AudioManager) CONTEXT.getSystemService(Context.AUDIO_SERVICE);
		// Multiplying before the integer division keeps precision: a level of 7 out of 15 gives
		// 700 / 15 = 46.
		int currVolume =audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)*100;
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		return currVolume/maxVolume;
	}

	private static void track(StreamSenseEventType eventType, Video video, long videoPosition, long clipLength,
			String assetUrl, boolean autoPlay) {

		/**
		 * Cache current position for later track calls
		 */
		pos = videoPosition;

		/*
		 * update the labels with the current url
		 */
		videoLabels = new HashMap<String, String>();
		
		/**
		 * Media Volume
		 */
		videoLabels.put("ns_st_vo", String.valueOf(getMediaVolumeInPercent()));
		
		/**
		 * Clip length
		 */
		videoLabels.put("ns_st_cl", Long.toString(clipLength));

		/**
		 * Stream url
		 */
		videoLabels.put("ns_st_cu", assetUrl);

		/**
		 * Program name
		 */
		videoLabels.put("mms_prg", video.getProgram().getName());

		/**
		 * Tivo id (Video id)
		 */
		videoLabels.put("mms_tid", String.format("v%d", video.getId()));

		videoLabels.put("mms_cat", Integer.toString(video.getCategory()));

		if (autoPlay) {
			videoLabels.put("mms_auto", "yes");
		}
		else {
			videoLabels.put("mms_auto", "no");
		}

		/**
		 * Standard Labels
		 * Program name
		 */
		videoLabels.put("ns_st_pr", video.getProgram().getName());

		/**
		 * Episode name
		 */
		videoLabels.put("ns_st_ep", getFormattedEpisodeName(video));

		/**
		 * Episode Number
		 */
		videoLabels.put("ns_st_pn", Integer.toString(video.getEpisodeNumber()));

		/**
		 * Episode length
		 */
		videoLabels.put("ns_st_el", Integer.toString((int) video.getLength()));

		/**
		 * Number of videos
		 */
		videoLabels.put("ns_st_tp", Integer.toString(video.getProgram().getPlayableMobileEpisodesCount()));

		/**
		 * Reference
		 */
		videoLabels.put("ns_st_cref", video.getProgram().getName() +
				": s" + video.getSeasonNumber() +
				"e" + video.getEpisodeNumber());

		/**
		 * Content title (clip title)
		 */
		videoLabels.put("ns_st_ctitle", video.getTitle());

		/**
		 * Station Name
		 */
		videoLabels.put("ns_st_st", video.getComscoreStation());
		
		videoLabels.put("mms_subsite", ChannelManager.getCurrentChannel().getSubsiteId());

		/*
		 * send the notify message to update all labels
		 */
		streamSense.setLabels(videoLabels);
		// The ad labels are passed along even for plain content PLAY.
		streamSense.notify(eventType, adLabels, pos);
	}

	private static void track(StreamSenseEventType eventType, long videoPosition, String assetUrl) {

		/**
		 * Cache current position for later track calls
		 */
		pos = videoPosition;

		/*
		 * update the labels with the current url
		 */
		videoLabels = new HashMap<String, String>();
		
		/**
		 * Media Volume
		 */
		videoLabels.put("ns_st_vo", String.valueOf(getMediaVolumeInPercent()));
		
		/**
		 * Clip length
		 */
		videoLabels.put("ns_st_cl", "0");

		/**
		 * Stream url
		 */
		videoLabels.put("ns_st_cu", assetUrl);

		/**
		 * Program name
		 */
		videoLabels.put("mms_prg", "Live");

		/**
		 * Tivo id (Video id)
		 */
		videoLabels.put("mms_tid", "v0");

		// Live has no program, episode or length, so fixed placeholder values are sent instead.
		videoLabels.put("mms_auto", "no");

		/**
		 * Standard Labels
		 * Program name
		 */
		videoLabels.put("ns_st_pr", "Live");

		/**
		 * Episode name
		 */
		videoLabels.put("ns_st_ep", String.format("live: -simulcast_of_channel : %s",
				ChannelManager.getCurrentChannel().getNiceTitle().toLowerCase()));

		/**
		 * Episode Number
		 */
		videoLabels.put("ns_st_pn", "1");

		/**
		 * Episode length
		 */
		videoLabels.put("ns_st_el", "0");

		/**
		 * Number of videos
		 */
		videoLabels.put("ns_st_tp", "1");

		/**
		 * Reference
		 */
		videoLabels.put("ns_st_cref", "Live: s(null)e(null)");

		/**
		 * Content title (clip title)
		 */
		videoLabels.put("ns_st_ctitle", ChannelManager.getCurrentChannel().getNiceTitle());

		/**
		 * Station Name
		 */
		videoLabels.put("ns_st_st", ChannelManager.getCurrentChannel().getNiceFullTitle());
		
		videoLabels.put("mms_subsite", ChannelManager.getCurrentChannel().getSubsiteId());

		/*
		 * send the notify message to update all labels
		 */
		streamSense.setLabels(videoLabels);
		streamSense.notify(eventType, adLabels, pos);
	}

	/**
	 * Sets the "ad" related labels and calls the track method
	 * 
	 * @param eventType
	 *            The current event type to track
	 * @param videoPosition
	 *            The current position of the player
	 * @param clipLength
	 *            The total length of the clip
	 * @param assetUrl
	 *            The URL of the clip
	 * @param ad
	 *            The ad to pull settings from, may be null
	 */
	private static void trackAd(StreamSenseEventType eventType, long videoPosition, long clipLength, String assetUrl,
			Ad ad, long adPlayHead, String adUrl, Video video) {

		/**
		 * Remove labels that are not available for this ad
		 */
		if (ad != null) {
			adLabels.put("ns_st_adid", ad.getId());
		}
		else {
			adLabels.remove("ns_st_adid");
		}

		adLabels.put("ns_st_adtitle", "Ad");
		adLabels.put("ns_st_adurl", adUrl);

		String adType = "";
		
		/**
		 * If the playhead is at most 1% of the clip, assume Ad is pre roll
		 * If the playhead is over 80% of the clip, assume Ad is post roll
		 * Assume mid roll for any other playhead position
		 */
		double PREROLL_THRESHHOLD = 0.01; // 1%
		double POSTROLL_THRESHHOLD = 0.8; // 80%
		// Worked example with clipLength 600000: the ad is pre-roll up to 6000, post-roll above
		// 480000, and mid-roll in between. With clipLength 0 and position 0 it is pre-roll.
		if(videoPosition <= PREROLL_THRESHHOLD*clipLength) adType = "preroll";
		else if(videoPosition > POSTROLL_THRESHHOLD*clipLength) adType = "postroll";
		else adType = "midroll";
		
		adLabels.put("ns_st_adtype", adType);

		// The format keeps its leading dot, so "clip.mp4" gives ".mp4". With no dot, or a dot only
		// at index 0, the label is removed.
		if(adUrl.lastIndexOf('.') > 0 && adUrl.length() > adUrl.lastIndexOf('.')) {
			adLabels.put("ns_st_adformat", adUrl.substring(adUrl.lastIndexOf('.'), adUrl.length()));
		}
		else {
			adLabels.remove("ns_st_adformat");
		}

		/**
		 * Ad Click URL
		 */
		if(ad != null) {
			String clickThrough = ad.getClickThrough();
			// An empty or null click-through is reported as "none". A null ad drops the label
			// entirely.
			if(clickThrough != null && !clickThrough.equals(""))
				adLabels.put("ns_st_adclick", clickThrough);
			else
				adLabels.put("ns_st_adclick", "none");
		}
		else {
			adLabels.remove("ns_st_adclick");
		}

		if(ad != null) {
			adLabels.put("ns_st_adduration", Long.toString(ad.getDuration()));
		}
		else {
			adLabels.remove("ns_st_adduration");
		}

		adLabels.put("ns_st_adposition", Long.toString(adPlayHead));

		adLabels.put("ns_st_po", Long.toString(videoPosition));
		adLabels.put("ns_st_st", video.getComscoreStation());

		// Ads are always reported with mms_auto set to "no".
		track(eventType, video, videoPosition, clipLength, assetUrl, false);
	}

	/**
	 * Example: program "Show", season 2, episode 5, title "Pilot" gives "show: s2e5 : pilot". A
	 * season or episode of 0 is left out.
	 */
	private static String getFormattedEpisodeName(Video video) {
		StringBuilder string = new StringBuilder();
		string.append(String.format("%s: ", video.getProgram().getName()));

		if (video.getSeasonNumber() != 0) {
			 string.append(String.format("s%d", video.getSeasonNumber()));
		}

		 if (video.getEpisodeNumber() != 0) {
			 string.append(String.format("e%d", video.getEpisodeNumber()));
		}

		 // Only types other than TVTV_EPISODE add a "-type" suffix.
		 if (video.getType() != null && video.getType() != Video.VideoType.TVTV_EPISODE) {
			 string.append(String.format("-%s", video.getType().toString()));
		}

		 string.append(String.format(" : %s", video.getTitle()));
		 return string.toString().toLowerCase();
	}
	
}
