/*
 * Keeps the app-wide selected channel in an enum singleton and derives from it a colour filter
 * that fades between channels' hue, saturation and lightness over COLOR_FADE_MILLIS. init must run
 * first to load the stored and default channels. updateChannelConfig then marks channels active
 * from the server config and picks the current one. setCurrentChannel switches channels later: it
 * saves the choice, starts or retargets the fade and notifies listeners. Callers poll
 * getCurrentColorFilter, which recomputes the filter only while a fade is running, and the nested
 * Resources class maps the current channel's ordinal to per-channel resource ids.
 */
package se.evtetra.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.evtetra.R;
import se.evtetra.api.communicator.Communicator;
import se.evtetra.api.model.response.MobileConfig;
import se.evtetra.util.ColorFilterGenerator;

public enum ChannelManager
{

	INSTANCE;
	
	/**
	 * Each constant holds fixed colour offsets and identifiers, plus active and videoId, which are
	 * mutable state shared app-wide and rewritten by updateChannelConfig and reset.
	 */
	public static enum Channel
	{
		/**
		 * Constructor order is hue, saturation and lightness offsets, then the ids and titles.
		 * Declaration order sets ordinal(), which Resources uses as an array index, so reordering
		 * or adding constants requires updating every Resources array.
		 */
		KANAL5 (  0,   0,   0, "KANAL5" , "evtetra.android" , "http://se.sitestat.com/pro7sweden/app/s?", "Kanal 5", "Kanal 5 Play", "25603", "evtetra"),
		KANAL9 (-14, -48,  -6, "KANAL9" , "kanal9play.android" , "http://se.sitestat.com/pro7sweden/app/s?", "Kanal 9", "Kanal 9 Play", "25604", "kanal9play"),
		KANAL11(155, -13,  44, "KANAL11", "kanal11play.android", "http://se.sitestat.com/pro7sweden/app/s?", "Kanal 11", "Kanal 11 Play", "27734","kanal11play");
		
		/**
		 * Filled once in the static block below; enum constants are built before it runs, so
		 * values() is complete there.
		 */
		private static HashMap<String, Channel> mIdMap = new HashMap<String, Channel>();
		private static HashMap<String, Channel> mUrlSchemaMap = new HashMap<String, Channel>();
		static {
			for ( Channel c: values() ) {
				mIdMap.put(c.id, c);
				mUrlSchemaMap.put(c.urlSchemaHost, c);
			}
		}
		
		/**
		 * Returns null for an unknown id.
		 */
		public static Channel getChannelForId(String id) {
			return mIdMap.get(id);
		}
		
		public static Channel getChannelForUrlSchemaHost(String host) {
			return mUrlSchemaMap.get(host);
		}
		
		/**
		 * Unlike the one-argument form, falls back to defaultChannel when id is not a known
		 * channel id.
		 */
		public static Channel getChannelForId(String id, Channel defaultChannel) {
			return mIdMap.containsKey(id)?mIdMap.get(id):defaultChannel;
		}

		int hue, saturation, lightness;
		String id;
		String subsiteId;
		String comscoreUrl;
		String niceTitle;
		String niceFullTitle;
		String liveStreamMediaUID;
		String urlSchemaHost;
		/**
		 * active and videoId start as false and 0; updateChannelConfig sets them from the config
		 * and reset clears them.
		 */
		boolean active;
		long videoId;
		
		private Channel(int hue, int saturation, int lightness, String id, String subsiteId, String comscoreUrl, String niceTitle, String niceFullTitle, String liveStreamMediaUid, String urlSchemaHost)
		{
			this.hue = hue;
			this.saturation = saturation;
			this.lightness = lightness;
			this.id = id;
			this.subsiteId = subsiteId;
			this.comscoreUrl = comscoreUrl;
			this.niceTitle = niceTitle;
			this.niceFullTitle = niceFullTitle;
			this.liveStreamMediaUID = liveStreamMediaUid;
			this.urlSchemaHost = urlSchemaHost;
		}
		
