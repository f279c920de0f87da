/*
 * Sends Google Analytics events through the EasyTracker for the given context. Each helper builds
 * a category, action and label and ends in the five-argument trackEvent, which also logs the hit
 * at debug level. Flow milestones are sent once per segment and progress step, remembered in a
 * static set until clearTrackedFlow() empties it. updateCustomDimensions() stores user, device and
 * channel values on the tracker for hits sent after it.
 */
package se.evtetra.stat;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.HashSet;
import java.util.Set;

import se.evtetra.R;
import se.evtetra.manager.ChannelManager;
import se.evtetra.manager.UserManager;
import se.evtetra.util.Util;
import se.evrato.droidkit.util.Logger;

public class GAHelper {
	
	private static final String TAG = GAHelper.class.getSimpleName();
	
	/**
	 * Keys have the form "segment_progress", such as "2_50%". Video number and id are not part of
	 * the key, so the same segment and step for another video is skipped until clearTrackedFlow
	 * runs.
	 */
	private static Set<String> mTrackedFlow = new HashSet<String>();
	
	public static void trackEvent(final Context context, final String category, final String action, final String label) {
		trackEvent(context, category, action, label, null);
	}
	
	public static void trackEvent(final Context context, final String category, final String action, final String label, final Long value) {
		EasyTracker easyTracker = EasyTracker.getInstance(context);

		// A missing value is sent as 0.
		MapBuilder mapBuilder = MapBuilder.createEvent(category, action, label, value == null ? 0 : value);
		easyTracker.send(mapBuilder.build());		
		Logger.d(TAG, String.format("Event: %s, %s, %s", category, action, label));
	}
	
	/**
	 * Sent as an ordinary event with no label and value 0.
	 */
	public static void trackPageView(final Context context, final String category, final String action) {
		trackEvent(context, category, action, null, null);		
	}
	
	public static void trackPlaybackResume(final Context context, long videoId) {
		trackEvent(context, "playback", "resumed", Long.toString(videoId));
	}
	
	public static void trackPlaybackAutostart(final Context context, long videoId) {
		trackEvent(context, "playback", "autostart", Long.toString(videoId));
	}
	
	public static void trackPlaybackStart(final Context context, long videoId) {
		trackEvent(context, "playback", "start", Long.toString(videoId));
	}	
	
	/**
	 * The 20-second step leaves the segment out of the action: for video 3 and segment 2 it sends
	 * "3.20 s", while PERCENT_50 sends "3.2.50%". The label is the video id in both cases.
	 */
	public static void trackFlow(final Context context, int videoNumber, int segmentNumber, FlowProgress progress, long videoId) {
		
		if(!mTrackedFlow.contains(String.format("%d_%s", segmentNumber, progress.toString()))) {
			if(progress == FlowProgress.SECONDS_20) {
				trackEvent(context, "Flow", String.format("%d.%s", videoNumber, progress.toString()), Long.toString(videoId));
			} else {
				trackEvent(context, "Flow", String.format("%d.%d.%s", videoNumber, segmentNumber, progress.toString()), Long.toString(videoId));
			}
			
			mTrackedFlow.add(String.format("%d_%s", segmentNumber, progress.toString()));	
			Logger.d(TAG, "Tracked flow: " + String.format("%d_%s", segmentNumber, progress.toString()));
		}	
	}
	
	/**
	 * Action names the video and segment, as in "Ad Start 3.2"; the label is the ad count.
	 */
	public static void trackAdStart(final Context context, int videoNumber, int segmentNumber, int numAds) {
		String action = String.format("Ad Start %d.%d", videoNumber, segmentNumber);
		trackEvent(context, "Flow", action, Integer.toString(numAds));
		Logger.d(TAG, "Track ad start - " + action);
	}
	
	/**
	 * For video 3 and segment 2 this sends "Ad Completion 4.2", one above the video number passed
	 * in.
	 */
	public static void trackAdCompletion(final Context context, int videoNumber, int segmentNumber, int numAds) {
		String action = String.format("Ad Completion %d.%d", videoNumber + 1, segmentNumber);
		trackEvent(context, "Flow", action, Integer.toString(numAds));
		Logger.d(TAG, "Track ad completion. " + action);
	}
	
	/**
	 * Action is, for example, "LineUpRoom 3"; the label records whether the room ended by a click
	 * or a timeout.
	 */
	public static void trackLineUpRoom(final Context context, int videoNumber, boolean clickedAnOption) {
		String action = String.format("LineUpRoom %d", videoNumber);
		String label;
		if(clickedAnOption) {
			label = "Clicked an option";
		} else {
			label = "Timeout";
		}
		
		trackEvent(context, "Flow", action, label);
		Logger.d(TAG, "Track lineupRoom: " + action + " label: " + label);
	}	
	
