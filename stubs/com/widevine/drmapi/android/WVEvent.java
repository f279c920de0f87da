package com.widevine.drmapi.android;

/** Stand-in for the Widevine DRM library's WVEvent: the event kinds the app's listener switches over. */
public enum WVEvent {
	NullEvent, LicenseReceived, LicenseRequestFailed, Playing, PlayFailed, Stopped, QueryStatus, EndOfList,
	Initialized, InitializeFailed, Terminated, LicenseRemoved, Registered, Unregistered, SecureStore
}
