package se.evtetra.api.model.response.subtitles;

import java.util.ArrayList;

import se.evtetra.api.model.Subtitle;

/**
 * Wrapper class for subtitles, simple wrapper class for convenience.
 */
public class Subtitles extends ArrayList<Subtitle> {

	/**
	 * Changing this makes previously serialized subtitle lists unreadable.
	 */
	private static final long serialVersionUID = -394450823685560137L;

	/**
	 * Instance of subtitles wrapper with no subtitles
	 */
	public static final Subtitles NONE = new Subtitles(0);

	protected Subtitles() {}

	/**
	 * The size argument is not passed on, so the list starts with capacity 0.
	 */
	private Subtitles(int size) {
		super(0);
	}

}
