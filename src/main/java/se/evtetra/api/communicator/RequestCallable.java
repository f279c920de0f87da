/*
 * Deferred constructor for a NetworkRequestFuture. It carries every argument the future needs, so
 * BaseCommunicator can run the construction on the main looper thread, either directly or through
 * FutureHandler. Constructing the future also starts its NetworkTask, so each call begins a new
 * network request. BaseCommunicator calls it once per request that is neither cached nor already
 * pending.
 */
package se.evtetra.api.communicator;

import android.net.Uri;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import se.evtetra.api.communicator.request.RequestData;
import se.evtetra.api.communicator.request.RequestFuture;
import se.evtetra.api.listener.ListenerSet;
import se.evtetra.api.listener.ResponseListener;

class RequestCallable implements Callable {
    final BaseCommunicator.Singleton singleton;
    private final RequestData requestData;
    private final ListenerSet listeners;
    private final Executor executor;
    private final RequestHolder returnHolder;
    private final Uri uri;
    private final ResponseListener listener;
    private final long cacheStoreMaxAgeMillis;

    RequestCallable(BaseCommunicator.Singleton singleton, RequestData requestData, ListenerSet listeners, Executor executor, RequestHolder returnHolder, Uri uri, ResponseListener listener, long cacheStoreMaxAgeMillis) {
        this.singleton = singleton;
        this.requestData = requestData;
        this.listeners = listeners;
        this.executor = executor;
        this.returnHolder = returnHolder;
        this.uri = uri;
        this.listener = listener;
        this.cacheStoreMaxAgeMillis = cacheStoreMaxAgeMillis;
    }

    @Override
    public RequestFuture call() throws Exception {
        // The same listener set is passed twice: once as the future's own listener set, and once
        // as the set that the task and progress handler notify.
        return new NetworkRequestFuture(this, this.requestData, this.listeners, this.executor, this.listeners, this.returnHolder, this.uri, this.listener, this.cacheStoreMaxAgeMillis);
    }
}
