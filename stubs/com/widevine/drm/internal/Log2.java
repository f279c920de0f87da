package com.widevine.drm.internal;

import android.util.Log;

/** Stand-in for the Widevine DRM library's internal logger Log2. */
public final class Log2 {
	public static void warn(String message) {
		Log.w("Log2", message);
	}
}
