/*
 * Reports video ad playback to Adobe measurement, pairing event calls on ADMS_Measurement with
 * open, play, stop and close calls on the shared media measurement object. configureAppMeasurement
 * must run before the others, since measurement stays null until then. loadAd records the ad
 * duration and custom ad id that startAd, playAd, stopAd and endAd reuse as the media name.
 * StreamSensePuppet calls loadAd then startAd when an ad starts at playhead zero, playAd when it
 * resumes, stopAd on pause and endAd when it ends, and lastEvent keeps stopAd from reporting a
 * stop with no load or play before it.
 */
package se.evtetra.stat;

import android.app.Activity;
import android.util.Log;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.adobe.adms.mediameasurement.ADMS_MediaMeasurement;

import java.util.Hashtable;

import se.evtetra.api.model.response.ads.videoplaza.Ad;
import se.evtetra.manager.ChannelManager;

public class TrackingHelper {

	private static final String TRACKING_RSID = "mmssbsprod";
	private static final String TRACKING_SERVER = "mms.d2.sc.omtrdc.net";
	private static final String PLAYER_NAME = "videoplaza player";
	private static final String PLATFORM = "app";
	
	private static ADMS_MediaMeasurement mediaMeasure = ADMS_MediaMeasurement.sharedInstance();
	private static ADMS_Measurement measurement;
	private static int adDuration = 0;
	private static String customaid;
	/**
	 * Last event number sent: 21 after loadAd or offsetAd, 1 after playAd, 2 after stopAd, and 0
	 * after endAd or before any ad.
	 */
	private static int lastEvent = 0;

	public static void configureAppMeasurement(Activity activity){
		measurement = ADMS_Measurement.sharedInstance(activity);
		measurement.startActivity(activity);

		measurement.configureMeasurement(TRACKING_RSID, TRACKING_SERVER);
		measurement.setDebugLogging(true);

		// Maps the media context keys to the report variables and events they should be counted
		// under.
		Hashtable<String, Object> contextDataMapping = new Hashtable<String, Object>();
		contextDataMapping.put("a.media.name","eVar2,prop2");
		contextDataMapping.put("a.media.segment","eVar6");
		contextDataMapping.put("a.media.timePlayed","event20");
		contextDataMapping.put("a.media.view","event1");
		contextDataMapping.put("a.media.segmentView","event21");
		contextDataMapping.put("a.media.complete","event12");

		mediaMeasure.contextDataMapping=contextDataMapping;
	}

	/**
	 * @param adDuration			Length of advertisement
	 * @param preRoll				True if the ad is played before the main video
	 * @param ad					VideoPlaza ad
	 */
	public static void loadAd(int adDuration, boolean preRoll, Ad ad){
		Log.v(TrackingHelper.class.getSimpleName(), "load: 0");
		TrackingHelper.adDuration = adDuration;
		// A missing custom ad id becomes an empty string, because Hashtable rejects null values
		// and the id is also used as the media name.
		customaid = ad.getCustomaid() != null ? ad.getCustomaid() : "";
		
		Hashtable<String, Object> contextData = new Hashtable<String, Object>();
		contextData.put("videoplayer",PLAYER_NAME);
		contextData.put("customadid",customaid);
		contextData.put("adduration",TrackingHelper.adDuration);
		contextData.put("adformat","linear video ad");
		contextData.put("adtype",preRoll ? "pre-roll" : "mid-roll");
		// Every loaded ad starts in the first quarter segment; offsetAd moves it to later
		// quarters.
		contextData.put("adsegment","1:M:0-25");
		contextData.put("sitename", "site name value");
		contextData.put("subsite", ChannelManager.getCurrentChannel().getSubsiteId());
		contextData.put("platform", PLATFORM);
		contextData.put("campaignid", ad.getCid());
		contextData.put("goalid", ad.getGid());
		contextData.put("adid",ad.getId());

		lastEvent = 21;
		measurement.trackEvents("event7,event21", contextData);
		measurement.setEvents("");
	}

	public static void startAd() {
		Log.v(TrackingHelper.class.getSimpleName(), "open/play, duration: " + TrackingHelper.adDuration);
		mediaMeasure.open(customaid, adDuration, PLAYER_NAME);
		mediaMeasure.play(customaid, 0);
	}

	public static void playAd(int currentPosition){
		Hashtable<String, Object> contextData = new Hashtable<String, Object>();
		lastEvent = 1;
		measurement.trackEvents("event1",contextData);
		Log.v(TrackingHelper.class.getSimpleName(), "play: " + currentPosition);
		mediaMeasure.play(customaid, currentPosition);
		measurement.setEvents("");
	}

	public static void stopAd(int currentPosition){
		// Skips the stop when no ad is loaded or playing (0) or a stop was already sent (2), so
		// repeated pauses report only one stop.
		if(0 != lastEvent && 2 != lastEvent) {
			Log.v(TrackingHelper.class.getSimpleName(), "stop: " + currentPosition);
			lastEvent = 2;
			measurement.trackEvents("event2");
			mediaMeasure.stop(customaid, currentPosition);
			mediaMeasure.track(customaid);
			measurement.setEvents("");
		}
	}

	public static void endAd(){
		Log.v(TrackingHelper.class.getSimpleName(), "end: " + TrackingHelper.adDuration);
		lastEvent = 0;
		mediaMeasure.close(customaid);
	}
	
	public static void offsetAd(Integer quartile) {
		Log.v(TrackingHelper.class.getSimpleName(), "offset: " + quartile);
		Hashtable<String, Object> contextData = new Hashtable<String, Object>();
		// The quartile is unboxed for each comparison; values other than 25, 50 or 75 still send
		// event21 but without an adsegment.
		if(quartile == 25){
			contextData.put("adsegment","2:M:25-50");
		} else if(quartile == 50){
			contextData.put("adsegment","3:M:50-75");
		} else if(quartile == 75){
			contextData.put("adsegment","4:M:75-100");
		}
		lastEvent = 21;
		measurement.trackEvents("event21",contextData);
		measurement.setEvents("");
	}
}
