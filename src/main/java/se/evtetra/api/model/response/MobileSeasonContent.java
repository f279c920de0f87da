/*
 * Season response decoded by Jackson into a list of episode Video objects, read through
 * getEpisodes.
 */
package se.evtetra.api.model.response;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

import se.evtetra.api.model.Video;

public class MobileSeasonContent {
	@JsonProperty
	private List<Video> episodes;
	
	protected MobileSeasonContent() {}

	public List<Video> getEpisodes() {
		return episodes;
	}
	
}
