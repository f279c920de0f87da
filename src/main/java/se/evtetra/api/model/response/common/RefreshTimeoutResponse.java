package se.evtetra.api.model.response.common;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Interface for response with refresh timeout value
 */
public interface RefreshTimeoutResponse {

	/**
	 * Get the refresh timeout time in millis
	 * 
	 * @return
	 */
	@JsonProperty("refreshTimeoutMillis")
	public long getRefreshTimeoutMillis();

}
