package com.widevine.drm.internal;

/** Stand-in for the Widevine DRM library's TaskRegistry of license tasks: the stand-in runs no tasks, so none is found. */
public final class TaskRegistry {
	private static final TaskRegistry INSTANCE = new TaskRegistry();

	public static TaskRegistry getInstance() {
		return INSTANCE;
	}

	public LicenseTask findTask(int actionId, int handle) {
		return null;
	}
}
