package se.evtetra.widget.video.player.listener;

import se.evtetra.widget.video.player.internal.VideoControllerActionListener;

/**
 * All callbacks that the player and each of its controls views take from one another.
 */
public interface PlayerListener extends OnControlAttachListener, OnVideoChangeListener, OnLoadingChangeListener, VideoControllerActionListener {
}
