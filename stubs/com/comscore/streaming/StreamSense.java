package com.comscore.streaming;

import android.util.Log;

import java.util.HashMap;

/** Stand-in for comScore's StreamSense: it keeps the pixel URL and labels, logs each event with them and sends nothing. */
public class StreamSense {
	private static final String TAG = "StreamSense";

	private final HashMap<String, String> labels = new HashMap<String, String>();
	private HashMap<String, String> clip = new HashMap<String, String>();
	private String pixelURL;

	public void setPixelURL(String url) {
		pixelURL = url;
	}

	public void setLabels(HashMap<String, String> labels) {
		this.labels.putAll(labels);
	}

	public void setLabel(String name, String value) {
		labels.put(name, value);
	}

	public void setClip(HashMap<String, String> clip) {
		this.clip = clip;
	}

	public boolean notify(StreamSenseEventType type, long position) {
		return notify(type, new HashMap<String, String>(), position);
	}

	public boolean notify(StreamSenseEventType type, HashMap<String, String> eventLabels, long position) {
		Log.d(TAG, type + " at " + position + " " + pixelURL + " " + labels + " " + clip + " " + eventLabels);
		// Always true; comScore's notify gives false when its state machine rejects the event, as
		// with a repeated PLAY.
		return true;
	}
}
