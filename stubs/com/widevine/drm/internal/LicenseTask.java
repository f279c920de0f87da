package com.widevine.drm.internal;

import com.widevine.drmapi.android.WVEvent;
import com.widevine.drmapi.android.WVStatus;

import java.util.HashMap;

/** Stand-in for the Widevine DRM library's LicenseTask, a running license task that native events are handed to. */
public abstract class LicenseTask {
	public abstract void onKeyReceived();

	public abstract void setEncrypted(boolean encrypted);

	public abstract WVEvent resolveEvent(ReportEventType type, WVStatus status);

	public abstract void dispatch(WVEvent event, WVStatus status, String message, HashMap<String, Object> attributes);
}
