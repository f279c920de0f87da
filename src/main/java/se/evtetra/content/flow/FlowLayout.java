/*
 * A three-page start screen built on a ViewPager with a tab indicator. Its pages are a now-playing
 * info view, a latest-episodes list and a tips list. init inflates the layout, builds the pages
 * into mViews in the order of the PAGE_ constants and gives that same list to PageAdapter, so a
 * pager position indexes straight into it. refresh and clear are forwarded to the two list pages,
 * either to both or only to the selected one. Player mode changes rename the first tab and jump
 * back to it, and each page selection is reported to the page's visibility callback and to
 * analytics.
 */
package se.evtetra.content.flow;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.viewpagerindicator.TabPageIndicator;
import com.viewpagerindicator.TitleProvider;

import java.util.ArrayList;
import java.util.List;

import se.evtetra.R;
import se.evtetra.content.common.ContentView;
import se.evtetra.graphics.drawable.CrossfadeDrawable;
import se.evtetra.manager.ChannelManager;
import se.evtetra.stat.ComScore;
import se.evtetra.stat.GAHelper;
import se.evtetra.stat.view.VisiblePageTracker;
import se.evtetra.util.Util;
import se.evtetra.widget.video.player.IPlayer;
import se.evtetra.widget.video.player.OnModeChangeListener;
import se.evrato.droidkit.adapter.ViewPagerAdapter;

public class FlowLayout extends LinearLayout implements ComScore.StatsPage, OnModeChangeListener, ViewPager.OnPageChangeListener {

    /**
     * Page positions. They must match the order in which init adds views to mViews, because
     * getTitle, getPageView and onPageSelected all treat a position as a list index.
     */
    public static final int PAGE_NOW_PLAYING = 0;
    public static final int PAGE_LATEST_EPISODES = 1;
    public static final int PAGE_TIPS = 2;

    //
    // Variables
    //
    private int mMode = IPlayer.MODE_DEFAULT;
    private ViewPager mViewPager;
    private PageAdapter mAdapter;
    private View mNowPlayingView;
    private LatestEpisodesView mLatestEpisodeView;
    private TipsView mTipsView;
    /**
     * Shared with PageAdapter. Index 0 is the now-playing view, 1 the latest episodes and 2 the
     * tips.
     */
    private List<View> mViews;
    private View mLineupBackgroundPortrait;
    /**
     * Crossfades between per-channel lineup backgrounds. The active entry is chosen by the current
     * channel's ordinal.
     */
    private CrossfadeDrawable mLineupBg;
    private TabPageIndicator mTabPageIndicator;

    //
    // Constructor
    //

    public FlowLayout(Context context) {
        super(context);
        init();
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        VisiblePageTracker.addPage(this);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With this layout as the root, the inflated children attach directly to it. This must
        // happen before the findViewById calls below.
        inflater.inflate(R.layout.play_content_flow, this);

        //
        // Lineup background
        //

        mLineupBackgroundPortrait = findViewById(R.id.lineup_background);

        mLineupBg = new CrossfadeDrawable(getContext(), ChannelManager.Resources.Drawables.getLineupPortraitBackgrounds());
        mLineupBackgroundPortrait.setBackgroundDrawable(mLineupBg);

        // Shows the current channel's background from the start. A later channel switch needs
        // another call to updateLineupBackground.
        updateLineupBackground();

        //
        // ViewPager
        //

        mViewPager = (ViewPager)findViewById(R.id.view_pager);
        mViews = new ArrayList<>();

        // Inflated without a parent so that the ViewPager becomes its parent when the adapter adds
        // it.
        mNowPlayingView = inflater.inflate(R.layout.flow_content_info, null);
        mNowPlayingView.findViewById(R.id.video_not_available_view).setVisibility(GONE);
        mNowPlayingView.findViewById(R.id.btn_episode_view).setVisibility(GONE);
        Util.setOverScrollDrawables(mNowPlayingView.findViewById(R.id.scroll_view));
        mViews.add(mNowPlayingView);

        // Reports itself as shown only while it is the selected page. All pages stay attached
        // offscreen, so super.isShown alone would be true for unselected pages.
        mLatestEpisodeView = new LatestEpisodesView(getContext()) {
            @Override
            public boolean isShown() {
                return super.isShown() && FlowLayout.this.getCurrentPage() == this;
            }
        };
        mLatestEpisodeView.setId(R.id.contentview_latest_episodes);
        mViews.add(mLatestEpisodeView);

        mTipsView = new TipsView(getContext()) {
            @Override
            public boolean isShown() {
                return super.isShown() && FlowLayout.this.getCurrentPage() == this;
            }
        };
        mTipsView.setId(R.id.contentview_tips);
        mViews.add(mTipsView);

        mAdapter = new PageAdapter();
        mViewPager.setAdapter(mAdapter);
        // A limit of 3 covers every page, so no page is destroyed while swiping. This is why the
        // isShown overrides above are needed to single out the selected page.
        mViewPager.setOffscreenPageLimit(3);

        mTabPageIndicator = (TabPageIndicator)findViewById(R.id.titles);
        mTabPageIndicator.setViewPager(mViewPager);
        // The listener is set on the indicator, after setViewPager, so that page changes reach
        // onPageSelected through the indicator.
        mTabPageIndicator.setOnPageChangeListener(this);
    }

