/*
 * A banner that offers to resume the signed-in user's last watched video. It grows from zero to a
 * fixed height when there is something to resume, and shrinks otherwise. update asks the server
 * for the last video when a session exists and collapses the banner when there is none. onResponse
 * fills in the title and the season/episode text and then expands the banner; onError collapses
 * it. Height changes are animated by a Handler that posts to itself and adjusts the LinearLayout
 * height on each pass.
 */
package se.evtetra.content.flow;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.evtetra.R;
import se.evtetra.api.communicator.Communicator;
import se.evtetra.api.communicator.request.RequestFuture;
import se.evtetra.api.listener.ResponseListener;
import se.evtetra.api.model.VideoInfo;
import se.evtetra.app.activity.PlayActivity;
import se.evtetra.manager.UserManager;
import se.evtetra.util.Util;

public class ResumePlaybackView extends FrameLayout implements ResponseListener<VideoInfo>, View.OnClickListener {
    //
    // Constants
    //

    private static final int EXPAND_TIME_MILLIS = 400;

    //
    // Variables
    //

    private int mHeight;
    /**
     * Stays null until a response with a positive position is shown, and is not cleared when the
     * banner collapses.
     */
    private VideoInfo mVideoInfo;

    //
    // Constructor
    //

    public ResumePlaybackView(Context context) {
        super(context);
        init();
    }

    public ResumePlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ResumePlaybackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    //
    // Init
    //

    private void init() {
        // The expanded height in pixels, and the end point of every animation.
        mHeight = getContext().getResources().getDimensionPixelSize(R.dimen.resume_playback_height);

        LayoutInflater.from(getContext()).inflate(R.layout.flow_content_resume_playback, this);
        findViewById(R.id.btn_close_resume_playback).setOnClickListener(this);
        // Because update runs here, every construction sends a request when a session exists.
        update();
    }

    //
    // Actions
    //

    public void update() {
        if(UserManager.hasSession()) {
            Communicator.User.getLastVideo(this);
        } else {
            expand(false);
        }
    }

    @Override
    public void onResponse(RequestFuture<?> request, VideoInfo response) {
        // Expands only when the playback position is past 0 and the host is not a PlayActivity
        // started from a view intent. Otherwise the banner keeps its current height.
        if(response.getPosition() > 0 && (!(getContext() instanceof PlayActivity) || !((PlayActivity)getContext()).isStartedFromViewIntent())) {
            // Stored before expanding, so getVideoInfo returns the video the banner shows.
            mVideoInfo = response;

            ((TextView)findViewById(R.id.txt_resume_playback_video_title)).setText(response.getVideo().getProgram().getName());
            ((TextView)findViewById(R.id.txt_resume_playback_video_info)).setText(Util.formatSeasonEpisodeText(getContext(),
                                                                                                          response.getVideo().getSeasonNumber(),
                                                                                                          response.getVideo().getEpisodeNumber()));

            expand(true);
        }
    }

    @Override
    public void onError(RequestFuture<?> request, Throwable cause) {
        expand(false);
    }

    // Animates the view height open or closed over EXPAND_TIME_MILLIS
    public void expand(final boolean expand) {
        // The cast requires a LinearLayout parent. Before the view is attached, lp is null and no
        // animation or height change happens.
        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)getLayoutParams();

        if (lp != null) {
            // Uses elapsedRealtime, which is monotonic, so changes to the wall clock do not affect
            // the animation.
            final long startTime = SystemClock.elapsedRealtime();
            final Interpolator interpolator = new DecelerateInterpolator();

            // The Handler binds to the calling thread's Looper, so expand must run on a thread
            // that has one, such as the UI thread.
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Example: 200 ms in, p is 0.5. DecelerateInterpolator gives 1-(1-0.5)² =
                    // 0.75, so an expanding banner is 0.75 × mHeight tall.
                    float p = (SystemClock.elapsedRealtime()-startTime)/(float)EXPAND_TIME_MILLIS;

                    // The clamp makes the last frame land exactly on mHeight or on 0.
                    p = p > 1.0f? 1.0f : p;

                    if (expand) {
                        lp.height = (int) (mHeight * interpolator.getInterpolation(p));
                    } else {
                        // Mirrors the expansion, so the height falls from mHeight to 0.
                        lp.height = (int) (mHeight - mHeight * interpolator.getInterpolation(p));
                    }

                    setLayoutParams(lp);
                    invalidate();

                    // Re-sends with no delay until p reaches 1, so frames run as fast as the
                    // message queue drains.
                    if (p < 1) {
                        sendEmptyMessage(0);
                    }
                }
            }.sendEmptyMessage(0);
        }
    }

    //
    // OnClickListener
    //

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        // The close button is the only view given this listener in init.
        if(viewId == R.id.btn_close_resume_playback) {
            expand(false);
        }
    }

    //
    // Accessors
    //

    public VideoInfo getVideoInfo() {
        return mVideoInfo;
    }

}
