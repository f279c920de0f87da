/*
 * One media file of a VAST linear creative, filled by Jackson from its JSON fields and ordered by
 * normalized bitrate.
 */
package se.evtetra.api.model.response.ads.videoplaza;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public final class MediaFile implements Comparable<MediaFile>, Serializable {

	private static final long serialVersionUID = -1483506808299391153L;

	@JsonProperty
	private String content, type, delivery;
	@JsonProperty
	private int bitrate, height, width;
	@JsonProperty
	private boolean scalable;

	private MediaFile() {
	}

	public String getContent() {
		return content;
	}

	public String getType() {
		return type;
	}

	public String getDelivery() {
		return delivery;
	}

	/**
	 * Values under 2000 are multiplied by 1000 and larger ones pass unchanged: 800 gives 800000,
	 * 2500 stays 2500.
	 */
	public int getBitrate() {
		return bitrate < 2000 ? bitrate * 1000 : bitrate;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public boolean isScalable() {
		return scalable;
	}

	/**
	 * Compares normalized values, so a raw 800 sorts after a raw 2500.
	 */
	@Override
	public int compareTo(MediaFile another) {
		int lhs = getBitrate();
		int rhs = another.getBitrate();

		return lhs > rhs ? 1 : lhs < rhs ? -1 : 0;
	}
}