    //
    // Getters
    //

    public View getPageView(int position) {
        // Positions outside 0 to 2 throw IndexOutOfBoundsException.
        return mViews.get(position);
    }

    //
    // Actions
    //

    public void setCurrentPage(int position) {
        // Jumps straight to the page without the smooth-scroll animation.
        mViewPager.setCurrentItem(position, false);
    }

    public void refresh(boolean force) {
        refresh(force, false);
    }

    /**
     * With onlyVisible false, both lists refresh. With true, only the selected list refreshes; if
     * the now-playing page is selected, only the adapter notification happens.
     */
    public void refresh(boolean force, boolean onlyVisible) {
        mAdapter.notifyDataSetChanged();

        if (getCurrentPage() == mLatestEpisodeView || !onlyVisible) {
            mLatestEpisodeView.refresh(force);
        }
        if (getCurrentPage() == mTipsView || !onlyVisible) {
            mTipsView.refresh(force);
        }
    }

    /**
     * True while either list is still loading. The now-playing page is not checked.
     */
    public boolean isLoading() {
        return mLatestEpisodeView.isLoading() ||
               mTipsView.isLoading();
    }

    //
    // Getters
    //

    public View getCurrentPage() {
        return getPageView(getCurrentItem());
    }

    public int getCurrentItem() {
        return mViewPager.getCurrentItem();
    }

    @Override
    public String getPageName() {
        // Returns the same stats name whichever page is selected.
        return getContext().getString(R.string.comscore_page_name_start);
    }

    //
    // Class
    //

    private class PageAdapter extends ViewPagerAdapter<View> implements TitleProvider {

        //
        // Constructor
        //

        public PageAdapter() {
            // Passes mViews itself, so the adapter and the layout work on one list.
            super(FlowLayout.this.getContext(), FlowLayout.this.mViews);
        }

        //
        // TitleProvider
        //

        @Override
        public String getTitle(int position) {
            Resources res = FlowLayout.this.getResources();
            String title = null;

            // Positions outside 0 to 2 return null. In lineup mode, page 0 shows the lineup title.
            switch (position) {
                case PAGE_NOW_PLAYING:
                    title = res.getString(mMode == IPlayer.MODE_LINEUP ?
                            R.string.flow_pager_title_info_lineup :
                            R.string.flow_pager_title_info);
                    break;
                case PAGE_LATEST_EPISODES:
                    title = res.getString(R.string.flow_pager_title_latest_episodes);
                    break;
                case PAGE_TIPS:
                    title = res.getString(ChannelManager.Resources.Strings.getFlowTipsTitle());
                    break;
            }

            return title;
        }

        //
        // ViewPagerAdapter
        //

        @Override
        public View getView(int position, View convertView) {
            // Ignores convertView and returns the page built in init, since every page is created
            // once and kept.
            return mViews.get(position);
        }
    }

    //
    // Accessors
    //

    public View getNowPlayingView() {
        return mNowPlayingView;
    }

    public View getLatestEpisodesView() {
        return mLatestEpisodeView;
    }

    public View getTipsView() {
        return mTipsView;
    }

    @Override
    public void onModeChanged(int mode) {
        // Stored first, because getTitle reads mMode when the indicator rebuilds its tabs.
        mMode = mode;
        // Rebuilds the tabs so that page 0 switches between the lineup title and the info title.
        mTabPageIndicator.notifyDataSetChanged();
        // Every mode change, in either direction, returns the pager to the now-playing page.
        setCurrentPage(PAGE_NOW_PLAYING);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        View v = getPageView(position);
        // Only ContentView pages get the callback, with their own current visibility value. Their
        // isShown result may have changed with the selection, because of the overrides in init.
        if (v instanceof ContentView) {
            ((ContentView<?>)v).onVisibilityChanged(v, v.getVisibility());
        }

        // Each selection is tracked as a start-page click event. A position outside 0 to 2 tracks
        // nothing.
        if (position == FlowLayout.PAGE_NOW_PLAYING) {
            GAHelper.trackStartPage(getContext(), GAHelper.StartPageEvents.CLICK_NOW_PLAYING);
        } else if (position == FlowLayout.PAGE_LATEST_EPISODES) {
            GAHelper.trackStartPage(getContext(), GAHelper.StartPageEvents.CLICK_LATEST_EPISODES);
        } else if (position == FlowLayout.PAGE_TIPS) {
            GAHelper.trackStartPage(getContext(), GAHelper.StartPageEvents.CLICK_SUGGESTIONS);
        }
    }

    //
    // Actions
    //

    public void clear() {
        clear(false);
    }

    public void clear(boolean onlyVisible) {
        // Same rule as refresh: either both lists are cleared, or only the one that is selected.
        if (getCurrentPage() == mLatestEpisodeView || !onlyVisible) {
            mLatestEpisodeView.clear();
        }
        if (getCurrentPage() == mTipsView || !onlyVisible) {
            mTipsView.clear();
        }
    }

    public void updateLineupBackground() {
        // The drawable index is the channel's enum ordinal, so the list of lineup backgrounds must
        // follow the order of the channel enum.
        mLineupBg.setActive(ChannelManager.getCurrentChannel().ordinal());
    }
}