		public boolean isActive() {
			return active;
		}
		
		public long getVideoId() {
			return videoId;
		}

		public String getSubsiteId()
        {
	        return subsiteId;
        }

		public String getComscoreUrl()
		{
			return comscoreUrl;
		}
		
		
		public String getId()
        {
	        return id;
        }

		public String getNiceTitle()
        {
	        return niceTitle;
        }

		public String getNiceFullTitle()
        {
	        return niceFullTitle;
        }

		public String getLiveStreamMediaUID()
        {
	        return liveStreamMediaUID;
        }
	}
	
	public interface ChannelChangeListener
	{
		public void onChannelChanged(Channel previous, Channel current);
	}
	
	/**
	 * A set, so adding the same listener twice registers it once; notification order is not
	 * defined.
	 */
	private Set<ChannelChangeListener> mChannelChangeListeners = new HashSet<ChannelChangeListener>();
	/**
	 * Last channel passed to setCurrentChannel, or the stored preference after init;
	 * updateChannelConfig restores it when the config marks it active.
	 */
	private Channel mPreviousChannel;
	private Channel mCurrentChannel = Channel.KANAL5;
	/**
	 * Start of the current fade in elapsedRealtime ms; 0 makes getProgress return 1, meaning no
	 * fade is running.
	 */
	private long mLastChannelChange = 0;
	private MobileConfig mChannelConfig;
	private ColorMatrix mColorMatrix = new ColorMatrix();
	private ColorFilter mColorFilter;
	private boolean mChannelConfigUpdated = false;
	private Channel mDefaultChannel;
	
	/**
	 * Current values are the fade's start colour and Next values its target; updateColorFilter
	 * blends between them by getProgress.
	 */
	private float mFromHue, mCurrentHue = 0, mNextHue = 0;
	private float mCurrentLightness = 0, mNextLightness = 0;
	private float mCurrentSaturation = 0, mNextSaturation = 0;
	
	/**
	 * True once a fade has run its full length; while it stays true, getCurrentColorFilter stops
	 * recomputing.
	 */
	private boolean mColorSettled;
	
	private static final int COLOR_FADE_MILLIS     = 1200;
	private static final boolean DESATURATE        = true;
	
	/**
	 * When channel is already current, only mPreviousChannel is recorded. Otherwise the fade is
	 * started or adjusted depending on how far the running fade has got, the id is saved under the
	 * "channel" preference, the filter is recomputed and listeners receive the old and new
	 * channel.
	 */
	public static void setCurrentChannel(Context context, Channel channel) {
		
		if ( channel != INSTANCE.mCurrentChannel )
		{
			Channel prev = INSTANCE.mCurrentChannel;
			INSTANCE.mCurrentChannel = channel;
			
			float progress = INSTANCE.getProgress();
			
			// No fade running, or one started this very millisecond: begin a new fade from the
			// last target to this channel.
			if ( progress == 0 || progress == 1 ) {
				INSTANCE.mLastChannelChange = SystemClock.elapsedRealtime();
				INSTANCE.mCurrentHue = INSTANCE.mNextHue;
				INSTANCE.mNextHue = channel.hue;
				
				INSTANCE.mCurrentLightness = INSTANCE.mNextLightness;
				INSTANCE.mNextLightness = channel.lightness;

				INSTANCE.mCurrentSaturation = INSTANCE.mNextSaturation;
				INSTANCE.mNextSaturation = channel.saturation;
			}
			else if ( progress < 0.5f ) {
				// Still fading out toward grey: only the target changes, and the hue switch at the
				// midpoint will pick up the new channel.
				INSTANCE.mNextHue = channel.hue;
				INSTANCE.mNextLightness = channel.lightness;
				INSTANCE.mNextSaturation = channel.saturation;
			}
			else {
				// Fading in past the midpoint: restart so progress becomes 1 - p and the fade runs
				// back out from the channel being faded in. Example: 900 ms into the 1200 ms fade,
				// p = 0.75; the new start is now - 1200 + 900 = now - 300, so progress is 0.25 and
				// desaturation continues from the same value.
				long now = SystemClock.elapsedRealtime();
				INSTANCE.mLastChannelChange = now - COLOR_FADE_MILLIS + (now - INSTANCE.mLastChannelChange);
				
				INSTANCE.mCurrentHue = INSTANCE.mNextHue;
				INSTANCE.mNextHue = channel.hue;

				INSTANCE.mCurrentLightness = INSTANCE.mNextLightness;
				INSTANCE.mNextLightness = channel.lightness;

				INSTANCE.mCurrentSaturation = INSTANCE.mNextSaturation;
				INSTANCE.mNextSaturation = channel.saturation;
			}
			
			// commit writes synchronously; init reads this key back on the next start.
			SharedPreferences.Editor edt = PreferenceManager.getDefaultSharedPreferences(context).edit();
			edt.putString("channel", channel.id).commit();
			
			INSTANCE.updateColorFilter();
			
			Communicator.updateChannelParam();
			
			// Listeners run last, after the channel, preference and colour filter are updated.
			for ( ChannelChangeListener l: INSTANCE.mChannelChangeListeners )
				l.onChannelChanged(prev, channel);
		}
		// Recorded even when the channel did not change.
		INSTANCE.mPreviousChannel = channel;
	}
	
