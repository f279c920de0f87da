package com.widevine.drmapi.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

/**
 * Stand-in for the Widevine DRM library's WVPlayback, the device's DRM engine: it logs each call, and play hands the
 * asset URL back unchanged for the media player to open.
 */
public class WVPlayback {
	private static final String TAG = "WVPlayback";

	/**
	 * The listener is never called; Widevine's engine reports Initialized and later events through
	 * it.
	 */
	public WVStatus initialize(Context context, HashMap<String, Object> settings, WVEventListener listener) {
		Log.d(TAG, "initialize " + settings);
		return WVStatus.OK;
	}

	public WVStatus setCredentials(HashMap<String, Object> credentials) {
		Log.d(TAG, "setCredentials " + credentials);
		return WVStatus.OK;
	}

	public String play(String assetUrl) {
		Log.d(TAG, "play " + assetUrl);
		return assetUrl;
	}

	public WVStatus stop() {
		Log.d(TAG, "stop");
		return WVStatus.OK;
	}

	public WVStatus terminate() {
		Log.d(TAG, "terminate");
		return WVStatus.OK;
	}
}
