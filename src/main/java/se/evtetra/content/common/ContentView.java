/*
 * Shows content of type T, loaded asynchronously, in a ViewFlipper that switches among progress,
 * empty, error and content children. start() asks the subclass's fetchContent for a Future and
 * passes it an internal listener. That listener ignores callbacks for any request other than the
 * current one, stores content or errors, calls updateState to pick the child, then forwards to the
 * overridable callback hooks. A response that carries a positive refresh timeout arms a polling
 * handler, which forces a refresh once the deadline passes while the view is shown. Visibility
 * changes pause and resume that polling and can schedule a delayed refresh of stale content.
 */
package se.evtetra.content.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import se.evtetra.R;
import se.evtetra.api.communicator.request.RequestFuture;
import se.evtetra.api.listener.CancelableProgressResponseListener;
import se.evtetra.api.model.response.common.RefreshTimeoutResponse;
import se.evtetra.stat.ComScore;
import se.evtetra.stat.view.VisiblePageTracker;

public abstract class ContentView<T> extends ViewFlipper implements CancelableProgressResponseListener<T>, View.OnClickListener, ComScore.StatsPage {
    /**
     * Child indexes in the inflated layout; updateState and onClick rely on this order of
     * children.
     */
    protected static final int FLIPPER_POS_PROGRESS = 0;
    protected static final int FLIPPER_POS_EMPTY = 1;
    protected static final int FLIPPER_POS_ERROR = 2;
    protected static final int FLIPPER_POS_CONTENT = 3;

    // after this time the content automatically refresh when the view become visible
    private static final int DEFAULT_MIN_TIME_BEFORE_REFRESHING_CONTENT = 30 * 10 * 1000; //  5 minutes

    protected View mContentView;
    protected View mEmptyView;
    protected View mLoadingView;
    private View mErrorView;
    private View mBtnTryAgain;

    /**
     * Set from SystemClock.elapsedRealtime() when content arrives; it stays 0 until then, so
     * before the first response shouldRefresh measures the time since boot.
     */
    protected long mLastUpdatedTimestamp;
    /**
     * The request whose callbacks are accepted; each start() or triggerFakeLoading() replaces it,
     * so callbacks of earlier requests are ignored.
     */
    private Future<T> mFuture;
    private CancelableProgressResponseListener<T> mListener;

    private TimeoutRefreshHandler<T> mRefreshTimeoutHandler = new TimeoutRefreshHandler<T>(this);

    private Throwable mError = null;

    protected T mContent = null;

    /**
     * Deadline in elapsedRealtime milliseconds for the next timed refresh; Long.MAX_VALUE means
     * none is scheduled.
     */
    protected long mNextUpdateTimestamp = Long.MAX_VALUE;
    private int mVisibility = View.VISIBLE;

    private Handler mRefreshHandler = new RefreshHandler(this);

    public ContentView(final Context context) {
        super(context);
        init();
    }

