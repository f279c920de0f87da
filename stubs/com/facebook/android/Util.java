package com.facebook.android;

import android.content.Context;

/** Stand-in for the Facebook SDK's Util: the stand-in sets no cookies, so clearCookies has none to clear. */
public final class Util {
	/**
	 * The SDK's version removes every WebView cookie the app holds; this one leaves them all.
	 */
	public static void clearCookies(Context context) {
	}
}
