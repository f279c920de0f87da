/*
 * Broadcasts each callback to a set of listeners kept in insertion order without duplicates, and
 * is itself a listener, so it can be passed wherever one is expected. Nulls are refused on add, so
 * the broadcast loops need no null checks. Each broadcast holds the set's monitor for the whole
 * pass. Cancellation reaches onCancelled where a listener supports it and is turned into onError
 * for the others.
 */
package se.evtetra.api.listener;

import android.accounts.OperationCanceledException;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

import se.evtetra.api.communicator.request.RequestFuture;

public class ListenerSet<T> extends LinkedHashSet<ResponseListener<? super T>>
        implements AllResponseListeners<T> {
    private static final long serialVersionUID = 2348795024247141512L;

    public ListenerSet() {

    }

    /**
     * Starts with listener as the only member, or empty when listener is null, because add drops
     * nulls.
     */
    public ListenerSet(ResponseListener<? super T> listener) {
        this();
        add(listener);
    }

    @Override
    public boolean add(ResponseListener<? super T> object) {
        // Rejecting null keeps every member non-null, which the broadcast loops rely on when they
        // call members directly.
        if (object == null) {
            return false;
        }
        return super.add(object);
    }

    @Override
    public boolean addAll(Collection<? extends ResponseListener<? super T>> collection) {
        boolean didChange = false;
        // Sends each element through the overridden add, so nulls are skipped, and returns true if
        // at least one element was new. For example, [a, null, a] on an empty set adds a once and
        // returns true.
        if (collection != null && collection.size() != 0) {
            for (ResponseListener<? super T> listener : collection) {
                if (add(listener)) {
                    didChange = true;
                }
            }

        }
        return didChange;
    }

    @Override
    public void onProgress(RequestFuture<?> request, long current, long totalBytes) {
        // Locks the set itself while iterating. A listener that adds or removes members from
        // inside its callback alters the set mid-iteration, and the iterator then throws
        // ConcurrentModificationException.
        synchronized (this) {
            Iterator<ResponseListener<? super T>> it = iterator();
            while (it.hasNext()) {
                ResponseListener<? super T> l = it.next();
                // Members without onProgress are skipped.
                if (l instanceof ProgressResponseListener) {
                    ((ProgressResponseListener<T>) l).onProgress(request, current, totalBytes);
                }
            }
        }
    }

    @Override
    public void onResponse(RequestFuture<?> request, T response) {
        synchronized (this) {
            Iterator<ResponseListener<? super T>> it = iterator();
            while (it.hasNext()) {
                ResponseListener<? super T> l = it.next();
                // If one listener throws, the loop stops, and the listeners after it in insertion
                // order miss this response.
                l.onResponse(request, response);
            }
        }
    }

    @Override
    public void onError(RequestFuture<?> request, Throwable error) {
        synchronized (this) {
            Iterator<ResponseListener<? super T>> it = iterator();
            while (it.hasNext()) {
                ResponseListener<? super T> l = it.next();
                l.onError(request, error);
            }
        }
    }

    @Override
    public void onCancelled(RequestFuture<?> request, Throwable error) {
        synchronized (this) {
            Iterator<ResponseListener<? super T>> it = iterator();
            while (it.hasNext()) {
                ResponseListener<? super T> l = it.next();
                // Members that implement CancelableResponseListener get onCancelled; every other
                // member is told through onError instead.
                CancelableResponseListener<? super T> cl = l instanceof CancelableResponseListener
                                                           ? (CancelableResponseListener<? super
                                                                   T>) l : null;
                if (cl != null) {
                    cl.onCancelled(request, error);
                } else {
                    // Passes the given cause on when there is one; otherwise it creates an
                    // OperationCanceledException, so onError never receives null here.
                    if (error != null) {
                        l.onError(request, error);
                    } else {
                        l.onError(request, new OperationCanceledException());
                    }
                }
            }
        }
    }

    @Override
    public void onBeforeDoInBackground() {
        synchronized (this) {
            Iterator<ResponseListener<? super T>> it = iterator();
            while (it.hasNext()) {
                ResponseListener<? super T> l = it.next();
                // Only BackgroundThreadResponseListener members receive the before and after
                // hooks; the rest are skipped in both loops.
                if (l instanceof BackgroundThreadResponseListener) {
                    ((BackgroundThreadResponseListener<T>) l).onBeforeDoInBackground();
                }
            }
        }
    }

    @Override
    public void onAfterDoInBackground() {
        synchronized (this) {
            Iterator<ResponseListener<? super T>> it = iterator();
            while (it.hasNext()) {
                ResponseListener<? super T> l = it.next();
                if (l instanceof BackgroundThreadResponseListener) {
                    ((BackgroundThreadResponseListener<T>) l).onAfterDoInBackground();
                }
            }
        }
    }
}