	/**
	 * Clears per-channel config state only; the current channel and colours stay as they are.
	 */
	public static void reset() {
		for (Channel c : Channel.values()) {
			c.videoId = 0;
			c.active = false;
		}
	}
	
	public static Channel getCurrentChannel() {
		return INSTANCE.mCurrentChannel;
	}
	
	public static MobileConfig getChannelConfig() {
		return INSTANCE.mChannelConfig;
	}
	
	/**
	 * @return Fraction of how far along the color fade we are
	 */
	private float getProgress() {
		// Clamped to 0..1. For example, 300 ms after a change gives 0.25, and before the first
		// change mLastChannelChange is 0, so the elapsed time is large and progress is 1.
		return Math.max(0, Math.min(1, (SystemClock.elapsedRealtime() - INSTANCE.mLastChannelChange)/(float)ChannelManager.COLOR_FADE_MILLIS));
	}
	
	/**
	 * Hue jumps from the old value to the new one at the midpoint, where desaturation reaches
	 * -100, while lightness moves linearly over the whole fade.
	 */
	private void  updateColorFilter() {
		float progress = getProgress();
		
		float hue    = progress<0.5?mCurrentHue:mNextHue;
		float lightness = mCurrentLightness + (mNextLightness - mCurrentLightness) * progress;
		// Example from saturation 0 to -48: at progress 0.25 desaturation is 0 - 0.5*100 = -50, at
		// 0.5 it is -100, at 0.75 it is -100 + 0.5*52 = -74, and at 1 it reaches -48.
		float desaturation;

		// Fade out to grey during the first half, then in to the next channel's saturation
		if ( progress < 0.5f )
			desaturation = mCurrentSaturation - progress*2.0f*(mCurrentSaturation + 100.0f);
		else
			desaturation = -100.0f + (progress - 0.5f)*2.0f*(mNextSaturation + 100.0f);
		
		// The same matrix is reused on every call, so it is reset before the three adjustments are
		// applied in this order.
		mColorMatrix.reset();
		
		ColorFilterGenerator.adjustSaturation(mColorMatrix, desaturation);
		ColorFilterGenerator.adjustBrightness(mColorMatrix, lightness);
		ColorFilterGenerator.adjustHue(mColorMatrix, hue);
		
		mColorFilter = new ColorMatrixColorFilter(mColorMatrix);
		// Uses the raw elapsed time, so the fade counts as finished only after the full duration.
		mColorSettled = SystemClock.elapsedRealtime() - INSTANCE.mLastChannelChange >= COLOR_FADE_MILLIS;
	}
	
