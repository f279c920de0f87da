package se.evtetra.widget.video.player;

import android.graphics.Rect;
import android.widget.MediaController;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import se.evtetra.api.model.Video;

/**
 * Player contract on top of MediaController controls. A video can be set directly, from a
 * Callable, from a Future or by id, and is played as a sequence of segments.
 */
public interface IPlayer extends MediaController.MediaPlayerControl {

    /**
     * Mode values passed to setVideo and reported through onModeChanged and getMode.
     */
    static final int MODE_UNSPECIFIED = -1;
    static final int MODE_DEFAULT = 0;
    static final int MODE_LINEUP = 1;

    void setVideo(Video video, int mode, boolean autoPlay, boolean showAds, boolean animate);

    void setVideo(Callable<Video> callable, int mode, boolean autoPlay, boolean showAds, boolean animate);

    void setVideo(Future<Video> future, int mode, boolean autoPlay, boolean showAds, boolean animate);

    void setVideo(long videoId, int mode, boolean autoPlay, boolean animate);

    Video getVideo();

    VideoSequence getVideoSequence();

    VideoSegment getVideoSegment();

    boolean isLoading();

    void playSegment(VideoSegment segment, boolean wakeUp, boolean appear, int fadeOutDurationMs, boolean animate);

    int getMainStreamPosition();

    void playCurrent(boolean animate, boolean autoPlay);

    void playNext(boolean animate, boolean autoPlay);

    boolean isMainStream();

    boolean isSeeking();

    PlayerBase base();

    PlayerControls getControls();

    Set<PlayerControls> controlSet();

    Rect getViewport();

    /**
     * The boolean overloads of pause and resume choose whether the remote stream is paused or
     * resumed as well.
     */
    void pause(boolean pauseRemoteStream);

    @Override
    void pause();

    void resume(boolean resumeRemoteStream);

    void resume();

    void updateViewport();

    void updateViewport(boolean animate);

    void onModeChanged(int mode);

    int getMode();
}
