package com.widevine.drm.internal;

/** Stand-in for the Widevine DRM library's SessionContext, the session state handed to a DataSource (no members used). */
public class SessionContext {
}
