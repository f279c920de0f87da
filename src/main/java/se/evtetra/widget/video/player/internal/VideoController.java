/*
 * Extends the platform MediaController with a custom layout: title and season/episode text, a seek
 * bar on a 0–1000 scale, elapsed and total time, and buttons for play/pause, next, subtitles, HD,
 * rotation lock and rewind. Taps and drags go either to the PlayerControls given to the
 * constructor or to the VideoControllerActionListener, whose toggle callbacks return the state the
 * button should then show. While the controls are visible and playback runs, a Handler calls
 * setProgress about once a second. Static fields guarded by sLastLock keep the last bar value and
 * time strings, and a newly inflated view is seeded from them.
 */
package se.evtetra.widget.video.player.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

import se.evtetra.R;
import se.evtetra.api.model.Video;
import se.evtetra.util.Util;
import se.evtetra.widget.video.player.PlayerControls;

public class VideoController extends MediaController implements View.OnClickListener {

    /**
     * Message codes for mHandler: fade-out hides the controller, and show-progress refreshes the
     * bar and time, then reschedules itself.
     */
    private static final int MSG_FADE_OUT = 1;
    private static final int MSG_SHOW_PROGRESS = 2;

    /**
     * Milliseconds the controller stays up after show() or a finished seek.
     */
    private static final int DEFAULT_TIMEOUT = 5000;

    private static final int SKIP_TIMEOUT = 5000;
    /**
     * Milliseconds the rewind button subtracts from the current position.
     */
    private static final int DEFAULT_REW = 20000;

    private static final boolean ENABLE_REW = false;

    /**
     * Target of play/pause, seek and position queries; when null, most actions return early.
     */
    private PlayerControls mPlayer;
    /**
     * True during a seek-bar drag; setProgress then leaves the bar and time alone, and the refresh
     * loop stops rescheduling.
     */
    private boolean mDragging;

    /**
     * Set to this in the constructor, then replaced by the inflated layout in makeControllerView;
     * updatePausePlay does nothing while it is null.
     */
    private View mRoot;

    private ProgressBar mProgress;
    private View mBottomContainer;
    private TextView mEndTime, mCurrentTime;
    /**
     * One buffer reused by stringForTime, which clears it before each format so a single Formatter
     * serves every call.
     */
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    private ImageView mBtnHd;
    private ImageView mBtnNext;
    private ImageView mBtnSubtitles;
    private ImageView mBtnRotationLock;
    private ImageView mBtnPausePlay;
    private ImageView mBtnRew;

    /**
     * elapsedRealtime of the latest show(); the filler touch handler compares against it with a
     * 400 ms threshold.
     */
    private long mTimeShown;
    private Video mCurrentVideo;

    private VideoControllerActionListener mListener;

    /**
     * Guards the static cache below, which is shared by every instance in the process.
     */
    private static Object sLastLock = new Object();
    private static int sLastPosition = 0;
    private static int sLastProgress = 0;
    /**
     * Bar value (0–1000) recorded when a seek began, or -1 after clearCachedViewValues;
     * setProgress skips drawing while playback reports a value within 2 units of it.
     */
    private static int sLastTrackStartProgress = -1;
    /**
     * Last total-time and elapsed-time strings whose value was nonzero; initControllerView writes
     * them into a new view.
     */
    private static String sLastNonZeroDuration = null;
    private static String sLastNonZeroTime = null;
    private TextView mTxtTitle;
    private TextView mTxtSubtitle;


    /**
     * Only stores the player, listener and video. The views come from makeControllerView, so the
     * setters that touch buttons and text views need that call to have happened first.
     */
    public VideoController(Context context, PlayerControls control, VideoControllerActionListener listener, Video video) {
        super(context);
        mListener = listener;

        mRoot = this;
        mPlayer = control;
        mCurrentVideo = video;
    }

    @Override
    public void hide() {
        super.hide();
        if (mListener != null) {
            mListener.onVideoControllerVisibilityChange(View.INVISIBLE);
        }
    }

