/*
 * Dialog presenting one Video's details: program, season and episode, title, description, runtime,
 * dates, subtitle status, poster, and whether it can be watched. updateEpisodeInfo fills every
 * view from the video. While the dialog is shown it is registered with LiveStreamManager, and each
 * live-video callback re-runs updateEpisodeInfo with the stored video. On that re-run the watch
 * button is relabelled when the video is the current live stream. Tracking starts in show and
 * stops in hide, dismiss and cancel.
 */
package se.evtetra.app.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Iterator;
import java.util.List;

import se.evtetra.R;
import se.evtetra.api.model.Video;
import se.evtetra.manager.LiveStreamManager;
import se.evtetra.manager.UserManager;
import se.evtetra.util.Util;

public class EpisodeInfoDialog extends BaseDialog implements LiveStreamManager.OnLiveVideoListener
{
    /**
     * The last video passed to updateEpisodeInfo. The live callbacks redraw from it and do nothing
     * while it is null.
     */
    private Video mCurrentVideo = null;
    /**
     * Poster width in pixels requested through Util.getImageUrlWithSize.
     */
    private int mImageWidth;
    private boolean mIsSlim;

    public EpisodeInfoDialog(Context context, boolean slim)
    {
        super(context);
        setContentView(R.layout.dialog_content_info);

        findViewById(R.id.btn_premium_info).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new AboutPremiumDialog(getContext()).show();
            }
        });

        mImageWidth = context.getResources().getDimensionPixelSize(R.dimen.list_image_width);

        // Slim mode anchors the window to the bottom of the screen. The flag is otherwise only
        // reported by isSlim.
        if(slim)
            getWindow().setGravity(Gravity.BOTTOM);

        mIsSlim = slim;
    }

    public boolean isSlim()
    {
        return mIsSlim;
    }

    /**
     * The listener is attached to the watch button, so the caller decides what watching does.
     */
    public void setOnWatchEpisodeClickListener(View.OnClickListener listener)
    {
        findViewById(R.id.btn_episode_view).setOnClickListener(listener);
    }

    public void updateEpisodeInfo(Video video)
    {
        // If the show name view cannot be found, nothing is updated, not even mCurrentVideo.
        if(findViewById(R.id.info_show_name) != null)
        {
            mCurrentVideo = video;

            ViewGroup containerContent = (ViewGroup) findViewById(R.id.container_content);
            // Shows the content and hides the progress indicator, leaving the loading state.
            containerContent.setVisibility(View.VISIBLE);
            findViewById(R.id.container_progress).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.info_show_name)).setText(video.getProgram().getName());
            ((TextView) findViewById(R.id.info_episode_info)).setText(Util.formatSeasonEpisodeText(getContext(), video.getSeasonNumber(), video.getEpisodeNumber()));
            ((TextView) findViewById(R.id.info_episode_title)).setText(video.getTitle());
            ((TextView) findViewById(R.id.info_episode_description)).setText(video.getDescription());
            ((TextView) findViewById(R.id.info_episode_runtime)).setText(Util.formatDuration(video.getLength()));

            // A timestamp of 0 means there is no broadcast date, so that row is hidden. Otherwise
            // the label uses the future wording when the date is later than now.
            if(video.getShownOnTvDateTimestamp() == 0)
                findViewById(R.id.container_broadcast_date).setVisibility(View.GONE);
            else
            {
                ((TextView) findViewById(R.id.info_episode_broadcast_date_label)).setText(video.getShownOnTvDateTimestamp() > System.currentTimeMillis() ? R.string.flow_info_broadcast_future_date_title : R.string.flow_info_broadcast_date_title);
                ((TextView) findViewById(R.id.info_episode_broadcast_date)).setText(Util.formatDate(video.getShownOnTvDateTimestamp()));
                findViewById(R.id.container_broadcast_date).setVisibility(View.VISIBLE);
            }

            final boolean hasLastDate = (video.getPlayableUntilTimestamp() != 0);
            if(hasLastDate)
                ((TextView) findViewById(R.id.info_episode_last_date)).setText(Util.formatDate(video.getPlayableUntilTimestamp()));
            findViewById(R.id.container_available_until).setVisibility(hasLastDate ? View.VISIBLE : View.GONE);
            // The closed caption row takes the alternate colour when the available-until row is
            // shown, and bg_base otherwise.
            findViewById(R.id.container_closed_caption_available).setBackgroundColor(getContext().getResources().getColor(hasLastDate ? R.color.bg_alternate : R.color.bg_base));

            ((TextView) findViewById(R.id.info_episode_closed_caption_available)).setText(video.hasSubtitle() ? R.string.yes : R.string.no);

            // A video is watchable only if it has streams and is not premium-locked. Example: a
            // premium video with streams and a non-subscriber gives false, so the not-available
            // view appears and the watch button hides.
            final boolean videoAvailable = !(video.isPremium() && !UserManager.isPremiumSubscriber()) && video.hasStreams();
            findViewById(R.id.video_not_available_view).setVisibility(videoAvailable ? View.GONE : View.VISIBLE);
            findViewById(R.id.btn_episode_view_container).setVisibility(videoAvailable ? View.VISIBLE : View.GONE);

            TextView btnWatch = (TextView) findViewById(R.id.btn_episode_view);

            Video activeLiveVideo = LiveStreamManager.INSTANCE.getLastVideo();
            // Ids are compared, so a different Video object for the same episode still counts as
            // the current live stream.
            final boolean isCurrentLiveStream = (activeLiveVideo != null && video.getId() == activeLiveVideo.getId());
            if(isCurrentLiveStream)
                btnWatch.setText(R.string.flow_info_watch_episode_live);
            else
                btnWatch.setText(R.string.flow_info_watch_episode);

            findViewById(R.id.premium_info_container).setVisibility(video.isPremium() && !UserManager.isPremiumSubscriber() ? View.VISIBLE : View.GONE);

            if(!videoAvailable)
            {
                String reasonString;

                // If the video has streams, the only remaining cause is the premium lock.
                // Otherwise the video's own reasons are listed.
                if(video.hasStreams())
                    reasonString = getContext().getResources().getString(R.string.video_not_available_reason_premium_required);
                else
                {
                    StringBuilder reasonBuilder = new StringBuilder();
                    final List<String> reasons = video.getReasonsForNoStreams();

                    if(reasons != null)
                    {
                        // Each reason becomes a line starting with "- ", with newlines only
                        // between items. For example, [A, B] gives "- A\n- B". A null list leaves
                        // the text empty.
                        for(Iterator<String> iterator = reasons.iterator(); iterator.hasNext();)
                        {
                            reasonBuilder.append("- ").append(iterator.next());
                            if(iterator.hasNext())
                                reasonBuilder.append("\n");
                        }
                    }

                    reasonString = reasonBuilder.toString();
                }
                ((TextView) findViewById(R.id.txt_video_not_available_reason)).setText(reasonString);
            }

            // The transparent placeholder keeps the image area blank until Picasso has loaded the
            // sized poster.
            Picasso.with(getContext()).load(Util.getImageUrlWithSize(video.getPosterUrl(), mImageWidth)).placeholder(android.R.color.transparent).into((ImageView) findViewById(R.id.info_show_graphic));

            // Alternate the background of the visible rows after the header views
            boolean alternate = false;
            // Starts at child 3 and stops before the last child, so those children keep their own
            // backgrounds. Only visible rows toggle the colour, and the first one gets bg_base.
            for(int n = 3; n < containerContent.getChildCount() - 1; n++)
            {
                View child = containerContent.getChildAt(n);

                if(child.getVisibility() != View.VISIBLE) continue;

                child.setBackgroundColor(getContext().getResources().getColor(alternate ? R.color.bg_alternate : R.color.bg_base));
                alternate = !alternate;
            }
        }
    }

    @Override
    public void onLiveVideoChanged(Video video)
    {
        // Both callbacks ignore their argument and redraw from mCurrentVideo, so the watch label
        // follows what LiveStreamManager now reports.
        if(isShowing() && mCurrentVideo != null)
            updateEpisodeInfo(mCurrentVideo);
    }

    @Override
    public void onLiveVideoUpdated(Video video)
    {
        if(isShowing() && mCurrentVideo != null)
            updateEpisodeInfo(mCurrentVideo);
    }

    @Override
    public void show()
    {
        super.show();

        // Tracking begins only after the dialog is shown. Hide, dismiss and cancel each stop it
        // before their superclass call.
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
