/*
 * Two calls: one flips the rotation lock, the other reads it without changing it.
 */
package se.evtetra.widget.video.player.listener;

/**
 * The host of the player owns the rotation lock that the media controller shows.
 */
public interface OnUserVideoActionListener {
    /**
     * Returns the new lock state.
     */
    boolean onVideoRotationLockToggled();

    boolean isVideoRotationLockEnabled();
}
