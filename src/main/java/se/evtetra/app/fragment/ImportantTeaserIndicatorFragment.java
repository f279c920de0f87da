/*
 * Keeps the teaser banner in sync with the server through one Handler. update and updateDelayed
 * clear that Handler's queue before posting, so normally only one request is waiting to run. The
 * posted runnable starts a Communicator request, and the result comes back to onResponse or
 * onError. onResponse switches the layout between a video mode with a countdown and a link mode
 * with a poster image, hides the banner if UserManager records the teaser as dismissed, and
 * schedules the next request through updateDelayed. mPendingUpdateTime stores when that request is
 * due, so onResume can restore it after onPause has emptied the queue.
 */
package se.evtetra.app.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.concurrent.Future;

import se.evtetra.R;
import se.evtetra.api.communicator.Communicator;
import se.evtetra.api.communicator.request.RequestFuture;
import se.evtetra.api.listener.ResponseListener;
import se.evtetra.api.model.response.importantteaser.ImportantTeaser;
import se.evtetra.app.activity.PlayActivity;
import se.evtetra.manager.UserManager;
import se.evtetra.widget.CountDownTextView;

/**
 * Fragment showing an indicator for the current {@link ImportantTeaser}, either a video
 * or a link, in {@link PlayActivity}.
 *
 * The teaser is fetched when the fragment is resumed and refreshed periodically.
 * If the request fails or the teaser has neither video nor link, a new attempt is
 * made after 15 seconds.
 *
 */
