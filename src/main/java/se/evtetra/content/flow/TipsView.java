/*
 * A list page that shows the video articles from the mobile start content, using the
 * ListContentView base for fetching and display. Each constructor calls start once the base view
 * is built. When an adapter already exists, new content replaces the adapter's items in place
 * instead of going through the base setContent.
 */
package se.evtetra.content.flow;

import android.content.Context;
import android.util.AttributeSet;

import java.util.concurrent.Future;

import se.evtetra.api.communicator.Communicator;
import se.evtetra.api.listener.CancelableProgressResponseListener;
import se.evtetra.api.model.VideoArticle;
import se.evtetra.api.model.response.MobileStartContent;
import se.evtetra.content.common.ListContentView;
import se.evtetra.widget.adapter.ArrayAdapterExt;
import se.evtetra.widget.adapter.VideoArticleAdapter;
import se.evrato.droidkit.util.Logger;

public class TipsView extends ListContentView<MobileStartContent, VideoArticle> {

    public TipsView(Context context) {
        super(context);
        start();
    }

    public TipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        start();
    }

    public TipsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        start();
    }

    @Override
    protected Future<MobileStartContent> fetchContent(CancelableProgressResponseListener<MobileStartContent> listener) {
        // The same start-content request as LatestEpisodesView; this page uses only the video
        // articles.
        return Communicator.getMobileStartContent(listener, true);
    }

    @Override
    protected ArrayAdapterExt<VideoArticle> makeAdapter(MobileStartContent content) {
        Logger.d("TipsView", "Content length:" + content.getVideoArticles());
        // The adapter is built over the video articles of the first loaded content.
        return new VideoArticleAdapter(getContext(), content.getVideoArticles());
    }

    @Override
    protected void setContent(MobileStartContent content) {
        // mListAdapter is the base class's adapter. Reusing it keeps the current list widget
        // attached while its items are swapped. Null content, or no adapter yet, falls through to
        // the base implementation.
        if (mListAdapter != null && content != null) {
            mListAdapter.clear();
            mListAdapter.addAll(content.getVideoArticles());
        } else {
            super.setContent(content);
        }
    }
}