	/**
	 * While a fade runs, each call builds a new filter for the current moment, so callers see
	 * animated colours only by calling this repeatedly. Once the fade has settled, the cached
	 * filter is returned.
	 */
	public static ColorFilter getCurrentColorFilter() {
		
		if ( !ChannelManager.colorHasSettled() )
			INSTANCE.updateColorFilter();
		
		return INSTANCE.mColorFilter;
	}
	
	public static boolean colorHasSettled() {
		return INSTANCE.mColorSettled;
	}
	
	public static void addChannelChangeListener(ChannelChangeListener listener)
	{
		INSTANCE.mChannelChangeListeners.add(listener);
	}

	public static void removeChannelChangeListener(ChannelChangeListener listener)
	{
		INSTANCE.mChannelChangeListeners.remove(listener);
	}
	
	/**
	 * @return channel Id e.g. KANAL5/KANAL9
	 */
	public static String getApiParam() {
		
		// The same id that setCurrentChannel stores in preferences.
		return INSTANCE.mCurrentChannel.id;
	}
	
	
	/**
	 * Replaces the config and rebuilds each channel's active flag and simulcast video id. It then
	 * chooses the current channel and applies its colours at once, with no fade, preference write
	 * or listener call. A null config leaves every channel inactive, so the default channel is
	 * chosen.
	 */
	public static void updateChannelConfig(MobileConfig channelConfig) {
		
		INSTANCE.mChannelConfig = channelConfig;
		INSTANCE.mChannelConfigUpdated = true;
		
		ChannelManager.reset();
		
		// Sanity Check
		if ( channelConfig != null ) {
			// Ids with no matching channel are ignored.
			List<String> channels = channelConfig.getChannels();
			for ( String channelId : channels ) {
				Channel channel = Channel.getChannelForId(channelId);
				if ( channel != null ) {
					channel.active = true;
				}
			}
			
			Map<String, Integer> simulcastVideos = channelConfig.getSimulcastVideos();
			// Without this map, video ids stay 0 from the reset above.
			if (simulcastVideos != null) {
				for(Channel channel : Channel.values()) {
					// Channels absent from the map get 0; Integer values widen to long.
					channel.videoId = simulcastVideos.containsKey(channel.id) ? simulcastVideos.get(channel.id) : 0;
				}
			}
		}
		
		// The stored or last chosen channel is used only if the new config marks it active.
		if ( INSTANCE.mPreviousChannel != null && INSTANCE.mPreviousChannel.active)
		{
			INSTANCE.mCurrentChannel = INSTANCE.mPreviousChannel;
		}
		else
		{
			// mDefaultChannel is set by init, so init must run before this.
			INSTANCE.mCurrentChannel = INSTANCE.mDefaultChannel;
		}
		
		resetCurrentChannelValues();
	}
	
	public static boolean isChannelConfigUpdated() {
		return INSTANCE.mChannelConfigUpdated;
	}

	/**
	 * Starts on the default channel even when another is stored; the stored channel becomes
	 * current only in updateChannelConfig, once the config marks it active.
	 */
	public static void init(Context context)
    {
		String channel = PreferenceManager.getDefaultSharedPreferences(context).getString("channel", null);
		

		// An unknown stored id yields null, which updateChannelConfig treats as no stored channel.
		INSTANCE.mPreviousChannel = channel!=null?Channel.getChannelForId(channel):null;
		// The default comes from a string resource and falls back to KANAL5 if that names no
		// channel.
		INSTANCE.mDefaultChannel = Channel.getChannelForId(context.getString(R.string.default_channel), Channel.KANAL5);
		INSTANCE.mCurrentChannel = INSTANCE.mDefaultChannel;
		resetCurrentChannelValues();
    }

