package se.evtetra.api.model.response.importantteaser;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonSetter;

import se.evtetra.api.model.Video;

/**
 * Important teaser
 */
public class ImportantTeaser implements Serializable {

	/**
	 * Changing this makes previously serialized teasers unreadable.
	 */
	private static final long serialVersionUID = 5887469858008983852L;
	/**
	 * Java serialization of a teaser also writes these nested objects. It fails if the Video
	 * instance is not serializable.
	 */
	private LivePlayableVideoWithTimeout mLivePlayableVideoWithTimeout;
	private String mTitle;
	private String mText;
	private String mPosterUrl;
	private String mLinkUrl;
	private Video mVideo;
	/**
	 * This is an int in milliseconds, unlike the long in RefreshTimeoutResponse. The largest value
	 * is 2147483647 ms, about 24.8 days. This class does not implement that interface.
	 */
	private int mRefreshTimeoutMillis;

	/**
	 * Set livePlayableVideoWithTimeout
	 * 
	 * @param livePlayableVideoWithTimeout
	 *            livePlayableVideoWithTimeout
	 */
	@JsonSetter("livePlayableVideoWithTimeout")
	public void setLivePlayableVideoWithTimeout(LivePlayableVideoWithTimeout livePlayableVideoWithTimeout) {
		// This stores the nested object as parsed. Its deadline was already fixed when its own
		// expectedChangeTimeoutMillis setter ran.
		mLivePlayableVideoWithTimeout = livePlayableVideoWithTimeout;
	}

	/**
	 * Get livePlayableVideoWithTimeout
	 * 
	 * @return livePlayableVideoWithTimeout livePlayableVideoWithTimeout.
	 */
	@JsonProperty("livePlayableVideoWithTimeout")
	public LivePlayableVideoWithTimeout getLivePlayableVideoWithTimeout() {
		return mLivePlayableVideoWithTimeout;
	}

	/**
	 * Set Title
	 * 
	 * @param title
	 *            title.
	 */
	@JsonSetter("title")
	public void setTitle(String title) {
		mTitle = title;
	}

	/**
	 * Get Title
	 * 
	 * @return title title.
	 */
	@JsonProperty("title")
	public String getTitle() {
		return mTitle;
	}

	/**
	 * Set Text
	 * 
	 * @param text
	 *            text.
	 */
	@JsonSetter("text")
	public void setText(String text) {
		mText = text;
	}

	/**
	 * Get Text
	 * 
	 * @return text text.
	 */
	@JsonProperty("text")
	public String getText() {
		return mText;
	}

	/**
	 * Set PosterUrl
	 * 
	 * @param posterUrl
	 *            posterUrl.
	 */
	@JsonSetter("posterUrl")
	public void setPosterUrl(String posterUrl) {
		mPosterUrl = posterUrl;
	}

	/**
	 * Get PosterUrl
	 * 
	 * @return posterUrl posterUrl.
	 */
	@JsonProperty("posterUrl")
	public String getPosterUrl() {
		return mPosterUrl;
	}

	/**
	 * Set LinkUrl
	 * 
	 * @param linkUrl
	 *            linkUrl.
	 */
	@JsonSetter("linkUrl")
	public void setLinkUrl(String linkUrl) {
		mLinkUrl = linkUrl;
	}

	/**
	 * Get LinkUrl
	 * 
	 * @return linkUrl linkUrl.
	 */
	@JsonProperty("linkUrl")
	public String getLinkUrl() {
		return mLinkUrl;
	}

	/**
	 * Set video
	 * 
	 * @param video
	 *            video.
	 */
	@JsonSetter("video")
	public void setVideo(Video video) {
		mVideo = video;
	}

	/**
	 * Get Video
	 * 
	 * @return video video.
	 */
	@JsonProperty("video")
	public Video getVideo() {
		return mVideo;
	}

	/**
	 * Set Refresh timeout
	 * 
	 * @param refreshTimeoutMillis
	 *            refreshTimeoutMillis.
	 */
	@JsonSetter("refreshTimeoutMillis")
	public void setRefreshTimeoutMillis(int refreshTimeoutMillis) {
		// This holds a duration, not an absolute time. An absent key leaves 0.
		mRefreshTimeoutMillis = refreshTimeoutMillis;
	}

	/**
	 * Get Refresh timeout
	 * 
	 * @return refreshTimeoutMillis refreshTimeoutMillis.
	 */
	@JsonProperty("refreshTimeoutMillis")
	public int getRefreshTimeoutMillis() {
		return mRefreshTimeoutMillis;
	}
}
