package com.widevine.drm.internal;

import com.widevine.drmapi.android.WVStatus;

/** Stand-in for the Widevine DRM library's MediaException: a media error with its status. */
public class MediaException extends Exception {
	public MediaException(WVStatus status, String message) {
		super(status + ": " + message);
	}
}
