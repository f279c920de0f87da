/*
 * Shows one program in a view pager: a fixed info page first, then one page for each season that
 * has content, each season page holding an episode list. setProgram fills in the info page and
 * fetches the full program; the response rebuilds the pages from its season numbers. Two
 * timestamps, one taken when the fetch starts and one when the response arrives, let each season
 * page decide whether to build a new episode list, reuse its list, and show a loading state.
 * Episode clicks and the watch button go to the play activity given by setPlayActivity. Live video
 * changes update the watch button while the view is attached and shown.
 */
package se.evtetra.content.find;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.viewpagerindicator.TabPageIndicator;
import com.viewpagerindicator.TitleProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import se.evtetra.R;
import se.evtetra.api.communicator.Communicator;
import se.evtetra.api.communicator.request.RequestFuture;
import se.evtetra.api.listener.CancelableResponseListener;
import se.evtetra.api.model.Program;
import se.evtetra.api.model.Video;
import se.evtetra.app.activity.PlayActivity;
import se.evtetra.app.dialog.AboutPremiumDialog;
import se.evtetra.content.common.ListContentView;
import se.evtetra.content.common.OnListContentItemClickListener;
import se.evtetra.content.program.SeasonEpisodesListView;
import se.evtetra.manager.LiveStreamManager;
import se.evtetra.manager.UserManager;
import se.evtetra.stat.ComScore;
import se.evtetra.stat.view.VisiblePageTracker;
import se.evtetra.util.RibbonHelper;
import se.evtetra.util.Util;
import se.evrato.droidkit.adapter.ViewPagerAdapter;
import se.evrato.droidkit.util.Logger;

