/*
 * Thin front for android.util.Log: each level method turns its tag argument into a string through
 * tag and passes the rest unchanged.
 */
package se.evrato.droidkit.util;

import android.util.Log;

/**
 * Writes to android.util.Log. The tag may be a String, a Class (its simple name is used) or any
 * other object (the simple name of its class is used).
 */
public final class Logger {

	private Logger() {
		// NOP
	}

	private static String tag(final Object tag) {
		if (tag instanceof String) {
			return (String) tag;
		}
		// Example: passing this from StartActivity or passing StartActivity.class both give the
		// tag "StartActivity"; a null tag throws NullPointerException here.
		final Class<?> c = tag instanceof Class ? (Class<?>) tag : tag.getClass();
		return c.getSimpleName();
	}

	public static void v(final Object tag, final String msg) {
		Log.v(tag(tag), msg);
	}

	public static void d(final Object tag, final String msg) {
		Log.d(tag(tag), msg);
	}

	public static void i(final Object tag, final String msg) {
		Log.i(tag(tag), msg);
	}

	public static void w(final Object tag, final String msg) {
		Log.w(tag(tag), msg);
	}

	public static void w(final Object tag, final String msg, final Throwable tr) {
		Log.w(tag(tag), msg, tr);
	}

	public static void e(final Object tag, final String msg) {
		Log.e(tag(tag), msg);
	}

	public static void e(final Object tag, final String msg, final Throwable tr) {
		Log.e(tag(tag), msg, tr);
	}
}
