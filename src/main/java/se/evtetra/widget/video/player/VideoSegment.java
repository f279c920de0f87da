/*
 * Models one playable piece of a video sequence: either a slice of the main video or an ad. It
 * holds the slice's start offset, its length and the playback time that has built up through
 * trackPlaybackTimeMillis. Subclasses say whether the piece is the main stream, clickable or
 * shakable, and supply its stream URL. getWatchedRatio turns the built-up time into a fraction,
 * which VideoSequence.seek reads to decide whether a forward seek must stop at an ad break.
 */
package se.evtetra.widget.video.player;

import android.content.Context;

import java.io.Serializable;

import se.evtetra.api.model.response.ads.videoplaza.Ad;
import se.evtetra.api.model.response.ads.videoplaza.MediaFile;
import se.evtetra.util.AdStore;
import se.evtetra.util.StreamChooser;

public abstract class VideoSegment implements Serializable {
    private static final long serialVersionUID = -2821414977485196937L;
    private final long mOffetMillis;
    private final long mDurationMillis;
    private long mPlaybackTimeMillis;
    private int mIndex = 0;

    VideoSegment(final long offsetMillis, final long durationMillis) {
        mOffetMillis = offsetMillis;
        mDurationMillis = durationMillis;
        mPlaybackTimeMillis = 0;
    }

    /**
     * Ad segments always start at offset 0 and take their length from the ad itself.
     */
    VideoSegment(final Ad ad) {
        mOffetMillis = 0;
        mDurationMillis = ad.getDuration();
        mPlaybackTimeMillis = 0;
    }

    /**
     * Returns null when the ad is null or its media file list is missing or empty. Otherwise it
     * picks one media file through StreamChooser and resolves that file's content, together with
     * the ad's error value, to a URI through AdStore.
     */
    protected String pickAdStreamUrl(final Ad ad) {
        String adUri = null;
        if (ad != null && ad.getMediaFiles() != null && ad.getMediaFiles().size() != 0) {
            final MediaFile file = StreamChooser.chooseMediaFile(ad.getMediaFiles());
            adUri = AdStore.getAdUri(file.getContent(), ad.getError());
        }
        return adUri;
    }

    /* Access functions */

    public long getOffsetMillis() {
        return mOffetMillis;
    }

    public long getDurationMillis() {
        return mDurationMillis;
    }

    public long getPlaybackTimeMillis() {
        return mPlaybackTimeMillis;
    }

    /**
     * Gives 0 for a zero or negative duration, which avoids dividing by zero. The result is not
     * capped at 1: 12000 ms tracked on a 10000 ms segment gives 1.2.
     */
    public float getWatchedRatio() {
        return mDurationMillis > 0 ? (float) mPlaybackTimeMillis / mDurationMillis : 0;
    }

    /* Track playback callbacks */
    public void trackPlaybackTimeMillis(final long timeMillis) {
        mPlaybackTimeMillis += timeMillis;
    }

    public void onClick(final Context context) {}

    public void onShake(final Context context) {}

    /* Abstract functions */

    public abstract boolean isShakable();

    public abstract boolean isClickable();

    public abstract boolean isMainStream();

    public abstract String getStreamUrl(final boolean hd);

    public void onCompletion() {}

    public void onStart() {}

    /* Utility functions */

    public int getSequenceIndex() {
        return mIndex;
    }

    /**
     * VideoSequence sets this to the chunk number when it builds main chunks; it stays 0
     * otherwise.
     */
    public void setSequenceIndex(final int sequenceIndex) {
        mIndex = sequenceIndex;
    }
}
