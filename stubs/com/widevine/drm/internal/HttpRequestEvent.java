package com.widevine.drm.internal;

import android.util.Log;

/** Stand-in for the Widevine DRM library's HttpRequestEvent, an HTTP request the native engine asks for: logged only. */
public class HttpRequestEvent {
	public HttpRequestEvent(int assetHandle, String path, String id) {
		Log.d("HttpRequestEvent", assetHandle + " " + path + " " + id);
	}
}
