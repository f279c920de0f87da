/*
 * Base for request futures that carry their RequestData and an optional shared ListenerSet;
 * subclasses supply the Future behaviour.
 */
package se.evtetra.api.communicator.request;

import java.util.concurrent.Future;

import se.evtetra.api.listener.ListenerSet;
import se.evtetra.api.listener.ResponseListener;

public abstract class RequestFuture<T> implements Future<T> {

    private final ListenerSet<T> listeners;

    public final RequestData<T> requestData;

    protected RequestFuture(RequestData<T> requestData, ListenerSet<T> listeners) {
        this.requestData = requestData;
        this.listeners = listeners;
    }

    /**
     * Without a listener set, addListener and clearListeners do nothing.
     */
    protected RequestFuture(RequestData<T> requestData) {
        this(requestData, null);
    }

    public void addListener(ResponseListener<? super T> listener) {
        if (listeners != null && listener != null) {
            // Both mutators lock the set itself, so adds and clears from different threads don't
            // interleave; a null listener is ignored.
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    }

    public void clearListeners() {
        if (listeners != null) {
            synchronized (listeners) {
                listeners.clear();
            }
        }
    }
}
