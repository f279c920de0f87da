package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Google Analytics v3's EasyTracker: it keeps the fields set on it, logs each hit with them and sends nothing. */
public class EasyTracker {
	private static final String TAG = "EasyTracker";
	private static final EasyTracker INSTANCE = new EasyTracker();

	private final Map<String, String> fields = new HashMap<String, String>();

	public static EasyTracker getInstance(Context context) {
		return INSTANCE;
	}

	/**
	 * GA's activityStart may also send a screen view hit; this one only logs.
	 */
	public void activityStart(Activity activity) {
		Log.d(TAG, "start " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.d(TAG, "stop " + activity.getClass().getSimpleName());
	}

	public void set(String field, String value) {
		fields.put(field, value);
	}

	public void send(Map<String, String> hit) {
		Log.d(TAG, "send " + hit + " " + fields);
	}
}
