/*
 * Callback receiving a player mode value such as IPlayer.MODE_LINEUP.
 */
package se.evtetra.widget.video.player;

public interface OnModeChangeListener {
    void onModeChanged(int mode);
}
