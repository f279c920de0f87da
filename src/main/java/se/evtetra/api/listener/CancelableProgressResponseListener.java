/*
 * Joins progress reporting and cancellation callbacks into a single listener type.
 */
package se.evtetra.api.listener;

public interface CancelableProgressResponseListener<T>
        extends ProgressResponseListener<T>, CancelableResponseListener<T> {
}