    public ContentView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContentView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs);
        init();
    }

    /**
     * Looks up the child views after inflation; the content child is cast to ListView, so the
     * layout must supply one under that id, and overrides must call this first.
     */
    protected void onLayoutPrepared() {
        mContentView = (ListView) findViewById(R.id.content_view_content);
        mEmptyView = findViewById(R.id.content_view_empty);
        mLoadingView = findViewById(R.id.content_view_progressbar);
        mErrorView = findViewById(R.id.content_view_error);
        mBtnTryAgain = findViewById(R.id.btn_content_view_retry);
        mBtnTryAgain.setOnClickListener(this);
    }

    /**
     * Runs from every constructor: inflation must come before the lookups, and the listener must
     * exist before start() hands it to fetchContent.
     */
    private void init() {
        prepareLayout();
        onLayoutPrepared();
        prepareListener();

        VisiblePageTracker.addPage(this);
    }

    /**
     * Drops any timed refresh deadline, starts a new request and shows progress unless content is
     * already present.
     */
    public void start() {
        mNextUpdateTimestamp = Long.MAX_VALUE;
        mFuture = fetchContent(mListener);
        updateState(mFuture);
    }

    /**
     * The subclass starts the request and reports to the given callback; the returned Future
     * decides which callbacks are accepted.
     */
    protected abstract Future<T> fetchContent(final CancelableProgressResponseListener<T> callback);

    protected void prepareLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.content_view, this);
    }

    private void prepareListener() {
        mListener = new CancelableProgressResponseListener<T>() {
            @Override
            public void onProgress(final RequestFuture<?> request, final long bytesRead, final long totalSize) {
                // Only the latest request updates state; results of a superseded request are
                // dropped.
                if (request == mFuture) {
                    mError = null;
                    updateState(request);
                    ContentView.this.onProgress(request, bytesRead, totalSize);
                }
            }

            @Override
            public void onResponse(final RequestFuture<?> request, final T response) {
                if (request == mFuture) {
                    mError = null;
                    // Content is stored before updateState so the content child can be chosen, and
                    // the subclass hook runs last, after the display is updated.
                    onNewContent(response);
                    updateState(request);
                    ContentView.this.onResponse(request, response);
                }
            }

            @Override
            public void onError(final RequestFuture<?> request, final Throwable error) {
                if (request == mFuture) {
                    mError = error;
                    updateState(request);
                    ContentView.this.onError(request, error);
                }
            }

            @Override
            public void onCancelled(final RequestFuture<?> request, final Throwable error) {
                if (request == mFuture) {
                    mError = null;
                    updateState(request);
                    ContentView.this.onCancelled(request, error);
                }
            }
        };
    }

    /**
     * Returns the response's own timeout when it implements RefreshTimeoutResponse, otherwise -1,
     * which onNewContent treats as no timed refresh.
     */
    public long getRefreshTimeoutMillis(final T response) {
        final long time;
        if (response != null && response instanceof RefreshTimeoutResponse) {
            final RefreshTimeoutResponse resp = (RefreshTimeoutResponse) response;
            time = resp.getRefreshTimeoutMillis();
        } else {
            time = -1;
        }
        return time;
    }

    private void onNewContent(final T response) {
        final long now = SystemClock.elapsedRealtime();
        mLastUpdatedTimestamp = now;

        final long timeout = getRefreshTimeoutMillis(response);

        // Any earlier poll is dropped first; with a timeout of 60000 at now 1000, the deadline
        // becomes 61000 and polling starts at once, while a non-positive timeout clears the
        // deadline.
        mRefreshTimeoutHandler.removeMessages(0);
        if (timeout > 0) {
            mNextUpdateTimestamp = now + timeout;
            mRefreshTimeoutHandler.sendEmptyMessage(0);
        } else {
            mNextUpdateTimestamp = Long.MAX_VALUE;
        }

        setContent(response);
    }

    public void clear() {
        setContent(null);
    }

    protected void setContent(final T content) {
        mContent = content;
    }

    public boolean isEmpty() {
        return mContent == null;
    }

    /**
     * Clears content and installs a Future that never finishes and matches no real request. The
     * progress child stays shown and isLoading stays true until start() is called, and callbacks
     * from earlier requests are ignored.
     */
    public void triggerFakeLoading() {
        clear();
        mNextUpdateTimestamp = Long.MAX_VALUE;
        mFuture = new Future<T>() {
            @Override
            public boolean cancel(final boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return false;
            }

            @Override
            public T get() throws InterruptedException, ExecutionException {
                return null;
            }

            @Override
            public T get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                return null;
            }
        };
        updateState(mFuture);
    }

    /**
     * Chooses a child by priority: content if not empty, else progress while the future runs, else
     * error if one was recorded, else empty.
     */
    public void updateState(final Future<?> future) {
        if (!isEmpty()) {
            setDisplayedChild(FLIPPER_POS_CONTENT);
        } else if (!future.isDone()) {
            setDisplayedChild(FLIPPER_POS_PROGRESS);
        } else if (mError != null) {
            setDisplayedChild(FLIPPER_POS_ERROR);
        } else {
            setDisplayedChild(FLIPPER_POS_EMPTY);
        }
    }


    @Override
    public void onProgress(final RequestFuture<?> request, final long bytesRead, final long totalSize) {
    }

    @Override
    public void onCancelled(final RequestFuture<?> request, final Throwable error) {
    }

    @Override
    public void onResponse(final RequestFuture<?> request, final T response) {
    }

    @Override
    public void onError(final RequestFuture<?> request, final Throwable error) {
    }

    @Override
    public void onVisibilityChanged(final View changedView, final int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        mVisibility = visibility;
        // isShown is true only if this view and all its ancestors are visible, so the change may
        // come from a parent.
        final boolean shown = isShown();

        onVisibilityChanged(shown);

        // When shown, stale content may schedule a delayed refresh and a pending deadline resumes
        // polling; when hidden, polling stops but the deadline is kept.
        if (shown) {
            if (shouldRefreshOnVisibilityChangedToVisible() && shouldRefresh()) {
                refreshDelayed();
            }
            if (mNextUpdateTimestamp < Long.MAX_VALUE) {
                mRefreshTimeoutHandler.sendEmptyMessage(0);
            }
        } else {
            mRefreshTimeoutHandler.removeMessages(0);
        }
    }

    protected void onVisibilityChanged(final boolean shown) {
    }

    /**
     * Forced, empty or failed views reload at once; shown stale views with auto refresh enabled
     * reload after a short delay; otherwise the current content is reapplied through setContent.
     */
    public void refresh(final boolean force) {
        if (force || mContent == null || mError != null) {
            start();
        } else if (isShown() && shouldRefreshOnVisibilityChangedToVisible() && shouldRefresh()) {
            refreshDelayed();
        } else {
            setContent(mContent);
        }
    }

    private void refreshDelayed() {
        // Posts a message delayed by 100 ms to RefreshHandler, which forces a refresh only if the
        // view is still shown by then.
        mRefreshHandler.sendEmptyMessageDelayed(0, 100);
    }

    /**
     * Subclasses return true to refresh stale content when the view becomes visible or on a
     * non-forced refresh.
     */
    protected boolean shouldRefreshOnVisibilityChangedToVisible() {
        return false;
    }

    protected abstract ListAdapter makeAdapter(final T content);

    protected long getMinTimeBeforeAutoRefreshingContent() {
        return DEFAULT_MIN_TIME_BEFORE_REFRESHING_CONTENT;
    }

    /**
     * True when more than the minimum time has passed since the last content; with the default of
     * 300000 ms, content received 200000 ms ago still counts as fresh.
     */
    private boolean shouldRefresh() {
        return (SystemClock.elapsedRealtime() - mLastUpdatedTimestamp) > getMinTimeBeforeAutoRefreshingContent();
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        if (id == R.id.btn_content_view_retry) {
            // mContent is cleared directly so refresh restarts loading; the progress child is then
            // set explicitly, whatever updateState chose.
            mContent = null;
            refresh(true);
            setDisplayedChild(FLIPPER_POS_PROGRESS);
        }
    }

    @Override
    public String getPageName() {
        return null;
    }

    public boolean isLoading() {
        // The fake future from triggerFakeLoading never completes, so it counts as loading.
        return mFuture != null && !mFuture.isDone();
    }

    static class RefreshHandler extends Handler {
        /**
         * Held weakly so a pending message does not keep a detached view alive.
         */
        final WeakReference<ContentView<?>> mWeakContentView;

        public RefreshHandler(final ContentView<?> view) {
            mWeakContentView = new WeakReference<ContentView<?>>(view);
        }

        @Override
        public void handleMessage(final Message msg) {
            final ContentView<?> contentView = mWeakContentView.get();
            if (contentView != null && contentView.isShown()) {
                contentView.refresh(true);
            }
        }
    }

    static class TimeoutRefreshHandler<T> extends Handler {
        private static final long DEFAULT_UPDATE_RATE_MILLIS = 10 * 1000; // 10 secs
        private final WeakReference<ContentView<T>> mWeakContentView;

        public TimeoutRefreshHandler(final ContentView<T> view) {
            mWeakContentView = new WeakReference<ContentView<T>>(view);
        }

        @Override
        public synchronized void handleMessage(final Message msg) {
            // Drops any other queued poll so that at most one is pending.
            removeMessages(0);

            final ContentView<T> contentView = mWeakContentView.get();
            if (contentView != null && contentView.isShown()) {
                final long now = SystemClock.elapsedRealtime();
                // Past the deadline, any pending delayed refresh is replaced by a new one. Before
                // it, the next poll comes after the remaining time, capped at 10000 ms, so 25000
                // ms left polls after about 10000, then 10000, then 5000.
                if (now > contentView.mNextUpdateTimestamp) {
                    contentView.mRefreshHandler.removeMessages(0);
                    contentView.refreshDelayed();
                } else {
                    sendEmptyMessageDelayed(0, Math.min(contentView.mNextUpdateTimestamp - now, DEFAULT_UPDATE_RATE_MILLIS));
                }
            }
        }
    }
}
