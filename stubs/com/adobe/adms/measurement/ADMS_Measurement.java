package com.adobe.adms.measurement;

import android.app.Activity;
import android.util.Log;

import java.util.Hashtable;

/** Stand-in for Adobe AppMeasurement's ADMS_Measurement: it logs the events and context data it is given and sends nothing. */
public class ADMS_Measurement {
	private static final String TAG = "ADMS_Measurement";
	private static final ADMS_Measurement INSTANCE = new ADMS_Measurement();

	private String events = "";

	public static ADMS_Measurement sharedInstance(Activity activity) {
		return INSTANCE;
	}

	public void startActivity(Activity activity) {
		Log.d(TAG, "start " + activity.getClass().getSimpleName());
	}

	public void configureMeasurement(String reportSuiteIds, String trackingServer) {
		Log.d(TAG, "configure " + reportSuiteIds + " " + trackingServer);
	}

	/**
	 * Empty here; in Adobe's library it turns on the library's own debug log output.
	 */
	public void setDebugLogging(boolean debugLogging) {
	}

	public void setEvents(String events) {
		this.events = events;
	}

	public void trackEvents(String events) {
		trackEvents(events, new Hashtable<String, Object>());
	}

	public void trackEvents(String events, Hashtable<String, Object> contextData) {
		Log.d(TAG, "track " + events + " (" + this.events + ") " + contextData);
	}
}
