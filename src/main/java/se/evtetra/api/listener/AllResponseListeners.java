/*
 * Joins the progress, cancellation and background-thread callbacks into one listener type.
 */
package se.evtetra.api.listener;

public interface AllResponseListeners<T>
        extends CancelableProgressResponseListener<T>, BackgroundThreadResponseListener<T> {
}
