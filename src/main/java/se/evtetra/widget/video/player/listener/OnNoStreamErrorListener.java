/*
 * A single callback that carries the reasons as a list of strings.
 */
package se.evtetra.widget.video.player.listener;

import java.util.List;

/**
 * Told when a video has no playable stream; the reasons may be null.
 */
public interface OnNoStreamErrorListener {
    void onNoStreamError(List<String> reasonsForNoStreams);
}
