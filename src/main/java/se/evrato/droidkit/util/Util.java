/*
 * Static helpers for pixel conversion, the debuggable flag and SHA-1 hex strings.
 */
package se.evrato.droidkit.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.TypedValue;

import java.math.BigInteger;
import java.security.MessageDigest;

public final class Util {

	private Util() {
		// NOP
	}

	public static int dipsToPixels(final Context context, final float dips) {
		// The cast truncates: 3 dips at density 1.5 give 4.5, returned as 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, context.getResources().getDisplayMetrics());
	}

	/**
	 * True when the app was built debuggable.
	 */
	public static boolean isDebuggable(final Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * SHA-1 of the UTF-8 bytes, as 40 lower-case hex digits.
	 */
	public static String getSHA1Hash(final String text) {
		try {
			final byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			// Signum 1 keeps the number positive, and %040x restores the leading zeros that
			// BigInteger drops, so a digest starting with a zero byte still gives 40 digits.
			return String.format("%040x", new BigInteger(1, digest));
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}
}
