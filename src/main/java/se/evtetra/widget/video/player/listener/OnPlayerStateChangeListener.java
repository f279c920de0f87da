/*
 * The four playback callbacks carry the video and a position, and the pause callback also carries
 * its VideoSequence. The fifth callback passes the old and the new state of the video view.
 */
package se.evtetra.widget.video.player.listener;

import se.evtetra.api.model.Video;
import se.evtetra.widget.video.player.VideoSequence;

/**
 * Playback notifications with the position in milliseconds, and every state change of the video
 * view (VideoView state constants).
 */
public interface OnPlayerStateChangeListener {
    void onVideoStarted(Video video, long positionMillis);

    void onVideoPaused(Video video, VideoSequence videoSequence, long positionMillis);

    void onVideoStopped(Video video, long positionMillis);

    void onVideoResumed(Video video, long positionMillis);

    void onVideoViewStateChanged(int oldState, int newState);
}
