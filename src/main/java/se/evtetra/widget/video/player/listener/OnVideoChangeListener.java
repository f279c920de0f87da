/*
 * One callback with the video just loaded and the one it replaced.
 */
package se.evtetra.widget.video.player.listener;

import se.evtetra.api.model.Video;

/**
 * Told after a new video is loaded; prevVideo may be null.
 */
public interface OnVideoChangeListener {
    void onVideoChanged(Video newVideo, Video prevVideo);
}
