package com.widevine.drmapi.android;

/** Stand-in for the Widevine DRM library's data source type "a": a() reads the next chunk, b() gives the total length. */
public interface a {
	int a();

	long b();
}
