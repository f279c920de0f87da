package com.widevine.drm.internal;

import android.util.Log;

import com.widevine.drmapi.android.WVEvent;
import com.widevine.drmapi.android.WVStatus;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Widevine DRM library's DataSource, the base of its loopback media servers: it keeps the requested
 * resource and range and logs events and failures.
 */
public abstract class DataSource {
	private static final String TAG = "DataSource";
	private static final Pattern RANGE = Pattern.compile("Range: *bytes=(\\d*)-(\\d*)", Pattern.CASE_INSENSITIVE);

	protected String resourceName;
	protected String assetPath;
	protected boolean encrypted;
	protected long[] range;

	protected DataSource(SessionContext context, String resourceName) {
		this.resourceName = resourceName;
	}

	/** The stand-in knows no content length: 0 makes the caller fall back to its own. */
	protected long getContentLength() {
		return 0;
	}

	/** Reads the request's Range header into range (inclusive bounds); true when it asks for a part. */
	protected static boolean parseRange(String request, long[] range) {
		Matcher m = RANGE.matcher(request);
		if (!m.find()) {
			return false;
		}
		if (m.group(1).length() > 0) {
			range[0] = Long.parseLong(m.group(1));
		}
		if (m.group(2).length() > 0) {
			range[1] = Long.parseLong(m.group(2));
		}
		return true;
	}

	protected void setRange(long[] range) {
		this.range = range;
	}

	protected void dispatchEvent(WVEvent event, WVStatus status, String message, HashMap<String, Object> attributes) {
		Log.d(TAG, event + " " + status + " " + message + " " + attributes);
	}

	public void onFailure(WVStatus status, String message) {
		Log.w(TAG, resourceName + ": " + status + " " + message);
	}
}
