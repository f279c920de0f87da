package com.widevine.drm.internal;

/** Stand-in for the Widevine DRM library's ReportEventType, the native report-event kinds: the stand-in knows none. */
public enum ReportEventType {
	;

	public static ReportEventType fromValue(int value) {
		return null;
	}
}
