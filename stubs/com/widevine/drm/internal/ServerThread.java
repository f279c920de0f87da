package com.widevine.drm.internal;

/** Stand-in for the Widevine DRM library's ServerThread, its loopback HTTP server: the stand-in serves nothing. */
public class ServerThread extends Thread {
	public ServerThread(ChunkedRandomAccessFile source, DataSource owner) {
		super("ServerThread " + owner.resourceName);
	}
}
