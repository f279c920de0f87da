/*
 * Implements every callback of AllResponseListeners as a no-op, so subclasses override only the
 * events they need. Any event that is not overridden, including errors and cancellations, is
 * silently dropped.
 */
package se.evtetra.api.listener;

import se.evtetra.api.communicator.request.RequestFuture;

public abstract class BaseResponseListener<T> implements AllResponseListeners<T> {

    @Override
    public void onProgress(RequestFuture<?> request, long current, long totalBytes) {

    }

    @Override
    public void onResponse(RequestFuture<?> request, T response) {

    }

    @Override
    public void onError(RequestFuture<?> request, Throwable error) {

    }

    @Override
    public void onCancelled(RequestFuture<?> request, Throwable error) {

    }

    @Override
    public void onBeforeDoInBackground() {

    }

    @Override
    public void onAfterDoInBackground() {

    }
}
