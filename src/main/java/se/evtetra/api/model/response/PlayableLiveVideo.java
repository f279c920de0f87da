/*
 * A decoded live Video plus a refresh timeout, measured from when the object is created.
 */
package se.evtetra.api.model.response;

import android.os.SystemClock;

import org.codehaus.jackson.annotate.JsonProperty;

import se.evtetra.api.model.Video;
import se.evtetra.api.model.response.common.RefreshTimeoutResponse;

public class PlayableLiveVideo implements RefreshTimeoutResponse{
	@JsonProperty
	private long refreshTimeoutMillis;
	@JsonProperty
	private Video video;
	/**
	 * Uses the boot-relative clock, so wall-clock changes do not affect expiry.
	 */
	private final long timestamp = SystemClock.elapsedRealtime();
	
	protected PlayableLiveVideo(){}

	@Override
	public long getRefreshTimeoutMillis() {
		return refreshTimeoutMillis;
	}

	public Video getVideo() {
		return video;
	}

	/**
	 * Expired once more than the timeout has passed since construction: made at 10000 with timeout
	 * 5000, it is expired at 15001 but not at 15000.
	 */
	public boolean isExpired() {
		return SystemClock.elapsedRealtime() - refreshTimeoutMillis > timestamp;
	}
}
