/*
 * Main-content segment covering a span given by offset and duration. Its stream comes from
 * VideoSequence.pickVideoStreamUrl, and unlike ad segments it is never clickable or shakable.
 */
package se.evtetra.widget.video.player;

import se.evtetra.api.model.Video;

class MainVideoSegment extends VideoSegment {
    private static final long serialVersionUID = -3943109871829950105L;
    private final Video mVideo;

    public MainVideoSegment(Video video, long offset, long duration) {
        super(offset, duration);
        this.mVideo = video;
    }

    @Override
    public String getStreamUrl(boolean retina) {
        return VideoSequence.pickVideoStreamUrl(mVideo, retina);
    }

    @Override
    public boolean isMainStream() {
        return true;
    }

    @Override
    public boolean isShakable() {
        return false;
    }

    @Override
    public boolean isClickable() {
        return false;
    }
}