public class ProgramView extends LinearLayout implements View.OnClickListener, ComScore.StatsPage,
        LiveStreamManager.OnLiveVideoListener {
    private TextView mBtnWatchEpisode, mBtnFeaturedLink;
    private TextView mTxtDesc;

    private ImageView mImgProgram, mImgPremium;

    private PageAdapter mPageAdapter;
    private ViewPager mViewPager;
    private TabPageIndicator mViewPagerTitles;

    /**
     * Stays null until setProgram is called; refresh and updateWatchEpisodeButton do nothing while
     * it is null.
     */
    private Program mProgram = null;

    /**
     * Optional: without it, progress calls are skipped and episode clicks and playback only log an
     * error.
     */
    private PlayActivity mPlayActivity;

    // used to determine whether the season episode views need to be recreated or can be reused
    private long mFetchTimestamp = 0l;
    /**
     * Time in elapsedRealtime milliseconds when the last program response arrived; holders copy it
     * when created, so a holder whose copy is older was built for earlier data.
     */
    private long mDataTimestamp = 0l;

    private ViewHolder mInfoHolder;
    /**
     * The request in flight, cancelled by cancelRequests before each new fetch.
     */
    private Future<Program> mFuture;

    /**
     * -1 means no season is requested; it is not cleared after use, so each later response selects
     * that season again.
     */
    private int mPendingSeason = -1;

    /**
     * One pager page. The info page keeps a fixed view, and season pages create their episode list
     * lazily in getView.
     */
    public class ViewHolder {
        View view;
        String title;
        boolean isSeason = false;
        int seasonNumber = -1;
        long dataTimestamp = 0l;

        ViewHolder() {
            this.dataTimestamp = mDataTimestamp;
        }
    }

    @SuppressWarnings("rawtypes")
    private class PageAdapter extends ViewPagerAdapter<ViewHolder> implements TitleProvider,
            OnListContentItemClickListener<Video> {
        /**
         * Resource format plus a trailing space, filled with the season number in getTitle.
         */
        private String seasonHeaderFormat = "";

        public PageAdapter(List<ViewHolder> viewHolders) {
            super(ProgramView.this.getContext(), viewHolders);
            seasonHeaderFormat = ProgramView.this.getResources().getString(R.string.program_season_format) + " ";
        }

        @Override
        public String getTitle(int position) {
            final ViewHolder vh = getItem(position);
            final String title;

            if (vh.isSeason) {
                title = String.format(seasonHeaderFormat,
                        vh.seasonNumber);
            } else {
                title = vh.title;
            }

            return title;
        }

        /**
         * Three cases: the info page returns its fixed view; a season page without a view, or
         * created before the latest response, gets a new episode list; any other season page
         * reuses its list and refreshes its adapter.
         */
        @Override
        public View getView(int position, View convertView) {
            ViewHolder holder = getItem(position);
            View view = null;

            if (!holder.isSeason) {
                // use the static info view as-is
                view = holder.view;
            } else if (holder.view == null || holder.dataTimestamp < mDataTimestamp) {
                /*
                 * create a new season episode view if it doesn't exist or if
                 * the data fetch timestamp is older than the most recent
                 * data fetch timestamp
                 */
                SeasonEpisodesListView episodesView = new SeasonEpisodesListView(ProgramView.this.getContext(),
                        mProgram.getId(), holder.seasonNumber);
                view = episodesView;

                // only trigger a fake loading if the data fetch is outdated
                if (holder.dataTimestamp < mFetchTimestamp) {
                    episodesView.triggerFakeLoading();
                }

                episodesView.setOnContentItemClickListener(this);
                // Cached so the next getView for this page takes the reuse branch unless a newer
                // response has arrived.
                holder.view = view;
            } else {
                // update the episode view's adapter
                SeasonEpisodesListView episodesView = (SeasonEpisodesListView) holder.view;
                view = holder.view;

                // only trigger a fake loading if the data fetch is outdated
                if (holder.dataTimestamp < mFetchTimestamp) {
                    episodesView.triggerFakeLoading();
                }

                episodesView.refreshAdapter();
            }

            return view;
        }

        /**
         * Opens the episode info dialog for the clicked video through the play activity.
         */
        @Override
        public void onListContentItemClick(AdapterView<?> parent, View view, int position,
                                           long itemId, Video item) {
            if (mPlayActivity == null) {
                Logger.e("se.evtetra", "noPlayActivity set in ProgramView");
            } else {
                mPlayActivity.showEpisodeInfoDialog(item, false);
            }
        }
    }

    public ProgramView(Context context) {
        super(context);
        init();
    }

    public ProgramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgramView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setPlayActivity(PlayActivity playActivity) {
        mPlayActivity = playActivity;
    }

    /**
     * Gives the pager an empty adapter, adds the info page as page 0, binds the tab titles and
     * registers the view for statistics and live updates.
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View root = inflater.inflate(R.layout.program_view, this);

        mViewPager = (ViewPager) root.findViewById(R.id.view_pager);

        mPageAdapter = new PageAdapter(new ArrayList<ViewHolder>());

        mViewPager.setAdapter(mPageAdapter);

        // Inflated with no parent, so the view is not added to this layout; it appears only as a
        // pager page through the adapter.
        final View infoView = inflater
                .inflate(R.layout.program_view_content_synopsis, null);

        mTxtDesc = (TextView) infoView.findViewById(R.id.txt_program_desc);
        mImgProgram = (ImageView) infoView.findViewById(R.id.img);
        mBtnWatchEpisode = (TextView) infoView.findViewById(R.id.btn_watch_latest_episode);
        mBtnWatchEpisode.setOnClickListener(this);

        mBtnFeaturedLink = (TextView) infoView.findViewById(R.id.btn_featured_link);
        mBtnFeaturedLink.setOnClickListener(this);
        mImgPremium = (ImageView) infoView.findViewById(R.id.img_premium);
        // Created before any response, so its dataTimestamp is 0; isSeason false means getView
        // never replaces its view.
        mInfoHolder = new ViewHolder();
        mInfoHolder.isSeason = false;
        mInfoHolder.view = infoView;
        mInfoHolder.title = getContext().getString(R.string.program_info_title);
        mPageAdapter.add(mInfoHolder);
        mPageAdapter.notifyDataSetChanged();

        // The pager already has its adapter here; TabPageIndicator.setViewPager throws an
        // IllegalStateException on a pager without one.
        mViewPagerTitles = (TabPageIndicator) root.findViewById(R.id.titles);
        // TabPageIndicator 2.2.3 gives each tab weight 1, so the tabs share the indicator's width.
        mViewPagerTitles.setViewPager(mViewPager);

        // register statistics and livestreaming on this page
        VisiblePageTracker.addPage(this);
        // Registers unconditionally while the view is being built; updateLiveStreamTracker later
        // adjusts this to match visibility.
        LiveStreamManager.INSTANCE.beginTracking(this);
    }

    /**
     * Counts as new when either program is null or the ids differ. Example: setting id 42 twice
     * leaves hasNewProgram false, so the current page is kept, but the data is still fetched
     * again.
     */
    public void setProgram(Program program) {
        boolean hasNewProgram = false;

        if (program == null || mProgram == null || program.getId() != mProgram.getId()) {
            hasNewProgram = true;
        }

        mProgram = program;
        updateView(program, hasNewProgram);

        this.updateLiveStreamTracker();
    }

    public Program getProgram() {
        return mProgram;
    }

    /**
     * Refreshes the info page, tells visible list children to show loading, and on fresh data cuts
     * the pages back to the info page; every call ends with a new fetch.
     */
    private void updateView(Program program, boolean freshData) {
        mTxtDesc.setText(program.getDescription());

        // The featured link is shown only for the two program ids held in integer resources, each
        // with its own label; onClick picks the matching link by the same ids.
        if (program.getId() == this.getContext().getResources()
                .getInteger(R.integer.id_big_brother_int)) {
            mBtnFeaturedLink.setVisibility(View.VISIBLE);
            mBtnFeaturedLink.setText(R.string.program_view_btn_text_bigbrother);
        } else if (program.getId() == this.getContext().getResources()
                .getInteger(R.integer.id_em_kval_int)) {
            mBtnFeaturedLink.setVisibility(View.VISIBLE);
            mBtnFeaturedLink.setText(R.string.program_view_btn_text_emkval);
        } else {
            mBtnFeaturedLink.setVisibility(View.GONE);
        }

        // trigger fake-loading on each of the view pager's ListContentView children
        // this prevents the child views from remaining blank
        int count = mViewPager.getChildCount();
        // getChildCount covers only the page views the pager holds at the moment, not every page.
        for (int i = 0; i < count; i++) {
            View subView = mViewPager.getChildAt(i);
            if (subView instanceof ListContentView) {
                ((ListContentView<?, ?>) subView).triggerFakeLoading();
            }
        }

        updateWatchEpisodeButton(program);

        // The image is requested at the screen width in pixels, the width it is displayed at.
        int width = getResources().getDisplayMetrics().widthPixels;
        Picasso.with(getContext())
                .load(Util.getImageUrlWithSize(program.getPhotoUrl(), width))
                .placeholder(android.R.color.transparent)
                .into(mImgProgram);

        RibbonHelper.setRibbon(mImgPremium, program);

        // A different program drops the old season pages at once and returns to the info page, so
        // the old seasons are not shown while the fetch is in flight.
        if (freshData) {
            mPageAdapter.clear();
            mPageAdapter.add(mInfoHolder);
            mPageAdapter.notifyDataSetChanged();
            mViewPager.setCurrentItem(0, false);
        }

        mPageAdapter.notifyDataSetChanged();
        mViewPagerTitles.notifyDataSetChanged();

        fetchContent();
    }

    /**
     * Each call cancels the previous request, shows progress, records the start time and requests
     * the program; the response replaces the pages.
     */
    private void fetchContent() {
        // A fetch for the program shown before would answer with its seasons.
        cancelRequests();
        showProgress(true);

        // Reused season pages whose data is older than this time show loading in getView.
        mFetchTimestamp = SystemClock.elapsedRealtime();

        mFuture = Communicator.getProgram(mProgram.getId(), new CancelableResponseListener<Program>() {

            @Override
            public void onResponse(RequestFuture<?> request, Program result) {
                // Stamped before the holders are created, so each new holder carries this time and
                // getView builds a new episode list for it.
                mDataTimestamp = SystemClock.elapsedRealtime();
                List<Integer> seasonNumbers = result.getSeasonNumbersWithContent();

                // The info page always stays first, followed by the seasons in the order returned;
                // a null list leaves only the info page.
                mPageAdapter.clear();
                mPageAdapter.add(mInfoHolder);

                if (seasonNumbers != null) {
                    for (int seasonNumber : seasonNumbers) {
                        ViewHolder holder = new ViewHolder();
                        holder.seasonNumber = seasonNumber;
                        holder.isSeason = true;

                        mPageAdapter.add(holder);
                    }
                }

                // Saved before the reset because detaching the adapter and changing the limit both
                // lose them.
                int curPage = mViewPager.getCurrentItem();
                int limit = mViewPager.getOffscreenPageLimit();

                // Detaching and reattaching the adapter with a limit of 0 makes the pager drop its
                // page views and request new ones from getView.
                mViewPager.setAdapter(null);
                // set up offscreen view limit to 0 to trigger destruction of each view
                mViewPager.setOffscreenPageLimit(0);

                mViewPager.setAdapter(mPageAdapter);

                mPageAdapter.notifyDataSetChanged();
                mViewPagerTitles.notifyDataSetChanged();

                // Page 0 first, then the old index if it still exists: someone on page 3 whose new
                // program has only 2 pages ends up on the info page.
                mViewPager.setCurrentItem(0, false);
                if (curPage < mPageAdapter.getCount()) {
                    mViewPager.setCurrentItem(curPage, false);
                }

                // The info page's seasonNumber is -1, so with a pending season set it never
                // matches and only a season page can be selected.
                if (mPendingSeason != -1) {
                    for (int i = 0; i < mPageAdapter.getCount(); i++) {
                        ViewHolder page = mPageAdapter.getItem(i);
                        if (page != null && page.seasonNumber == mPendingSeason) {
                            mViewPager.setCurrentItem(i, false);
                            break;
                        }
                    }
                }

                // set the offscreen page limit to its previous limit
                mViewPager.setOffscreenPageLimit(limit);

                showProgress(false);
            }

            // Unless the request was cancelled or the view is hidden, each failure starts a new
            // fetch right away.
            @Override
            public void onError(RequestFuture<?> request, Throwable error) {
                Logger.w("se.evtetra", "Error downloading episode information:"
                        + error.getMessage());
                showProgress(false);

                // don't retry the operation if it has been cancelled
                // or the screen has been hidden
                if (!request.isCancelled() && isShown()) {
                    fetchContent();
                }
            }

            // Only logs; cancelRequests has already hidden the progress indicator.
            @Override
            public void onCancelled(RequestFuture<?> request, Throwable error) {
                Logger.d("se.evtetra", "Episode information opertation cancelled:"
                        + error.getMessage());
            }
        });
    }

    /**
     * Hides progress, then cancels the request in flight with interruption allowed; with no
     * earlier request only the progress is hidden.
     */
    public void cancelRequests() {
        showProgress(false);
        // cancel any pending fetch episode request
        if (mFuture != null) {
            mFuture.cancel(true);
        }
    }

    /**
     * Uses the activity's indeterminate progress indicator; does nothing without an activity.
     */
    private void showProgress(boolean show) {
        if (mPlayActivity != null) {
            mPlayActivity.setSupportProgressBarIndeterminateVisibility(show);
        }
    }

    /**
     * Watch button: a premium program for a non-subscriber opens the premium dialog; otherwise it
     * plays from position 0. Featured link: opens the link matching the program id.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_watch_latest_episode) {
            if (mProgram.isPremium() && !UserManager.isPremiumSubscriber()) {
                new AboutPremiumDialog(getContext()).show();
            } else {
                long videoId;

                // The last video from the live stream manager wins when it belongs to this
                // program, so a live broadcast is played ahead of the latest stored episode.
                Video last = LiveStreamManager.INSTANCE.getLastVideo();

                // get the latest episode so the user can watch it
                if (last != null
                        && last.getProgram() != null
                        && last.getProgram().getId() == mProgram.getId()) {
                    videoId = last.getId();
                } else {
                    videoId = mProgram.getLatestPlayableEpisodeVideoId();
                }

                if (mPlayActivity == null) {
                    Logger.e("se.evtetra", "VideoPlayer instance == null");
                } else {
                    mPlayActivity.playVideo(videoId, 0, true);
                }
            }
        } else if (v.getId() == R.id.btn_featured_link) {
            String url = null;
            if (mProgram.getId() == this.getContext().getResources()
                    .getInteger(R.integer.id_big_brother_int)) {
                url = this.getContext().getResources()
                        .getString(R.string.program_view_custom_link_bigbrother);
            } else if (mProgram.getId() == this.getContext().getResources()
                    .getInteger(R.integer.id_em_kval_int)) {
                url = getContext().getResources()
                        .getString(R.string.program_view_custom_link_emkval);
            }
            // ACTION_VIEW lets the system choose an app that can open the parsed link.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            getContext().startActivity(intent);
        }
    }

    @Override
    public String getPageName() {
        return null;
    }

    /**
     * Without invalidation only the watch button is updated; no data is fetched.
     */
    public void refresh() {
        refresh(false);
    }

    /**
     * Refreshes the view and optionally refetches the data invalidating the old
     * cached data.
     */
    public void refresh(boolean invalidateCache) {
        // With invalidateCache the same program goes back through setProgram, which keeps the
        // current pages (same id) but fetches again.
        if (mProgram != null) {
            if (invalidateCache) {
                setProgram(mProgram);
            }
            updateWatchEpisodeButton(mProgram);
        }
    }

    /**
     * Updates the watch episode button according to the program and the user's premium status.
     */
    protected void updateWatchEpisodeButton(Program program) {
        //ensure that the program is not null
        if (mProgram == null) {
            return;
        }

        final boolean latestEpisodeAvailable;
        // don't do subscriber-check for free shows
        if (mProgram.isPremium()) {
            latestEpisodeAvailable = UserManager.isPremiumSubscriber();
        } else {
            latestEpisodeAvailable = true;
        }

        // setBackgroundResource replaces the padding with the drawable's padding, so the current
        // padding is saved here and restored at the end.
        final int[] paddings = new int[]{mBtnWatchEpisode.getPaddingLeft(),
                mBtnWatchEpisode.getPaddingTop(),
                mBtnWatchEpisode.getPaddingRight(),
                mBtnWatchEpisode.getPaddingBottom()};

        // Three outcomes: a live program shows the live label; otherwise the latest label shows
        // only when there is at least one playable episode with a video id above 0; a premium
        // program for a non-subscriber always shows the premium label and background.
        if (latestEpisodeAvailable) {
            mBtnWatchEpisode.setBackgroundResource(R.drawable.btn_button);

            if (Util.isProgramLiveStreaming(program)) {
                mBtnWatchEpisode.setText(R.string.program_btn_play_latest_live);
                mBtnWatchEpisode.setVisibility(View.VISIBLE);
            } else {
                mBtnWatchEpisode.setText(R.string.program_btn_play_latest);

                if (program.getPlayableMobileEpisodesCount() > 0
                        && program.getLatestPlayableEpisodeVideoId() > 0l) {
                    mBtnWatchEpisode.setVisibility(VISIBLE);
                } else {
                    mBtnWatchEpisode.setVisibility(GONE);
                }
            }
        } else {
            mBtnWatchEpisode.setBackgroundResource(R.drawable.btn_premium);
            mBtnWatchEpisode.setText(R.string.btn_get_premium);
            mBtnWatchEpisode.setVisibility(VISIBLE);
        }
        mBtnWatchEpisode.setPadding(paddings[0], paddings[1], paddings[2], paddings[3]);
    }

    /**
     * Same order as in the list view: update the registration first, then ask the manager to
     * update.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        this.updateLiveStreamTracker();
        LiveStreamManager.INSTANCE.update();
    }

    /**
     * registers/unregisters this view as a Video Listener for LiveStreamManager changes based on current visibility
     * status
     */
    public void updateLiveStreamTracker() {
        // Both checks are needed because a detached view can still report isShown as true.
        if (this.getParent() != null && isShown()) {
            LiveStreamManager.INSTANCE.beginTracking(this);
        } else {
            LiveStreamManager.INSTANCE.stopTracking(this);
        }
    }

    @Override
    public void onLiveVideoChanged(final Video video) {
        // Callbacks that arrive while detached or hidden are ignored; the next visibility change
        // triggers a manager update again.
        if (getParent() == null || !isShown()) {
            return;
        }

        updateWatchEpisodeButton(mProgram);
    }

    @Override
    public void onLiveVideoUpdated(final Video video) {
        if (getParent() == null || !isShown()) {
            return;
        }

        updateWatchEpisodeButton(mProgram);
    }

    /**
     * Sets the season number whose page is selected once the program's seasons have been loaded.
     */
    public void setSeason(int seasonNum) {
        // Used only when the next program response arrives; -1 turns selection off.
        mPendingSeason = seasonNum;
    }
}