public class ImportantTeaserIndicatorFragment extends BaseFragment implements View.OnClickListener,
        ResponseListener<ImportantTeaser> {
    private static final String TAG = ImportantTeaserIndicatorFragment.class.getSimpleName();

    // 15 seconds
    private static final int ON_UPDATE_FAILURE_DELAY = 15 * 1000;

    /**
     * Time in SystemClock.uptimeMillis terms at which the next scheduled update is due. Zero, or
     * any value already in the past, makes onResume request an update at once.
     */
    private long mPendingUpdateTime = 0;
    /**
     * A no-argument Handler, so it runs the update runnable on the looper of the thread that
     * builds the fragment. onPause, update and updateDelayed all clear every callback and message
     * it holds, using a null token.
     */
    private Handler mHandler = new Handler();
    private View mRoot;
    private CountDownTextView mCountDown;
    private TextView mTxtTitle;
    private TextView mTxtDescription;
    /**
     * Latest non-null response, which the click handlers act on. setImportantTeaser never sets it
     * back to null.
     */
    private ImportantTeaser mReallyImportantTeaser;
    /**
     * The request still in flight, kept so onPause can cancel it if it has not completed.
     */
    Future<?> mFuture;

    /**
     * Runnable that will update this instance with an {@link ImportantTeaser} object,
     * the runnable will be executed as long as this fragment is resumed
     */
    private Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Updating ImportantTeaser");
            // Passes this fragment as the ResponseListener, so the result arrives in onResponse or
            // onError.
            mFuture = Communicator.getImportantTeaser(ImportantTeaserIndicatorFragment.this);
        }
    };

    public ImportantTeaserIndicatorFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.important_video_teaser_indicator,
                container, false);

        // The root gets the id that onClick tests for taps on the banner. It starts hidden until a
        // response decides whether to show it.
        view.setId(R.id.important_teaser_indicator);
        view.setOnClickListener(this);
        view.setVisibility(View.GONE);
        view.findViewById(R.id.btn_close).setOnClickListener(this);

        final View watchNowButton = view.findViewById(R.id.btn_watch_now);
        watchNowButton.setOnClickListener(this);

        mTxtTitle = (TextView) view.findViewById(R.id.txt_title);
        mTxtDescription = (TextView) view.findViewById(R.id.txt_description);
        mCountDown = (CountDownTextView) view.findViewById(R.id.count_down);
        mRoot = view;

        // When the countdown ends, the countdown container becomes clickable through the same
        // onClick case as watch-now. The countdown fades out while the watch-now button fades in
        // and slides into place.
        mCountDown.setOnCountDownFinishedListener(new CountDownTextView.OnCountDownFinishedListener() {

            @Override
            public void onCountDownFinished() {
                mRoot.findViewById(R.id.countdown_container)
                        .setOnClickListener(ImportantTeaserIndicatorFragment.this);

                final View countDownView = mRoot.findViewById(R.id.count_down);
                final View countDownTitleView = mRoot
                        .findViewById(R.id.txt_cound_down_title);
                // One animation drives both countdown views. setFillAfter holds them at alpha 0,
                // and the listener then makes them INVISIBLE, so they keep their layout space.
                AlphaAnimation fadeOut = new AlphaAnimation(1, 0.0f);
                fadeOut.setDuration(400);
                fadeOut.setFillAfter(true);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Nothing to do
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // Nothing to do
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        countDownView.setVisibility(View.INVISIBLE);
                        countDownTitleView.setVisibility(View.INVISIBLE);
                    }
                });

                countDownView.startAnimation(fadeOut);
                countDownTitleView.startAnimation(fadeOut);
                watchNowButton.setVisibility(View.VISIBLE);

                AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f);
                fadeIn.setDuration(400);
                fadeIn.setFillAfter(true);
                fadeIn.setStartOffset(200);

                // Starts the button half its own width to the right and moves it to its rest
                // position, 200 ms after the fade-out begins. The AnimationSet(true) runs this
                // together with fadeIn on a shared interpolator.
                final TranslateAnimation anim = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
                anim.setDuration(400);
                anim.setStartOffset(200);
                anim.setFillAfter(true);

                AnimationSet aniSet = new AnimationSet(true);
                aniSet.setFillAfter(true);
                aniSet.addAnimation(fadeIn);
                aniSet.addAnimation(anim);

                watchNowButton.startAnimation(aniSet);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores a delayed update that was still in the future when the fragment paused, at its
        // original time. For example, pending at 40 000, resumed at uptime 25 000: the request
        // runs 15 s later instead of immediately.
        if (this.mPendingUpdateTime > SystemClock.uptimeMillis()) {
            this.mHandler.postAtTime(this.mUpdateRunnable, this.mPendingUpdateTime);
        } else {
            Log.d(TAG, "Calling update");
            update();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Asks the unfinished request to stop and drops the reference, so a later pause does not
        // cancel it again.
        if (mFuture != null && !mFuture.isDone()) {
            mFuture.cancel(true);
            mFuture = null;
        }

        // Drops any queued update but keeps mPendingUpdateTime, which onResume relies on to
        // reschedule.
        this.mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Updates the ImportantTeaser immediately
     */
    public void update() {
        // Clears any delayed update first, so an immediate update replaces it rather than adding a
        // second request. mPendingUpdateTime is left unchanged.
        this.mHandler.removeCallbacksAndMessages(null);
        this.mHandler.post(mUpdateRunnable);
    }

    /**
     * Updates the ImportantTeaser after a separate delay
     *
     * @param delay the time to wait in milliseconds before trying to update
     */
    public void updateDelayed(int delay) {
        // While paused, the call is ignored and onResume acts on the previous pending time. For
        // example, a delay of 30 000 at uptime 100 000 sets the pending time to 130 000. The log
        // uses integer division, so 1 500 ms prints as 1.
        if (!isPaused()) {
            Log.d(TAG, "Next update set in " + delay / 1000 + " seconds");
            this.mHandler.removeCallbacksAndMessages(null);
            this.mPendingUpdateTime = SystemClock.uptimeMillis() + delay;
            this.mHandler.postAtTime(this.mUpdateRunnable, this.mPendingUpdateTime);
        }
    }

    private void setImportantTeaser(ImportantTeaser teaser) {
        // A null teaser keeps the previous one. The text views change only while the fragment is
        // attached to an activity.
        this.mReallyImportantTeaser = teaser != null ? teaser : this.mReallyImportantTeaser;

        if (teaser == null || getActivity() == null) {
            return;
        }
        this.mTxtTitle.setText(teaser.getTitle());
        this.mTxtDescription.setText(teaser.getText());
    }

    /**
     * Hides or unhides this fragment.
     *
     * @param enabled true to show the {@link ImportantTeaserIndicatorFragment},
     *            false to hide it
     */
    public void setVisible(boolean enabled) {
        // Needs onCreateView to have run, because mRoot is assigned there.
        this.mRoot.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // A tap on the banner opens the info dialog for a video teaser, or sends the link URL
            // to an ACTION_VIEW intent. It does nothing outside PlayActivity or before any teaser
            // has arrived.
            case R.id.important_teaser_indicator:
                if (this.getActivity() instanceof PlayActivity
                        && mReallyImportantTeaser != null) {
                    if (mReallyImportantTeaser.getVideo() != null) {
                        ((PlayActivity) getActivity()).showImportantVideoInfoDialog(
                                this.mReallyImportantTeaser, false);
                    } else if (mReallyImportantTeaser.getLinkUrl() != null) {
                        Uri uri = Uri.parse(mReallyImportantTeaser.getLinkUrl());

                        if (uri != null) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                            this.getActivity().startActivity(browserIntent);
                        }
                    }
                }
                break;
            case R.id.btn_close:
                // Removes only the update runnable and hides the banner. The dismissal is stored
                // under the video id as a string, or under the link URL, which is the same key
                // onResponse checks, so later responses keep the banner hidden.
                mHandler.removeCallbacks(mUpdateRunnable);
                setVisible(false);

                if (mReallyImportantTeaser != null) {
                    if (mReallyImportantTeaser.getVideo() != null) {
                        UserManager.dissmissTeaser(String
                                .valueOf(mReallyImportantTeaser.getVideo().getId()));
                    } else if (mReallyImportantTeaser.getLinkUrl() != null) {
                        UserManager.dissmissTeaser(
                                mReallyImportantTeaser.getLinkUrl());
                    }

                }
                break;
            // A premium video shows the info dialog to non-subscribers instead of playing. A
            // link-only teaser does nothing here.
            case R.id.countdown_container:
            case R.id.btn_watch_now:
                if (!(this.getActivity() instanceof PlayActivity)
                        || this.mReallyImportantTeaser == null) {
                    return;
                }
                if (this.mReallyImportantTeaser.getVideo() != null
                        && this.mReallyImportantTeaser.getVideo().isPremium()
                        && !UserManager.isPremiumSubscriber()) {
                    ((PlayActivity) getActivity()).showImportantVideoInfoDialog(
                            this.mReallyImportantTeaser, false);
                } else if (this.mReallyImportantTeaser.getVideo() != null) {
                    ((PlayActivity) getActivity()).playVideo(
                            this.mReallyImportantTeaser.getVideo().getId(), 0, true);
                }
                break;
        }
    }

    @Override
    public void onResponse(RequestFuture<?> request, ImportantTeaser response) {
        // A null response changes nothing and schedules no further update from this call.
        if (response != null) {
            setImportantTeaser(response);

            if (response.getVideo() != null) {
                mRoot.findViewById(R.id.img_teaser_ic_external).setVisibility(View.GONE);
                mRoot.findViewById(R.id.img_teaser_link_preview).setVisibility(View.GONE);

                // After the timeout, the countdown is hidden and watch-now is shown only when the
                // playable video id is nonzero. Otherwise the countdown is set to stop at the
                // timeout time.
                if (response.getLivePlayableVideoWithTimeout().hasTimedOut()) {
                    mRoot.findViewById(R.id.txt_cound_down_title).setVisibility(View.GONE);
                    mRoot.findViewById(R.id.count_down).setVisibility(View.GONE);
                    mRoot.findViewById(R.id.btn_watch_now).setVisibility(
                            response.getLivePlayableVideoWithTimeout().getVideoId() == 0
                                    ? View.GONE : View.VISIBLE);
                } else {
                    // A link teaser before may have hidden the countdown.
                    mRoot.findViewById(R.id.txt_cound_down_title).setVisibility(View.VISIBLE);
                    mRoot.findViewById(R.id.count_down).setVisibility(View.VISIBLE);
                    mCountDown.setStopsAt(response.getLivePlayableVideoWithTimeout()
                            .getTimeOutAt());
                }

                final boolean dismissedTeaser = UserManager
                        .isDissmissedTeaser(String.valueOf(response.getVideo().getId()));
                setVisible(!dismissedTeaser);
                // updateDelayed clears the queue, so a positive expected-change delay replaces the
                // refresh delay even if it is longer. Refresh 60 000 with expected 5 000 gives the
                // next request in 5 s; refresh 10 000 with expected 30 000 gives 30 s.
                updateDelayed(response.getRefreshTimeoutMillis());

                if (response.getLivePlayableVideoWithTimeout()
                        .getExpectedChangeTimeoutMillis() > 0) {
                    updateDelayed(
                            response.getLivePlayableVideoWithTimeout()
                                    .getExpectedChangeTimeoutMillis());
                }
            } else if (response.getLinkUrl() != null) {
                mRoot.findViewById(R.id.txt_cound_down_title).setVisibility(View.GONE);
                mRoot.findViewById(R.id.btn_watch_now).setVisibility(View.GONE);
                mRoot.findViewById(R.id.count_down).setVisibility(View.GONE);
                mRoot.findViewById(R.id.img_teaser_ic_external).setVisibility(View.VISIBLE);
                mRoot.findViewById(R.id.img_teaser_link_preview).setVisibility(View.VISIBLE);

                // A transparent placeholder stands in while Picasso loads the poster into the
                // preview image.
                Picasso.with(getActivity())
                        .load(response.getPosterUrl())
                        .placeholder(android.R.color.transparent)
                        .into(((ImageView) mRoot.findViewById(R.id.img_teaser_link_preview)));

                final boolean dismissedTeaser = UserManager.isDissmissedTeaser(
                        response.getLinkUrl());
                setVisible(!dismissedTeaser);
                updateDelayed(response.getRefreshTimeoutMillis());
            } else  {
                // The response has neither a video nor a link, but setImportantTeaser already
                // stored it, so clicks see it while the retry waits. The views keep their previous
                // state.
                updateDelayed(ON_UPDATE_FAILURE_DELAY);
            }
        }
    }

    @Override
    public void onError(RequestFuture<?> request, Throwable cause) {
        // Every request failure is retried after the fixed delay, as long as the fragment is not
        // paused.
        updateDelayed(ON_UPDATE_FAILURE_DELAY);
    }
}
