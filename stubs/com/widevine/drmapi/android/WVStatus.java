package com.widevine.drmapi.android;

/** Stand-in for the Widevine DRM library's WVStatus: the engine's status codes. */
public enum WVStatus {
	OK, NotInitialized, AlreadyInitialized, CantConnectToMediaServer, BadMedia, CantConnectToDrmServer, NotLicensed,
	LicenseDenied, LostConnection, LicenseExpired, AssetExpired, NotLicensedByRegion, LicenseRequestLimitReached, BadURL,
	FileNotPresent, NotRegistered, AlreadyRegistered, NotPlaying, AlreadyPlaying, FileSystemError, AssetDBWasCorrupted,
	ClockTamperDetected, MandatorySettingAbsent, SystemCallError, OutOfMemoryError, TamperDetected,
	PendingServerNotification, HardwareIDAbsent, OutOfRange, HeartbeatError;

	/** The status for a native code, here taken as the constant's position. */
	public static WVStatus a(int code) {
		return values()[code];
	}
}
