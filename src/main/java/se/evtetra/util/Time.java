/*
 * Shares a time-of-day formatter with milliseconds, fixed to GMT.
 */
package se.evtetra.util;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public final class Time {
	private Time() {}

	public static final SimpleDateFormat SIMPLE_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS") {
		private static final long serialVersionUID = 8067364521865033675L;

		{
			// Fixing the zone keeps output independent of the device's zone.
			setTimeZone(TimeZone.getTimeZone("GMT"));
		}
	};
}
