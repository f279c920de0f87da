/*
 * One callback without arguments, so the cause of the failure is not passed on.
 */
package se.evtetra.widget.video.player.listener;

/**
 * Told when the main stream fails to play.
 */
public interface OnErrorPlayingListener {
    void onErrorPlaying();
}
