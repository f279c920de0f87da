/*
 * Future for a response served from the cache. It is complete from the start: both get methods
 * return the stored object at once, whatever the timeout, and it can never be cancelled, so cancel
 * returns false and isCancelled stays false.
 */
package se.evtetra.api.communicator;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import se.evtetra.api.communicator.request.RequestData;
import se.evtetra.api.communicator.request.RequestFuture;

class CachedRequestFuture extends RequestFuture {
    final BaseCommunicator.Singleton singleton;
    /**
     * The same object held by the cache entry is handed to every caller.
     */
    private final Object ret;

    CachedRequestFuture(BaseCommunicator.Singleton singleton, RequestData requestData, Object ret) {
        super(requestData);
        this.singleton = singleton;
        this.ret = ret;
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        return this.ret;
    }

    @Override
    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return this.ret;
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    public boolean isCancelled() {
        return false;
    }

    public boolean isDone() {
        return true;
    }
}
