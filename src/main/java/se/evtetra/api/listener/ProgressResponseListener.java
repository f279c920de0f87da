/*
 * Extends response listeners with a callback reporting bytes transferred so far against a total.
 */
package se.evtetra.api.listener;

import se.evtetra.api.communicator.request.RequestFuture;

public interface ProgressResponseListener<T> extends ResponseListener<T> {
    void onProgress(RequestFuture<?> request, long current, long totalBytes);
}
