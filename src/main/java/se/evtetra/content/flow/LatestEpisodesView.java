/*
 * A list page that loads the mobile start content and shows its new-episode videos. Fetching,
 * adapter creation and the refresh cycle come from the ListContentView base. Each constructor
 * calls start once the base view is built.
 */
package se.evtetra.content.flow;

import android.content.Context;
import android.util.AttributeSet;

import java.util.concurrent.Future;

import se.evtetra.api.communicator.Communicator;
import se.evtetra.api.listener.CancelableProgressResponseListener;
import se.evtetra.api.model.Video;
import se.evtetra.api.model.response.MobileStartContent;
import se.evtetra.content.common.ListContentView;
import se.evtetra.widget.adapter.ArrayAdapterExt;
import se.evtetra.widget.adapter.VideoAdapterLatestEpisodes;

public class LatestEpisodesView extends ListContentView<MobileStartContent, Video> {
    /**
     * 5 × 60 × 1000 = 300000 ms, so content counts as stale after five minutes.
     */
    public static final long REFRESH_TIMEOUT_MILLIS = 5 * 60*1000;

    //
    // Constructor
    //

    public LatestEpisodesView(Context context) {
        super(context);
        init();
    }

    public LatestEpisodesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LatestEpisodesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Runs after the base constructor, so loading begins as soon as the view is created.
        start();
    }

    @Override
    public long getRefreshTimeoutMillis(MobileStartContent content) {
        // The same timeout applies whatever content arrived.
        return REFRESH_TIMEOUT_MILLIS;
    }

    @Override
    protected Future<MobileStartContent> fetchContent(CancelableProgressResponseListener<MobileStartContent> listener) {
        // Fetches the same start content as TipsView; each page takes its own part of the
        // response.
        return Communicator.getMobileStartContent(listener, true);
    }

    @Override
    protected ArrayAdapterExt<Video> makeAdapter(MobileStartContent content) {
        return new VideoAdapterLatestEpisodes(getContext(), content.getNewEpisodeVideos());
    }

}
