package se.evtetra.manager;

import android.os.SystemClock;

import java.util.Calendar;
import java.util.Date;

public enum ServerTimeManager {
	INSTANCE;

	private long mLastServerTimeUptimeMillis = 0;
	private long mLastServerTimeDiffMillis = Long.MAX_VALUE;
	private Long mLastServerTimeMillis;

	public void onServerTimeRead(long requestStartMillis, long requestEndMillis, Date serverDate) {
		// Get the diff between the start and end millis (this is only used to
		// pick the most accurate server date).
		long diffMillis = requestEndMillis - requestStartMillis;

		// Readings without a server date are ignored.
		if (serverDate != null) {
			// Only accept the first reading or one that is more accurate than the last.
			if (mLastServerTimeMillis == null || diffMillis < mLastServerTimeDiffMillis) {
				// Store the smallest diff.
				mLastServerTimeDiffMillis = diffMillis;

				// Save the uptime millis locally, so that the local uptime can be used.
				mLastServerTimeUptimeMillis = SystemClock.uptimeMillis();

				// Calculate a server time beyond the request half-way mark.
				mLastServerTimeMillis = serverDate.getTime()
					+ mLastServerTimeUptimeMillis
					- ((requestStartMillis + requestEndMillis) / 2);
			}
		}
	}

	public void resetServerTime() {
		mLastServerTimeMillis = null;
		mLastServerTimeDiffMillis = Long.MAX_VALUE;
	}

	public Long getServerTimeMillis() {
		Long serverTimeMillis = mLastServerTimeMillis;

		if (serverTimeMillis != null) {
			return serverTimeMillis + SystemClock.uptimeMillis() - mLastServerTimeUptimeMillis;
		} else {
			return null;
		}
	}

	public Date getServerTimeDate() {
		Long millis = getServerTimeMillis();
		return millis == null ? null : new Date(millis);
	}

	public Calendar getServerTimeCalendar() {
		Long millis = getServerTimeMillis();

		Calendar cal = null;

		if (millis != null) {
			cal = Calendar.getInstance();
			cal.setTimeInMillis(millis);
		}

		return cal;
	}

}
