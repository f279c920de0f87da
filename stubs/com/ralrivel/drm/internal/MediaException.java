package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVStatus;

/** Stand-in for the Widevine DRM library's MediaException: a media error with its status. */
public class MediaException extends Exception {
	public MediaException(WVStatus status, String message) {
		super(status + ": " + message);
	}
}
