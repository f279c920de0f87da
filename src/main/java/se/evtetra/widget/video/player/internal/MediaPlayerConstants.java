/*
 * Boolean metadata-filter flags: bypassing is false, applying is true, and the METADATA aliases
 * reuse those two values.
 */
package se.evtetra.widget.video.player.internal;

/**
 * Metadata filter constants for the player.
 */
public final class MediaPlayerConstants
{
	public static final boolean BYPASS_METADATA_FILTER = false, APPLY_METADATA_FILTER = !BYPASS_METADATA_FILTER;
	public static final boolean METADATA_ALL = BYPASS_METADATA_FILTER, METADATA_UPDATE_ONLY = APPLY_METADATA_FILTER;

	private MediaPlayerConstants()
	{
	}
}
