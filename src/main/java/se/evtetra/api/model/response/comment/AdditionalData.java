package se.evtetra.api.model.response.comment;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonSetter;

/**
 * Additional data for a comment
 */
public class AdditionalData {

	/**
	 * Each field maps to the JSON key of the same name without the m prefix. A key absent from the
	 * response leaves the field null. The three resolution URLs are read independently and none is
	 * derived from another or from url. Callers must check each one before use.
	 */
	private String mUrl;
	private String mText;
	private String mUrlStandardResolution;
	private String mUrlLowResolution;
	private String mUrlThumbnail;

	/**
	 * Set url
	 * 
	 * @param url
	 */
	@JsonSetter("url")
	public void setUrl(String url) {
		// The setter stores the value unchanged, so an empty string from the server stays empty
		// rather than becoming null.
		mUrl = url;
	}

	/**
	 * Get url
	 * 
	 * @return
	 */
	@JsonProperty("url")
	public String getUrl() {
		return mUrl;
	}

	/**
	 * Set text
	 * 
	 * @param text
	 */
	@JsonSetter("text")
	public void setText(String text) {
		mText = text;
	}

	/**
	 * Get text
	 * 
	 * @return
	 */
	@JsonProperty("text")
	public String getText() {
		return mText;
	}

	/**
	 * Set urlStandardResolution
	 * 
	 * @param urlStandardResolution
	 */
	@JsonSetter("urlStandardResolution")
	public void setUrlStandardResolution(String urlStandardResolution) {
		mUrlStandardResolution = urlStandardResolution;
	}

	/**
	 * Get urlStandardResolution
	 * 
	 * @return
	 */
	@JsonProperty("urlStandardResolution")
	public String getUrlStandardResolution() {
		return mUrlStandardResolution;
	}

	/**
	 * Set urlLowResolution
	 * 
	 * @param urlLowResolution
	 */
	@JsonSetter("urlLowResolution")
	public void setUrlLowResolution(String urlLowResolution) {
		mUrlLowResolution = urlLowResolution;
	}

	/**
	 * Get urlLowResolution
	 * 
	 * @return
	 */
	@JsonProperty("urlLowResolution")
	public String getUrlLowResolution() {
		return mUrlLowResolution;
	}

	/**
	 * Set UrlThumbnail
	 * 
	 * @param urlThumbnail
	 */
	@JsonSetter("urlThumbnail")
	public void setUrlThumbnail(String urlThumbnail) {
		mUrlThumbnail = urlThumbnail;
	}

	/**
	 * Get UrlThumbnail
	 * 
	 * @return
	 */
	@JsonProperty("urlThumbnail")
	public String getUrlThumbnail() {
		return mUrlThumbnail;
	}

}
