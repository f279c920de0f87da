/*
 * Forwards callbacks to a single replaceable delegate and does nothing while no delegate is set.
 * Response and error calls reach any ResponseListener. Progress, cancellation and background hooks
 * are forwarded only when the delegate implements the matching sub-interface; otherwise they are
 * dropped. setDelegate can change the target between callbacks.
 */
package se.evtetra.api.listener;

import se.evtetra.api.communicator.request.RequestFuture;

public class DelegatingResponseListener<T> implements AllResponseListeners<T> {
    /**
     * A null value means callbacks are swallowed. The ? super T bound lets a listener for a
     * supertype of T receive T responses.
     */
    private ResponseListener<? super T> mDelegate;

    public DelegatingResponseListener() {
        this(null);
    }

    public DelegatingResponseListener(ResponseListener<? super T> delegate) {
        mDelegate = delegate;
    }

    @Override
    public void onProgress(RequestFuture<?> request, long current, long totalBytes) {
        // Reads the field once into a local, so the check and the call act on the same delegate
        // even if setDelegate runs in between.
        ResponseListener<? super T> delegate = mDelegate;
        // A delegate that is only a plain ResponseListener receives no progress calls.
        if (delegate != null && delegate instanceof ProgressResponseListener) {
            ((ProgressResponseListener<T>) delegate).onProgress(request, current, totalBytes);
        }
    }

    @Override
    public void onResponse(RequestFuture<?> request, T response) {
        ResponseListener<? super T> delegate = mDelegate;
        if (delegate != null) {
            delegate.onResponse(request, response);
        }
    }

    @Override
    public void onError(RequestFuture<?> request, Throwable error) {
        ResponseListener<? super T> delegate = mDelegate;
        if (delegate != null) {
            delegate.onError(request, error);
        }
    }

    @Override
    public void onCancelled(RequestFuture<?> request, Throwable error) {
        ResponseListener<? super T> delegate = mDelegate;
        // Unlike ListenerSet, a delegate without onCancelled is not told about the cancellation at
        // all, not even through onError.
        if (delegate != null && delegate instanceof CancelableResponseListener) {
            ((CancelableResponseListener<T>) delegate).onCancelled(request, error);
        }
    }

    @Override
    public void onBeforeDoInBackground() {
        ResponseListener<? super T> delegate = mDelegate;
        if (delegate != null && delegate instanceof BackgroundThreadResponseListener) {
            ((BackgroundThreadResponseListener<T>) delegate).onBeforeDoInBackground();
        }
    }

    @Override
    public void onAfterDoInBackground() {
        ResponseListener<? super T> delegate = mDelegate;
        if (delegate != null && delegate instanceof BackgroundThreadResponseListener) {
            ((BackgroundThreadResponseListener<T>) delegate).onAfterDoInBackground();
        }
    }

    public ResponseListener<? super T> getDelegate() {
        return mDelegate;
    }

    /**
     * Takes effect from the next callback; passing null silences all forwarding.
     */
    public void setDelegate(ResponseListener<? super T> delegate) {
        mDelegate = delegate;
    }
}
