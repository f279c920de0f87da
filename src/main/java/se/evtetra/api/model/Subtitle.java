/*
 * Data holder filled by Jackson from JSON and read only through getters.
 */
package se.evtetra.api.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One timed subtitle: text shown from startMillis to endMillis (both inclusive), placed at the
 * relative position posX/posY (0..1) in the ARGB color.
 */
public class Subtitle implements Serializable {
	private static final long serialVersionUID = 6021594734817460262L;

	@JsonProperty
	private long startMillis;

	@JsonProperty
	private long endMillis;

	@JsonProperty
	private String text;

	@JsonProperty
	private float posX;

	@JsonProperty
	private float posY;

	@JsonProperty
	private int color;

	public long getStartMillis() {
		return startMillis;
	}

	public long getEndMillis() {
		return endMillis;
	}

	public String getText() {
		return text;
	}

	public float getPosX() {
		return posX;
	}

	public float getPosY() {
		return posY;
	}

	public int getColor() {
		return color;
	}
}
