package se.evtetra.content.live;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.concurrent.Future;

import se.evtetra.R;
import se.evtetra.api.communicator.Communicator;
import se.evtetra.api.listener.CancelableProgressResponseListener;
import se.evtetra.api.model.LiveEvent;
import se.evtetra.api.model.response.live.CurrentEvents;
import se.evtetra.content.common.ListContentView;
import se.evtetra.widget.adapter.ArrayAdapterExt;
import se.evtetra.widget.adapter.LiveEventAdapter;

/**
 * List view showing the current live events.
 */
public class LiveView extends ListContentView<CurrentEvents,LiveEvent> {

	private View mConnectionErrorView;

	/**
	 * Initialise an instance of LiveView.
	 * @param context	The Context the view is running in.
	 */
	public LiveView(Context context) {
		super(context);
		// Each constructor calls start() only after the superclass constructor has run.
		start();
	}

	/**
	 * Initialise an instance of LiveView.
	 * @param context	The Context the view is running in.
	 */
	public LiveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		start();
	}

	/**
	 * Initialise an instance of LiveView.
	 * @param context	The Context the view is running in.
	 */
	public LiveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		start();
	}

	@Override
	protected void prepareLayout() {
		super.prepareLayout();
		mConnectionErrorView = findViewById(R.id.network_error);
	}

	@Override
	protected Future<CurrentEvents> fetchContent(CancelableProgressResponseListener<CurrentEvents> listener) {
		return Communicator.Live.getCurrentEvents(listener, true);
	}

	public void onConnectivityChanged(boolean connected) {
	}

	@Override
	protected ArrayAdapterExt<LiveEvent> makeAdapter(CurrentEvents content) {
		return new LiveEventAdapter(getContext(), content.getLiveEvents());
	}

	@Override
	protected boolean shouldRefreshOnVisibilityChangedToVisible() {
		// Returning true makes the list fetch again each time the view becomes visible.
		return true;
	}

	@Override
	public String getPageName() {
		return getContext().getString(R.string.comscore_page_name_feed);
	}
	@Override
	public void updateState(Future<?> future) {
		super.updateState(future);
	}

	@Override
	protected void setContent(CurrentEvents content) {
		// Once an adapter exists, new events replace its items in place and the list keeps that
		// adapter. The first load, or a null result, is handled by the superclass instead.
		if (mListAdapter != null && content != null) {
			mListAdapter.clear();
			mListAdapter.addAll(content.getLiveEvents());
		} else {
			super.setContent(content);
		}
	}
}
