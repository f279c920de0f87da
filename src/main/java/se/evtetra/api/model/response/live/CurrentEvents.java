/*
 * List of live events read from JSON, with the refresh interval required by
 * RefreshTimeoutResponse.
 */
package se.evtetra.api.model.response.live;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

import se.evtetra.api.model.LiveEvent;
import se.evtetra.api.model.response.common.RefreshTimeoutResponse;

/**
 * Live events response
 */
public class CurrentEvents implements RefreshTimeoutResponse {

	/**
	 * Kept as a long to match the interface; 0 when the JSON omits it.
	 */
	@JsonProperty
	private long refreshTimeoutMillis;

	@JsonProperty
	private List<LiveEvent> liveEvents;

	protected CurrentEvents() {}

	//////////////////////// getters

	public List<LiveEvent> getLiveEvents() {
		// Null when the key is absent.
		return liveEvents;
	}

	/* (non-Javadoc)
	 * @see se.evtetra.api.model.response.common.RefreshTimeoutResponse#getRefreshTimeoutMillis()
	 */
	@Override
	public long getRefreshTimeoutMillis() {
		return refreshTimeoutMillis;
	}

}
