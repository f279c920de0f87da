/*
 * Holds string constants for player values such as video id, channel config, position and state,
 * and cannot be instantiated.
 */
package se.evtetra.constants;

/**
 * Common extras.
 */
public class Extras {
    // player
    public static final String VIDEO_ID = "video_id";
    public static final String CHANNEL_CONFIG = "channel_config";
    public static final String VIDEO_POSITION = "video_position";
    public static final String PLAYER_STATE = "player_state";

    private Extras() {}
}
