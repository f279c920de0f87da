/*
 * Contract for a video player view that extends Android's MediaPlayerControl. It adds loading a
 * Video by object, Callable, Future or id, and stepping through a VideoSequence of segments. It
 * also covers viewport geometry, controls, and a mode value. PlayerClipFrame shows one
 * implementation that answers most of these calls by delegating to the PlayerBase returned from
 * base().
 */
package se.evtetra.widget.video.player;

import android.graphics.Rect;
import android.widget.MediaController;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import se.evtetra.api.model.Video;

public interface IPlayer extends MediaController.MediaPlayerControl {

    /**
     * Mode values reported through onModeChanged and getMode.
     */
    static final int MODE_UNSPECIFIED = -1;
    static final int MODE_DEFAULT = 0;
    /**
     * MODE_UNSPECIFIED is -1, so these two are the non-negative values.
     */
    static final int MODE_LINEUP = 1;

    void setVideo(Video video, int offsetMillis, boolean playImmediately, boolean forceSwitchStream, boolean autoPlay);

    void setVideo(Callable<Video> videoCallable, int offsetMillis, boolean playImmediately, boolean forceSwitchStream, boolean autoPlay);

    void setVideo(Future<Video> videoFuture, int offsetMillis, boolean playImmediately, boolean forceSwitchStream, boolean autoPlay);

    void setVideo(long videoId, int offsetMillis, boolean playImmediately, boolean forceSwitchStream);

    Video getVideo();

    VideoSequence getVideoSequence();

    VideoSegment getVideoSegment();

    boolean isLoading();

    void playSegment(VideoSegment segment, boolean playImmediately, boolean autoPlay, int secondaryStreamPos, boolean switchingStream);

    int getMainStreamPosition();

    void playCurrent(boolean playImmediately, boolean autoPlay);

    void playNext(boolean playImmediately, boolean autoPlay);

    boolean isMainStream();

    boolean isSeeking();

    /**
     * PlayerClipFrame resolves this per Activity window and returns null when its context is not
     * an Activity or no base is registered.
     */
    PlayerBase base();

    PlayerControls getControls();

    Set<PlayerControls> controlSet();

    Rect getViewport();

    /**
     * The boolean overloads of pause and resume tell whether the user asked for it; the
     * no-argument forms pass true.
     */
    void pause(boolean fromUser);

    @Override
    void pause();

    void resume(boolean fromUser);

    void resume();

    void updateViewport();

    void updateViewport(boolean requestLayout);

    /**
     * onModeChanged receives one of the MODE_ constants; getMode reports the current one.
     */
    void onModeChanged(int mode);

    int getMode();
}