	/**
	 * Applies the current channel's colours directly and marks them settled, ending any visible
	 * fade; mLastChannelChange is left unchanged.
	 */
	private static void resetCurrentChannelValues()
    {
	    INSTANCE.mColorMatrix.reset();
	    INSTANCE.mCurrentHue = INSTANCE.mCurrentChannel.hue;
		INSTANCE.mCurrentSaturation = INSTANCE.mCurrentChannel.saturation;
		INSTANCE.mCurrentLightness = INSTANCE.mCurrentChannel.lightness;
		// The next fade starts from the colours shown.
		INSTANCE.mNextHue = INSTANCE.mCurrentHue;
		INSTANCE.mNextSaturation = INSTANCE.mCurrentSaturation;
		INSTANCE.mNextLightness = INSTANCE.mCurrentLightness;
		INSTANCE.mColorSettled = true;	
		
		ColorFilterGenerator.adjustSaturation(INSTANCE.mColorMatrix, INSTANCE.mCurrentSaturation);
		ColorFilterGenerator.adjustBrightness(INSTANCE.mColorMatrix, INSTANCE.mCurrentLightness);
		ColorFilterGenerator.adjustHue(INSTANCE.mColorMatrix, INSTANCE.mCurrentHue);
		
		INSTANCE.mColorFilter = new ColorMatrixColorFilter(INSTANCE.mColorMatrix);
		
		Communicator.updateChannelParam();
    }
	
	/**
	 * Static resources for the apps
	 */
	public static class Resources
	{
		static int getResource(int[] values)
		{
			// Indexes by ordinal, so every array below must have one entry per Channel in
			// declaration order.
			return values[INSTANCE.mCurrentChannel.ordinal()];
		}
		
		private static int[] flowTipsTitles = new int[]{R.string.flow_pager_title_tips_kanal5, R.string.flow_pager_title_tips_kanal9, R.string.flow_pager_title_tips_kanal11};
		private static int[] feedbackMailSubject = new int[]{R.string.feedback_mail_subject_kanal5, R.string.feedback_mail_subject_kanal9, R.string.feedback_mail_subject_kanal11};
		private static int[] customerServiceMailAddress = new int[]{R.string.customer_service_mail_address_kanal5, R.string.customer_service_mail_address_kanal9, R.string.customer_service_mail_address_kanal11};
		
		private static int[] betaDialogTitle = new int[]{R.string.dialog_beta_title_kanal5, R.string.dialog_beta_title_kanal9, R.string.dialog_beta_title_kanal11};
		private static int[] betaDialogDescription = new int[]{R.string.dialog_beta_desc_kanal5, R.string.dialog_beta_desc_kanal9, R.string.dialog_beta_desc_kanal11};
		private static int[] loginButtonTitle = new int[]{ R.string.dialog_login_kanal5, R.string.dialog_login_kanal9, R.string.dialog_login_kanal11};
		private static int[] premiumInfoTitle = new int[]{ R.string.get_premium_info_title_kanal5, R.string.get_premium_info_title_kanal9, R.string.get_premium_info_title_kanal11};
		
		private static int[] unsupportedPollTitle = new int[]{ R.string.unsupported_poll_title_kanal5, R.string.unsupported_poll_title_kanal9, R.string.unsupported_poll_title_kanal11};
		private static int[] unsupportedPollThanks = new int[]{ R.string.unsupported_poll_thanks_kanal5, R.string.unsupported_poll_thanks_kanal9, R.string.unsupported_poll_thanks_kanal11};
		private static int[] aboutUrl = new int[]{R.string.about_url_kanal5, R.string.about_url_kanal9, R.string.about_url_kanal11};
		private static int[] getPremiumUrl = new int[]{R.string.url_get_premium_kanal5, R.string.url_get_premium_kanal9, R.string.url_get_premium_kanal11};
		
		private static int[] appName = new int[]{R.string.app_name_kanal5, R.string.app_name_kanal9, R.string.app_name_kanal11};
		
