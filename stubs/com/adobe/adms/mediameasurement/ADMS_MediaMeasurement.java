package com.adobe.adms.mediameasurement;

import android.util.Log;

import java.util.Hashtable;

/** Stand-in for Adobe Media Measurement's ADMS_MediaMeasurement: it logs each media event and sends nothing. */
public class ADMS_MediaMeasurement {
	private static final String TAG = "ADMS_MediaMeasurement";
	private static final ADMS_MediaMeasurement INSTANCE = new ADMS_MediaMeasurement();

	/**
	 * Never read here; Adobe's module maps media context data onto report variables through it.
	 */
	public Hashtable<String, Object> contextDataMapping;

	public static ADMS_MediaMeasurement sharedInstance() {
		return INSTANCE;
	}

	public void open(String name, double length, String playerName) {
		Log.d(TAG, "open " + name + " " + length + " " + playerName);
	}

	public void play(String name, double offset) {
		Log.d(TAG, "play " + name + " " + offset);
	}

	public void stop(String name, double offset) {
		Log.d(TAG, "stop " + name + " " + offset);
	}

	public void track(String name) {
		Log.d(TAG, "track " + name);
	}

	public void close(String name) {
		Log.d(TAG, "close " + name);
	}
}
