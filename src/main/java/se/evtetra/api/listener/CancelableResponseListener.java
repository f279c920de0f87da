/*
 * Extends response listeners with a cancellation callback that receives the request and a possibly
 * null cause.
 */
package se.evtetra.api.listener;

import se.evtetra.api.communicator.request.RequestFuture;

public interface CancelableResponseListener<T> extends ResponseListener<T> {
    void onCancelled(RequestFuture<?> request, Throwable error);
}