    @Override
    public void show() {
        super.show(DEFAULT_TIMEOUT);
        mTimeShown = SystemClock.elapsedRealtime();
        mHandler.removeMessages(MSG_FADE_OUT);
        refreshProgress();

        if (mListener != null) {
            mListener.onVideoControllerVisibilityChange(View.VISIBLE);
        }
    }

    @Override
    protected View makeControllerView() {
        LayoutInflater inflate = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRoot = inflate.inflate(R.layout.video_controller, null);

        mBottomContainer = mRoot.findViewById(R.id.bottom_container);

        // Views must be bound before setVideoInfo, which writes into the title, subtitle,
        // subtitles and HD views.
        initControllerView(mRoot);

        setVideoInfo(mCurrentVideo);

        return mRoot;
    }

    /**
     * Binds each view, points click listeners at this, and seeds the bar and time texts from the
     * static cache, so a newly built view shows the last known values before its first tick.
     * Rewind and HD start hidden and subtitles start disabled, until setVideoInfo or
     * setHdButtonEnabled changes them.
     */
    private void initControllerView(View v) {

        mTxtTitle = (TextView) v.findViewById(R.id.txt_title);
        mTxtTitle.setText("");

        mTxtSubtitle = (TextView) v.findViewById(R.id.txt_subtitle);
        mTxtSubtitle.setText("");

        mBtnPausePlay = (ImageView) v.findViewById(R.id.btn_pause);
        if (mBtnPausePlay != null) {
            mBtnPausePlay.requestFocus();
            mBtnPausePlay.setOnClickListener(this);
        }
        // Only needs mBtnPausePlay and mPlayer, so it can run before the other buttons are bound.
        updatePausePlay();

        mBtnRew = (ImageView) v.findViewById(R.id.btn_rew);
        mBtnRew.setOnClickListener(this);

        mBtnRew.setVisibility(View.GONE);

        mBtnNext = (ImageView) v.findViewById(R.id.btn_next);
        mBtnNext.setOnClickListener(this);

        mBtnRotationLock = (ImageView) v.findViewById(R.id.btn_rotation_lock);
        mBtnRotationLock.setOnClickListener(this);

        mBtnSubtitles = (ImageView) v.findViewById(R.id.btn_subtitles);
        mBtnSubtitles.setOnClickListener(this);
        mBtnSubtitles.setEnabled(false);

        mBtnHd = (ImageView) v.findViewById(R.id.btn_hd);
        mBtnHd.setOnClickListener(this);
        mBtnHd.setVisibility(View.GONE);

        // Tapping outside the controls hides the controller, unless it was only just shown
        View fillerView = v.findViewById(R.id.filler_view);
        fillerView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (isShowing()) {
                        if (SystemClock.elapsedRealtime() - mTimeShown > 400) {
                            hide();
                            // The touch is consumed only when it hides the controller; every other
                            // event returns false and passes on.
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        mProgress = (SeekBar) v.findViewById(R.id.seek_bar);
        if (mProgress != null) {
            if (mProgress instanceof SeekBar) {
                SeekBar seeker = (SeekBar) mProgress;
                seeker.setOnSeekBarChangeListener(mSeekListener);
            }
            // With a 0–1000 range, position maps to 1000 * position / duration; for example, 30 s
            // of a 120 s video gives 250.
            mProgress.setMax(1000);

            synchronized (sLastLock) {
                mProgress.setProgress(sLastProgress);
            }
        }

        mEndTime = (TextView) v.findViewById(R.id.txt_time_total);
        mCurrentTime = (TextView) v.findViewById(R.id.txt_time_current);

        synchronized (sLastLock) {
            if (mCurrentTime != null) {
                if (sLastNonZeroTime != null) {
                    mCurrentTime.setText(sLastNonZeroTime);
                }
            }
            if (mEndTime != null) {
                if (sLastNonZeroDuration != null) {
                    mEndTime.setText(sLastNonZeroDuration);
                }
            }
        }

        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
    }

    /**
     * Resets the shared cache to empty: no restored texts, progress 0 and no seek marker (-1).
     * Without this call, the next inflated controller restores the previous values.
     */
    static public void clearCachedViewValues() {
        synchronized (sLastLock) {
            sLastNonZeroDuration = null;
            sLastNonZeroTime = null;
            sLastProgress = 0;
            sLastTrackStartProgress = -1;
        }
    }

    @Override
    public void onClick(View v) {
        // Any tap restarts the visible period before dispatching by view id. Toggle buttons ask
        // the listener for the new state and redraw from its answer, so without a listener those
        // taps change nothing.
        mHandler.removeMessages(MSG_FADE_OUT);
        show();

        boolean didDefault = false;
        int id = v.getId();

        if (id == R.id.btn_pause) {
            Log.i("TAG", "Did click play pause");
            doPauseResume(true);
        }
        else if (id == R.id.btn_next) {
            doNext();
        }
        else if (id == R.id.btn_next) {
            doNext();
        }
        else if (id == R.id.btn_subtitles) {
            if (mListener != null) {
                boolean subtitlesEnabled = mListener.onVideoControllerSubtitlesToggled();
                setSubtitlesEnabled(subtitlesEnabled);
            }
        }
        else if (id == R.id.btn_hd) {

            if (mListener != null) {
                setHdEnabled(mListener.onVideoControllerHdToggled());
            }
        }
        else if (id == R.id.btn_rotation_lock) {
            if (mListener != null) {
                boolean rotationLockEnabled = mListener.onVideoControllerRotationLockToggled();
                setRotationLockEnabled(rotationLockEnabled);
            }
        }
        else if (id == R.id.btn_rew) {
            if (mPlayer == null) {
                return;
            }
            // For example, at 45000 ms the seek target becomes 25000.
            int pos = mPlayer.getCurrentPosition();
            pos -= DEFAULT_REW;
            seekTo(pos);
            // Redraws the bar and time at once instead of waiting for the next tick.
            setProgress();

            if (mListener != null) {
                mListener.onVideoControllerSeekEnd();
            }
        }
        else {
            didDefault = true;
        }
        Log.i("TAG", "click: " + didDefault);
    }

    public void doPauseResume() {
        doPauseResume(false);
    }

    /**
     * Toggles playback through the player and then redraws the button from the player's new state.
     */
    public void doPauseResume(boolean fromUser) {
        if (mPlayer != null) {
            mPlayer.playPause();
            updatePausePlay();
        }
    }

    /**
     * The pause icon shows only while the player is playing and not muted; a player that is muted
     * and playing gets the play icon.
     */
    public boolean isPauseDisplayed() {
        return mPlayer != null && mPlayer.isPlaying() && !mPlayer.isMuted();
    }

    public boolean isPauseEnabled() {
        return mPlayer != null;
    }

    /**
     * Does nothing until the views are inflated and a player exists.
     */
    public void updatePausePlay() {
        if (mRoot == null || mBtnPausePlay == null || mPlayer == null) {
            return;
        }

        mBtnPausePlay.setImageResource(isPauseDisplayed() ? R.drawable.ic_video_pause : R.drawable.ic_video_play);
        mBtnPausePlay.setEnabled(isPauseEnabled());
    }

    /**
     * Reads position and duration from the player, then updates the bar, the buffer bar and both
     * time texts, and caches the nonzero values. Returns the position in ms for the handler's
     * scheduling, or 0 when there is no player, a drag is under way, or any exception is thrown.
     */
    private int setProgress() {
        try {
            int position = 0;
            if (mPlayer == null || mDragging) {
                return position;
            }
            position = mPlayer.getCurrentPosition();
            int duration = mPlayer.getDuration();
            boolean dontUpdateCurrentTime = false;

            if (mProgress != null) {
                if (duration > 0) {
                    // For example, 61000 of 244000 gives 250; long arithmetic keeps 1000 *
                    // position from overflowing int past about 35.8 minutes.
                    long pos = 1000L * position / duration;
                    // Leave the bar alone while it is still close to where the last seek started
                    if (Math.abs((int) pos - sLastTrackStartProgress) <= 2
                            && sLastTrackStartProgress >= 0) {
                        // When the bar is held, the elapsed text is held too, so the two stay
                        // consistent.
                        dontUpdateCurrentTime = true;
                    }
                    else {
                        mProgress.setProgress((int) pos);
                        synchronized (sLastLock) {
                            sLastPosition = position;
                            sLastProgress = (int) pos;
                        }
                    }
                }
                int percent = mPlayer.getBufferPercentage();
                // The buffer percentage (0–100) times 10 fits the 0–1000 scale; 42% gives 420.
                mProgress.setSecondaryProgress(percent * 10);
            }

            // The total-time text is written even for zero duration ("00:00"), but only a nonzero
            // value is cached.
            synchronized (sLastLock) {
                if (mEndTime != null) {
                    String strDuration = stringForTime(duration);
                    mEndTime.setText(strDuration);
                    if (duration > 0) {
                        sLastNonZeroDuration = strDuration;
                    }
                }
                if (mCurrentTime != null && !dontUpdateCurrentTime) {
                    String strTime = stringForTime(position);
                    mCurrentTime.setText(strTime);
                    if (position > 0) {
                        sLastNonZeroTime = strTime;
                    }
                }
            }
            return position;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Integer division drops the milliseconds, and hours appear only when there is at least one:
     * 3725000 ms gives "1:02:05" and 65000 gives "01:05".
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds)
                    .toString();
        }
        else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Handles a drag. At the start it keeps the controls up and records the starting bar value;
     * while moving it previews the target time; at the end it performs the seek and restarts the
     * refresh loop.
     */
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
                                                      @Override
                                                      public void onStartTrackingTouch(SeekBar bar) {
                                                          // A one-hour timeout keeps the controls on screen
                                                          // for the whole drag.
                                                          show(3600000);
                                                          if (mProgress != null) {
                                                              synchronized (sLastLock) {
                                                                  sLastTrackStartProgress = mProgress.getProgress();
                                                              }
                                                          }

                                                          mDragging = true;
                                                          if (mListener != null) {
                                                              mListener.onVideoControllerSeekStart();
                                                          }

                                                          // Stops the refresh loop so that ticks don't move
                                                          // the bar under the finger.
                                                          mHandler.removeMessages(MSG_SHOW_PROGRESS);
                                                      }

                                                      @Override
                                                      public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
                                                          // Calls to setProgress from code also land here;
                                                          // returning early keeps the bar's own updates from
                                                          // being treated as seeks.
                                                          if (!fromuser) {
                                                              return;
                                                          }

                                                          if (mPlayer != null) {
                                                              long duration = mPlayer.getDuration();
                                                              // For example, progress 500 of a 600000 ms video
                                                              // gives 300000; progress 1000 is clamped to one
                                                              // second before the end, 599000.
                                                              long newposition = (duration * progress) / 1000L;
                                                              if (newposition >= duration) {
                                                                  newposition = duration - 1000L;
                                                              }

                                                              synchronized (sLastLock) {
                                                                  sLastProgress = progress;
                                                                  if (mCurrentTime != null) {
                                                                      String strTime = stringForTime((int) newposition);
                                                                      mCurrentTime.setText(strTime);
                                                                      if (newposition != 0) {
                                                                          sLastNonZeroTime = strTime;
                                                                      }
                                                                  }
                                                              }
                                                          }
                                                      }

                                                      @Override
                                                      public void onStopTrackingTouch(SeekBar bar) {
                                                          mDragging = false;

                                                          long duration = mPlayer.getDuration();
                                                          // Same mapping and end clamp as onProgressChanged,
                                                          // now applied as a real seek.
                                                          long newposition = (duration * bar.getProgress()) / 1000L;
                                                          if (newposition >= duration) {
                                                              newposition = duration - 1000L;
                                                          }
                                                          seekTo((int) newposition);

                                                          synchronized (sLastLock) {
                                                              sLastProgress = bar.getProgress();
                                                              if (mCurrentTime != null) {
                                                                  String strTime = stringForTime((int) newposition);
                                                                  mCurrentTime.setText(strTime);
                                                                  if (newposition != 0) {
                                                                      sLastNonZeroTime = strTime;
                                                                  }

                                                              }
                                                          }

                                                          // If the player still reports a position within 2
                                                          // units of the drag's starting bar value, this
                                                          // refresh leaves the bar unchanged.
                                                          setProgress();
                                                          updatePausePlay();
                                                          show(DEFAULT_TIMEOUT);
                                                          if (mListener != null) {
                                                              mListener.onVideoControllerSeekEnd();
                                                          }

                                                          // Restarts the refresh loop that
                                                          // onStartTrackingTouch stopped.
                                                          refreshProgress();
                                                      }
                                                  };

    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that creates the controller. The show-progress case reschedules only while not dragging,
     * showing and playing, so a pause ends the loop until refreshProgress is called again.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int pos;
            switch (msg.what) {
                case MSG_FADE_OUT:
                    hide();
                    break;
                case MSG_SHOW_PROGRESS:
                    pos = setProgress();
                    MediaPlayerControl player = mPlayer;
                    if (!mDragging && isShowing() && (player != null && player.isPlaying())) {
                        msg = obtainMessage(MSG_SHOW_PROGRESS);
                        // The delay lines the next tick up with the next whole second of playback;
                        // at 12300 ms it waits 700 ms.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    };

    /**
     * Only swaps the icon; this class keeps no rotation-lock state of its own.
     */
    public void setRotationLockEnabled(boolean rotationLockEnabled) {

        mBtnRotationLock.setImageResource(rotationLockEnabled ? R.drawable.ic_video_rotation_lock_on
                : R.drawable.ic_video_rotation_lock_off);
    }

    public void setSubtitlesEnabled(boolean subtitlesEnabled) {
        mBtnSubtitles.setImageResource(subtitlesEnabled ? R.drawable.ic_video_subtitles_enabled
                : R.drawable.ic_video_subtitles_disabled);
    }

    /**
     * Sets the selected state as well as the icon.
     */
    public void setHdEnabled(boolean hdEnabled) {
        mBtnHd.setSelected(hdEnabled);
        mBtnHd.setImageResource(hdEnabled ? R.drawable.ic_video_hd_on : R.drawable.ic_video_hd_off);
    }

    /**
     * A null argument redraws from the stored video, and with no video at all nothing changes. The
     * subtitles button is enabled only when the video has a subtitle, and HD shows only when it
     * has HD streams.
     */
    public void setVideoInfo(Video video) {

        if (video == null) {
            video = mCurrentVideo;
            if (video == null) {
                return;
            }
        }

        mCurrentVideo = video;

        String title = video.getProgram().getName();
        String subtitle = Util.formatSeasonEpisodeText(getContext(), video.getSeasonNumber(), video.getEpisodeNumber());
        boolean subtitlesAvailable = video.hasSubtitle();

        if (title != null) {
            mTxtTitle.setText(title);
        }
        if (title != null) {
            mTxtSubtitle.setText(subtitle);
        }

        mBtnSubtitles.setEnabled(subtitlesAvailable);
        mBtnHd.setVisibility(video.hasHdStreams() ? View.VISIBLE : View.GONE);

    }

    /**
     * INVISIBLE keeps these views' space in the layout, unlike GONE.
     */
    public void setScrubberEnabled(boolean enabled, boolean nextEnabled) {
        mProgress.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        mBtnNext.setEnabled(nextEnabled);
        mCurrentTime.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        mEndTime.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    public void setHdButtonEnabled(boolean enabled, boolean hdOn) {
        mBtnHd.setVisibility(enabled ? View.VISIBLE : View.GONE);
        setHdEnabled(hdOn);
    }

    /**
     * Both seekTo forms pass the position straight to the player.
     */
    protected void seekTo(int pos, boolean skip) {
        mPlayer.seekTo(pos);
    }

    protected void seekTo(int pos) {
        seekTo(pos, false);
    }

    /**
     * Posts a show-progress message with no delay; the handler then keeps rescheduling while its
     * conditions hold.
     */
    public void refreshProgress() {
        mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
    }

    /**
     * Returns false only when the video has a positive squeeze point and playback is still before
     * it, so Next seeks there; otherwise Next skips to the end. For example, a squeeze point of
     * 1200000 at position 900000 returns false.
     */
    public boolean isNextShouldSkip() {
        boolean doSkip = true;

        if (mCurrentVideo != null) {
            long nextSeek = mCurrentVideo.getSqueezePoint();
            long curPos = mPlayer.getCurrentPosition();

            if (nextSeek > 0 && curPos < nextSeek) {
                doSkip = false;
            }

        }

        return doSkip;
    }

    /**
     * Does nothing when there is no current video.
     */
    protected void doNext() {

        if (mCurrentVideo != null) {
            long nextSeek = mCurrentVideo.getSqueezePoint();

            if (isNextShouldSkip()) {
                doNextSkip();
            }
            else {
                doNextSeek(nextSeek);
            }
        }
    }

    /**
     * Position last written by setProgress or doNextSeek, shared by every instance.
     */
    public int getLastValidPosition() {
        synchronized (sLastLock) {
            return sLastPosition;
        }
    }

    /**
     * Clamps the target to the video's length and does nothing for a target of zero or less. It
     * draws the bar and time for the target before seeking, then runs the same sequence as the end
     * of a drag: seek, refresh, redraw play/pause, show, notify, restart the loop.
     */
    protected void doNextSeek(long nextSeek) {

        long videoLength = mCurrentVideo.getLength();
        if (nextSeek > videoLength) {
            nextSeek = videoLength;
        }

        if (nextSeek > 0) {

            if (mListener != null) {
                mListener.onVideoControllerSeekStart();
            }

            int position = (int) nextSeek;

            int duration = mPlayer.getDuration();
            boolean dontUpdateCurrentTime = false;

            if (mProgress != null) {
                synchronized (sLastLock) {
                    // Records the current bar as the seek's start, so later ticks still reporting
                    // a value within 2 units of the old bar are not drawn.
                    sLastTrackStartProgress = mProgress.getProgress();
                }
                if (duration > 0) {
                    // The clamp used the video's length, but this mapping uses the player's
                    // duration; a target of 300000 with a duration of 600000 gives 500.
                    long pos = 1000L * position / duration;
                    if (Math.abs((int) pos - sLastTrackStartProgress) <= 2
                            && sLastTrackStartProgress >= 0) {
                        dontUpdateCurrentTime = true;
                    }
                    else {
                        mProgress.setProgress((int) pos);
                        synchronized (sLastLock) {
                            sLastProgress = (int) pos;
                            sLastPosition = position;
                        }
                    }
                }
                int percent = mPlayer.getBufferPercentage();
                mProgress.setSecondaryProgress(percent * 10);
            }

            synchronized (sLastLock) {
                if (mCurrentTime != null && !dontUpdateCurrentTime) {
                    String strTime = stringForTime(position);
                    mCurrentTime.setText(strTime);
                    if (position > 0) {
                        sLastNonZeroTime = strTime;
                    }
                }
            }

            seekTo(position, true);
            setProgress();
            updatePausePlay();
            show(DEFAULT_TIMEOUT);
            if (mListener != null) {
                mListener.onVideoControllerSeekEnd();
            }

            refreshProgress();
        }
    }

    protected void doNextSkip() {
        // Seeks to the video's stated length.
        doNextSeek(mCurrentVideo.getLength());
    }

}
