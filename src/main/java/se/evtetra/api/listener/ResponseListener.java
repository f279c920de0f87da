/*
 * Base callback contract: one call for a decoded response of type T and one for a failure, each
 * given its request.
 */
package se.evtetra.api.listener;

import se.evtetra.api.communicator.request.RequestFuture;

public interface ResponseListener<T> {
    void onResponse(RequestFuture<?> request, T response);

    void onError(RequestFuture<?> request, Throwable error);
}
