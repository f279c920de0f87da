/*
 * Attach passes the controls that took over; detach carries no argument, since no controls are
 * active then.
 */
package se.evtetra.widget.video.player.listener;

import se.evtetra.widget.video.player.PlayerControls;

/**
 * Told when a PlayerControls becomes the active controls of the window, and when none is.
 */
public interface OnControlAttachListener {
    void onPlayerControlsAttached(PlayerControls controls);

    void onPlayerControlsDetached();
}
