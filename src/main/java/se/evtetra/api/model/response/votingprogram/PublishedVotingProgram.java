/*
 * Voting program details read from JSON: page URL, episode text, program name, logo, a refresh
 * interval and three mobile overlay texts. Each value is mapped by a setter and a getter under the
 * same JSON key. The class implements Serializable, so every field here takes part in Java
 * serialization. isPublished decides from three of these fields whether the program counts as
 * published.
 */
package se.evtetra.api.model.response.votingprogram;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonSetter;

/**
 * Published voting program
 */
public class PublishedVotingProgram implements Serializable {

	private static final long serialVersionUID = 2680995470429795588L;
	private String mPageUrl;
	private String mEpisodeText;
	private String mProgramName;
	private String mLogoUrl;
	/**
	 * An int here, unlike the long in CurrentEvents; 0 when the key is absent.
	 */
	private int mRefreshTimeoutMillis;
	/**
	 * The overlay message and its yes and no texts are independent of each other; isPublished
	 * ignores them and the logo.
	 */
	private String mMobileOverlayMessage;
	private String mMobileOverlayYesText;
	private String mMobileOverlayNoText;

	@JsonSetter("mobileOverlayYesText")
	public void setMobileOverlayYesText(String mobileOverlayYesText) {
		mMobileOverlayYesText = mobileOverlayYesText;
	}

	@JsonProperty("mobileOverlayYesText")
	public String getMobileOverlayYesText() {
		return mMobileOverlayYesText;
	}

	@JsonSetter("pageUrl")
	public void setPageUrl(String pageUrl) {
		mPageUrl = pageUrl;
	}

	@JsonProperty("pageUrl")
	public String getPageUrl() {
		return mPageUrl;
	}

	@JsonSetter("episodeText")
	public void setEpisodeText(String episodeText) {
		mEpisodeText = episodeText;
	}

	@JsonProperty("episodeText")
	public String getEpisodeText() {
		return mEpisodeText;
	}

	@JsonSetter("programName")
	public void setProgramName(String programName) {
		mProgramName = programName;
	}

	@JsonProperty("programName")
	public String getProgramName() {
		return mProgramName;
	}

	@JsonSetter("logoUrl")
	public void setLogoUrl(String logoUrl) {
		mLogoUrl = logoUrl;
	}

	@JsonProperty("logoUrl")
	public String getLogoUrl() {
		return mLogoUrl;
	}

	@JsonSetter("refreshTimeoutMillis")
	public void setRefreshTimeoutMillis(int refreshTimeoutMillis) {
		mRefreshTimeoutMillis = refreshTimeoutMillis;
	}

	@JsonProperty("refreshTimeoutMillis")
	public int getRefreshTimeoutMillis() {
		return mRefreshTimeoutMillis;
	}

	@JsonSetter("mobileOverlayNoText")
	public void setMobileOverlayNoText(String mobileOverlayNoText) {
		mMobileOverlayNoText = mobileOverlayNoText;
	}

	@JsonProperty("mobileOverlayNoText")
	public String getMobileOverlayNoText() {
		return mMobileOverlayNoText;
	}

	@JsonSetter("mobileOverlayMessage")
	public void setMobileOverlayMessage(String mobileOverlayMessage) {
		mMobileOverlayMessage = mobileOverlayMessage;
	}

	@JsonProperty("mobileOverlayMessage")
	public String getMobileOverlayMessage() {
		return mMobileOverlayMessage;
	}

	public boolean isPublished() {
		// All three must be non-null: a response with pageUrl and programName but no episodeText
		// gives false. An empty string still counts as present.
		return mPageUrl != null && mProgramName != null && mEpisodeText != null;
	}
}
