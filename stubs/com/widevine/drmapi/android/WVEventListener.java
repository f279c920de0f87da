package com.widevine.drmapi.android;

import java.util.HashMap;

/** Stand-in for the Widevine DRM library's WVEventListener: the engine's callback for license and playback events. */
public interface WVEventListener {
	WVStatus onEvent(WVEvent event, HashMap<String, Object> attributes);
}
