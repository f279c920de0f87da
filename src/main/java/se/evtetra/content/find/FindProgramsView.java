/*
 * Shows a searchable list of programs fetched from the server and fetches again whenever the live
 * video changes, so each program's now-playing information stays current. The overrides give the
 * base list view its layout, its request, a ProgramAdapter built from the response, and a way to
 * put later responses into the existing adapter. The text filter is kept in a field as well as
 * passed to the current adapter, so an adapter built later starts with the same filter. Listening
 * for live-video changes follows visibility: the view registers with the live stream manager while
 * it has a parent and is shown, and unregisters otherwise or when detached.
 */
package se.evtetra.content.find;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;

import java.util.concurrent.Future;

import se.evtetra.R;
import se.evtetra.api.communicator.Communicator;
import se.evtetra.api.listener.CancelableProgressResponseListener;
import se.evtetra.api.model.Program;
import se.evtetra.api.model.Video;
import se.evtetra.api.model.response.MobileFindProgramsContent;
import se.evtetra.content.common.ListContentView;
import se.evtetra.manager.LiveStreamManager;
import se.evtetra.util.Util;
import se.evtetra.widget.adapter.ArrayAdapterExt;
import se.evtetra.widget.adapter.ProgramAdapter;

public class FindProgramsView extends ListContentView<MobileFindProgramsContent, Program>
        implements LiveStreamManager.OnLiveVideoListener {
    /**
     * Starts null and outlives adapters: makeAdapter copies it into each new ProgramAdapter.
     */
    private String mTextFilter = null;

    public FindProgramsView(Context context) {
        super(context);
        init();
    }

    public FindProgramsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FindProgramsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * All three constructors go through here, so start runs exactly once per view whichever
     * constructor the layout inflater picks.
     */
    private void init() {
        this.start();
    }

    @Override
    protected void prepareLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.program_content_view, this);
    }

    @Override
    protected Future<MobileFindProgramsContent> fetchContent(
            CancelableProgressResponseListener<MobileFindProgramsContent> listener) {
        return Communicator.getMobileFindProgramsContent(listener, true);
    }

    /**
     * If no adapter exists yet, only the field is set and makeAdapter applies the filter once
     * content arrives.
     */
    public void setTextFilter(String textFilter) {
        mTextFilter = textFilter;
        ListAdapter adapter = getAdapter();
        if (adapter != null && adapter instanceof ProgramAdapter) {
            ((ProgramAdapter) adapter).setTextFilter(textFilter);
        }
    }

    public String getTextFilter() {
        return mTextFilter;
    }

    @Override
    protected ArrayAdapterExt<Program> makeAdapter(MobileFindProgramsContent content) {
        ProgramAdapter newAdapter = new ProgramAdapter(getContext(),
                Util.getProgramsFromMobileContent(content));
        newAdapter.setTextFilter(mTextFilter);
        return newAdapter;
    }

    /**
     * Once an adapter exists, new non-null content replaces its items in place, so the adapter and
     * its filter are kept; the first load and null content go to the base class instead.
     */
    @Override
    protected void setContent(MobileFindProgramsContent content) {
        if (mListAdapter != null && content != null) {
            mListAdapter.clear();
            mListAdapter.addAll(Util.getProgramsFromMobileContent(content));
        } else {
            super.setContent(content);
        }
    }

    @Override
    public String getPageName() {
        return getContext().getString(R.string.comscore_page_name_search);
    }

    public void onConnectivityChanged(boolean connectionAvailable) {

    }

    @Override
    public void onLiveVideoChanged(Video video) {
        // refresh the data in order to update the now-playing information for programs
        this.refresh(false);
    }

    @Override
    public void onLiveVideoUpdated(Video video) {

    }

    /**
     * Each visibility change updates the registration first and then asks the manager to update,
     * so a view that was just shown is already registered when the update runs.
     */
    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateLiveStreamTracker();
        LiveStreamManager.INSTANCE.update();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Off its window the view stops listening; attaching again calls onVisibilityChanged.
        LiveStreamManager.INSTANCE.stopTracking(this);
    }

    /**
     * registers/unregisters this view as a Video Listener for LiveStreamManager changes based on current visibility
     * status
     */
    public void updateLiveStreamTracker() {
        // Both checks are needed: isShown can still be true on a view that has been removed from
        // its parent.
        if (this.getParent() != null && isShown()) {
            LiveStreamManager.INSTANCE.beginTracking(this);
        } else {
            LiveStreamManager.INSTANCE.stopTracking(this);
        }
    }
}
