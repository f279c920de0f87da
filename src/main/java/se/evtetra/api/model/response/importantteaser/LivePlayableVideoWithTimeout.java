/*
 * Tracks a live video change window: a deadline computed when the expected timeout is set, and a
 * video id that ends the wait once it is nonzero.
 */
package se.evtetra.api.model.response.importantteaser;

import android.os.SystemClock;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonSetter;

public class LivePlayableVideoWithTimeout implements Serializable {
	private static final boolean TEST = false;
	
	private static final long serialVersionUID = 115943458010426878L;
	
	private int mExpectedChangeTimeoutMillis;
	private long mTimeoutAt;
	private long mVideoId;

	/**
	 * Set expectedChangeTimeoutMillis
	 * 
	 * @param expectedChangeTimeoutMillis
	 *            expectedChangeTimeoutMillis.
	 */
	@JsonSetter("expectedChangeTimeoutMillis")
	public void setExpectedChangeTimeoutMillis(int expectedChangeTimeoutMillis) {
		mExpectedChangeTimeoutMillis = expectedChangeTimeoutMillis;
		// The deadline is on the elapsedRealtime clock at parse time, e.g. 30000 set at 100000
		// gives 130000, so wall-clock changes do not move it.
		mTimeoutAt = SystemClock.elapsedRealtime() + mExpectedChangeTimeoutMillis;
	}

	/**
	 * Get Expected change timeout Millis
	 * 
	 * @return mExpectedChangeTimeoutMillis mExpectedChangeTimeoutMillis.
	 */
	@JsonProperty("expectedChangeTimeoutMillis")
	public int getExpectedChangeTimeoutMillis() {
		return mExpectedChangeTimeoutMillis;
	}

	/**
	 * Set VideoId
	 * 
	 * @param videoId
	 *            videoId.
	 */
	@JsonSetter("videoId")
	public void setVideoId(long videoId) {
		mVideoId = videoId;
	}

	/**
	 * Get VideoId
	 * 
	 * @return mVideoId mVideoId.
	 */
	@JsonProperty("videoId")
	public long getVideoId() {
		return mVideoId;
	}
	
	public long getTimeOutAt() {
		return mTimeoutAt;
	}
	
	public boolean hasTimedOut() {
		// A nonzero video id counts as timed out whatever the deadline.
		if (mVideoId != 0) {
			return true;
		}
		
		// If the timeout was never set the deadline is 0, so this returns true at once.
		if (mTimeoutAt <= SystemClock.elapsedRealtime()) {
			return true;
		}
		else {
			return false;
		}
	}
	
	
}