	/**
	 * The action is the lowercased enum name, so CLICK_NOW_PLAYING is sent as "click_now_playing"
	 * under category "start"; the other page helpers follow the same pattern.
	 */
	public static void trackStartPage(final Context context, StartPageEvents event) {
		String action = event.name().toLowerCase();
		trackPageView(context, "start", action);
	}
	
	public static void trackProgramPage(final Context context, ProgramPageEvents event) {
		String action = event.name().toLowerCase();
		trackPageView(context, "program", action);
	}
	
	public static void trackLiveTVPage(final Context context, LiveTVEvents event) {
		String action = event.name().toLowerCase();
		trackPageView(context, "livetv", action);
	}
	
	public static void trackMenuPage(final Context context, MenuEvents event) {
		String action = event.name().toLowerCase();
		trackPageView(context, "menu", action);
	}
	
	// ******* CUSTOM DIMENSIONS
	public static void updateCustomDimensions(final Context context) {
		// Values set here accompany hits sent after this call and stay unchanged until it runs
		// again. Dimension 1 is the MD5 of the lowercased email, or the literal "null". Dimension
		// 3 checks premium before session, so a premium user reports "Premium". Dimension 5
		// removes "Play" from the app name and trims it, so "X Play" becomes "X".
		EasyTracker easyTracker = EasyTracker.getInstance(context);
		
		// Custom Dimension 1 - Hashed email
		easyTracker.set(Fields.customDimension(1), UserManager.getUserData() != null && UserManager.getUserData().getEmail() != null ? Util.getMd5Hash(UserManager.getUserData().getEmail().toLowerCase()) : "null");
	
		// Custom Dimension 2 - Device Type
		easyTracker.set(Fields.customDimension(2), "Android");
		
		// Custom Dimension 3 - User Type
		easyTracker.set(Fields.customDimension(3), UserManager.isPremiumSubscriber() ? "Premium" : UserManager.hasSession() ? "Freemium" : "Unregistered");
		
		// Custom Dimension 4
		easyTracker.set(Fields.customDimension(4), "000000");
		
		// Custom Dimension 5 - Site Name
		easyTracker.set(Fields.customDimension(5), context.getResources().getString(R.string.app_name).replace("Play", "").trim());
		
		// Custom Dimension 6 - Site Subname
		easyTracker.set(Fields.customDimension(6), ChannelManager.getCurrentChannel().getNiceTitle());
	}
	
	/**
	 * Lets trackFlow send milestones again; until this runs, any key already recorded is skipped
	 * for as long as the static set lives.
	 */
	public static void clearTrackedFlow() {
		Logger.d(TAG, "clearTrackedFlow()");
		mTrackedFlow.clear();
	}

	public enum LiveTVEvents {
		CLICK_ABOUT_PREMIUM,
		CLICK_LOG_IN,
		CLICK_START_LIVE_TV,
		CLICK_RIGHT_NOW,
		CLICK_PROGRAM
	}
	
	public enum StartPageEvents {
		CLICK_NOW_PLAYING,
		CLICK_LATEST_EPISODES,
		CLICK_SUGGESTIONS
	}
	
	public enum ProgramPageEvents {
		CLICK_SEARCH,
		CLICK_OPEN_PROGRAM,
		CLICK_ABOUT_PROGRAM
	}
	
	/**
	 * Constant names reach analytics lowercased, as in every event enum here, so renaming a
	 * constant changes the reported action.
	 */
	public enum MenuEvents {
		CLICK_CH_5,
		CLICK_CH_9,
		CLICK_CH_11,
		CLICK_LOG_IN,
		CLICK_ABOUT_PREMIUM,
		CLICK_ABOUT_PLAY,
		CLICK_SUPPORT,
		CLICK_YOUR_THOUGHTS,
		CLICK_SETTINGS
	}
	
	/**
	 * The text form appears both in flow actions and in trackFlow's dedupe keys, so changing it
	 * changes both.
	 */
	public enum FlowProgress {
		SECONDS_20("20 s"),
		PERCENT_25("25%"),
		PERCENT_50("50%"),
		PERCENT_75("75%");
		
		private String repr;
		
		private FlowProgress(String text) {
			repr = text;
		}
		
		public String toString() {
			return repr;
		}
	}
}