		private static int[] rateAppDescription = new int[]{R.string.dialog_rate_app_description_kanal5, R.string.dialog_rate_app_description_kanal9, R.string.dialog_rate_app_description_kanal11};
		
		/**
		 * KANAL5 and KANAL11 share the same text; KANAL9 uses the upper variant.
		 */
		private static int[] lineupUpcoming = new int[]{R.string.lineup_upcoming_text, R.string.lineup_upcoming_text_upper, R.string.lineup_upcoming_text};
		
		private static int[] fonts = new int[]{R.array.font_k5, R.array.font_k9, R.array.font_k11};
        private static int[] loginButtonLogo = new int[]{R.drawable.ic_login_kanal5, R.drawable.ic_login_kanal9, R.drawable.ic_login_kanal11};
        
        private static int[] lineupPortraitBackground = new int[]{R.drawable.lineup_room_portrait_kanal5, R.drawable.lineup_room_portrait_kanal9, R.drawable.lineup_room_portrait_kanal11};
        private static int[] videoLogo = new int[]{R.drawable.video_logo_white_kanal5, R.drawable.video_logo_white_kanal9, R.drawable.video_logo_white_kanal11};
        private static int[] navMenuLogo = new int[]{R.drawable.ic_nav_kanal5, R.drawable.ic_nav_kanal9,R.drawable.ic_nav_kanal11};
        private static int[] wideChannelLogo = new int[]{R.drawable.ic_wide_kanal5, R.drawable.ic_wide_kanal9, R.drawable.ic_wide_kanal11};
        
		public static class Strings
		{
			public static int getFlowTipsTitle()
            {
	            return getResource(flowTipsTitles);
            }
			
			public static int getBetaDialogTitle()
            {
	            return getResource(betaDialogTitle);
            }
			
			public static int getBetaDialogDescription()
            {
	            return getResource(betaDialogDescription);
            }
			
			public static int getLoginButtonTitle()
            {
	            return getResource(loginButtonTitle);
            }
			
			public static int getPremiumInfoTitle()
            {
	            return getResource(premiumInfoTitle);
            }
			
			public static int getUnsupportedPollTitle()
            {
	            return getResource(unsupportedPollTitle);
            }
			
			public static int getUnsupportedPollThanks()
            {
	            return getResource(unsupportedPollThanks);
            }
			
			public static int getFeedbackMailSubject()
            {
	            return getResource(feedbackMailSubject);
            }
			
			public static int getCustomerServiceMailAddress()
            {
	            return getResource(customerServiceMailAddress);
            }
			
			public static int getAboutUrl()
            {
	            return getResource(aboutUrl);
            }
			
			public static int getGetPremiumUrl()
            {
	            return getResource(getPremiumUrl);
            }

			public static int getAppName()
            {
	            return getResource(appName);
            }
			
			public static int getRateAppDescription()
            {
				return getResource(rateAppDescription);
            }

			public static int getLineupUpcoming()
            {
	            return getResource(lineupUpcoming);
            }
		}
		
		public static class Arrays
		{
			public static int getFonts()
            {
				return getResource(fonts);
            }
		}
		
		public static class Drawables
		{
			public static int getLoginButtonLogo()
			{
				return getResource(loginButtonLogo);
			}
            
            public static int getLineupPortraitBackground()
            {
                return getResource(lineupPortraitBackground);
			}

			/**
			 * Returns the whole array, indexed by Channel ordinal, rather than just the current
			 * channel's entry.
			 */
			public static int[] getLineupPortraitBackgrounds() {
				return lineupPortraitBackground;
			}

            public static int getVideoLogo()
            {
                return getResource(videoLogo);
            }
            
            public static int getNavMenuLogo()
            {
            	return getResource(navMenuLogo);
            }
            
            public static int getWideChannelLogo()
            {
            	return getResource(wideChannelLogo);
            }
		}
	}
}
