/*
 * Dialog for an ImportantTeaser that shows its title, text, poster, premium lock state and a
 * countdown to when its live video becomes playable. updateInfo fills the views. If the teaser's
 * timeout has not passed yet, updateInfo starts the countdown; otherwise it hides the countdown at
 * once. When the countdown finishes, its listener relabels the action button in the same way.
 * While shown, the dialog is registered with LiveStreamManager and re-runs updateInfo with the
 * stored teaser on each live-video callback.
 */
package se.evtetra.app.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import se.evtetra.R;
import se.evtetra.api.model.Video;
import se.evtetra.api.model.response.importantteaser.ImportantTeaser;
import se.evtetra.manager.LiveStreamManager;
import se.evtetra.manager.UserManager;
import se.evtetra.util.Util;
import se.evtetra.widget.CountDownTextView;

public class ImportantVideoInfoDialog extends BaseDialog implements LiveStreamManager.OnLiveVideoListener
{
    /**
     * The last teaser accepted by updateInfo, read by the countdown listener and by the live
     * callbacks.
     */
    private ImportantTeaser mCurrentTeaser = null;
    private int mImageWidth;
    private CountDownTextView mCountdown;
    private boolean mIsSlim;

    public ImportantVideoInfoDialog(Context context, boolean slim)
    {
        super(context);
        setContentView(R.layout.dialog_important_video_teaser_info);

        // Poster width in pixels passed to Util.getImageUrlWithSize.
        mImageWidth = context.getResources().getDimensionPixelSize(R.dimen.poster_image_large);
        mCountdown = (CountDownTextView)findViewById(R.id.count_down);
        // The trailing space separates the "starts in" prefix from the countdown text.
        mCountdown.setPrefix(context.getString(R.string.starts_in) + " ");
        mCountdown.setOnCountDownFinishedListener(new CountDownTextView.OnCountDownFinishedListener()
        {
            @Override
            public void onCountDownFinished()
            {
                findViewById(R.id.countdown_container).setVisibility(View.GONE);
                // As in updateInfo: watching is offered only for a video id other than 0.
                ((TextView) findViewById(R.id.btn_episode_view)).setText(mCurrentTeaser != null && mCurrentTeaser.getLivePlayableVideoWithTimeout().getVideoId() != 0 ? R.string.dialog_watch_now : R.string.dialog_close);
            }
        });

        findViewById(R.id.btn_premium_info).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new AboutPremiumDialog(getContext()).show();
            }
        });

        if(slim)
            getWindow().setGravity(Gravity.BOTTOM);

        mIsSlim = slim;
    }

    public boolean isSlim()
    {
        return mIsSlim;
    }

    public void setOnWatchEpisodeClickListener(View.OnClickListener listener)
    {
        findViewById(R.id.btn_episode_view).setOnClickListener(listener);
    }

    public void updateInfo(ImportantTeaser teaser)
    {
        // Returns without changes when the layout is missing, the teaser is null or the teaser has
        // no video, so mCurrentTeaser keeps its previous value.
        if(findViewById(R.id.txt_title) == null || teaser == null || teaser.getVideo() == null)
            return;

        mCurrentTeaser = teaser;

        if(mCurrentTeaser != null)
        {
            final boolean premium = teaser.getVideo() != null && teaser.getVideo().isPremium();
            // Example: a premium video and a non-subscriber give true, which shows the
            // not-available and premium info views and hides the action button.
            final boolean premiumNotSubscribed = premium && !UserManager.isPremiumSubscriber();

            findViewById(R.id.video_not_available_view).setVisibility(premiumNotSubscribed ? View.VISIBLE : View.GONE);
            ((TextView) findViewById(R.id.txt_video_not_available_reason)).setText(getContext().getResources().getString(R.string.video_not_available_reason_premium_required));
            findViewById(R.id.premium_info_container).setVisibility(premiumNotSubscribed ? View.VISIBLE : View.GONE);
            findViewById(R.id.btn_episode_view).setVisibility(premiumNotSubscribed ? View.GONE : View.VISIBLE);

            ((TextView) findViewById(R.id.txt_title)).setText(teaser.getTitle());
            ((TextView) findViewById(R.id.txt_description)).setText(teaser.getText());

            // Once the timeout has passed, the button offers watching if the video id is not 0 and
            // closing otherwise. Before that, the button reads close and the countdown runs until
            // getTimeOutAt.
            if (teaser.getLivePlayableVideoWithTimeout().hasTimedOut())
            {
                findViewById(R.id.countdown_container).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.btn_episode_view)).setText(teaser.getLivePlayableVideoWithTimeout().getVideoId() != 0 ? R.string.dialog_watch_now : R.string.dialog_close);
            } else {
                ((TextView) findViewById(R.id.btn_episode_view)).setText(R.string.dialog_close);
                mCountdown.setStopsAt(teaser.getLivePlayableVideoWithTimeout().getTimeOutAt());
            }
        }

        // The poster URL comes from the teaser itself, not from its video, sized to the large
        // poster width.
        Picasso.with(getContext()).load(Util.getImageUrlWithSize(teaser.getPosterUrl(), mImageWidth)).placeholder(android.R.color.transparent).into((ImageView) findViewById(R.id.info_show_graphic));
    }

    @Override
    public void onLiveVideoChanged(Video video)
    {
        // Live-video events ignore the video passed in and redraw from the stored teaser, which
        // refreshes the premium and countdown state.
        if(isShowing() && mCurrentTeaser != null && mCurrentTeaser.getVideo() != null)
            updateInfo(mCurrentTeaser);
    }

    @Override
    public void onLiveVideoUpdated(Video video)
    {
        if(isShowing() && mCurrentTeaser != null && mCurrentTeaser.getVideo() != null)
            updateInfo(mCurrentTeaser);
    }

    @Override
    public void show()
    {
        super.show();

        // Pairs with stopTracking in hide, dismiss and cancel, each of which runs before its
        // superclass call.
        LiveStreamManager.INSTANCE.beginTracking(this);
    }

    @Override
    public void hide()
    {
        LiveStreamManager.INSTANCE.stopTracking(this);

        super.hide();
    }

    @Override
    public void dismiss()
    {
        LiveStreamManager.INSTANCE.stopTracking(this);

        super.dismiss();
    }

    @Override
    public void cancel()
    {
        LiveStreamManager.INSTANCE.stopTracking(this);

        super.cancel();
    }
}
