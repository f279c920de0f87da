/*
 * Start-screen content decoded by Jackson: a list of new-episode videos and a list of video
 * articles, both filled into private fields and exposed unchanged.
 */
package se.evtetra.api.model.response;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

import se.evtetra.api.model.Video;
import se.evtetra.api.model.VideoArticle;

public class MobileStartContent {
	@JsonProperty
	private List<Video> newEpisodeVideos;
	@JsonProperty
	private List<VideoArticle> videoArticles;
	
	protected MobileStartContent() {}

	public List<Video> getNewEpisodeVideos() {
		return newEpisodeVideos;
	}

	public List<VideoArticle> getVideoArticles() {
		return videoArticles;
	}
	
}
