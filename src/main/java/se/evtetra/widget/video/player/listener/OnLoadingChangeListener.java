/*
 * One boolean callback: true as loading begins and false when it ends.
 */
package se.evtetra.widget.video.player.listener;

/**
 * Told on the main thread whenever the player starts or stops loading.
 */
public interface OnLoadingChangeListener {
    void onLoadingChanged(boolean loading);
}
