/*
 * Exercises ListenerSet as a fan-out ResponseListener, with no server and no Robolectric. Recorder
 * writes each callback into a shared log, prefixed with its name, so the log's order shows which
 * listener was called, how and in what sequence. The set is seeded through its constructor and
 * grows through add, whose boolean reports whether the listener was taken.
 */
package se.evtetra.api.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.accounts.OperationCanceledException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import se.evtetra.api.communicator.request.RequestFuture;

public class ListenerSetTest {

    /**
     * Extends BaseResponseListener, which gives it an onCancelled to override, unlike a plain
     * ResponseListener.
     */
    private static class Recorder extends BaseResponseListener<String> {
        final List<String> log;
        final String name;

        Recorder(List<String> log, String name) {
            this.log = log;
            this.name = name;
        }

        @Override
        public void onResponse(RequestFuture<?> request, String response) {
            log.add(name + ":" + response);
        }

        @Override
        public void onError(RequestFuture<?> request, Throwable error) {
            log.add(name + ":error:" + error.getClass().getSimpleName());
        }

        @Override
        public void onCancelled(RequestFuture<?> request, Throwable error) {
            log.add(name + ":cancelled");
        }
    }

    @Test
    public void responseReachesEachListenerOnceInOrderAndNullIsRefused() {
        List<String> log = new ArrayList<String>();
        Recorder first = new Recorder(log, "a");
        ListenerSet<String> set = new ListenerSet<String>(first);
        set.add(new Recorder(log, "b"));
        // The same instance is rejected a second time, so first is never called twice.
        assertFalse(set.add(first));
        assertFalse(set.add(null));

        // The request argument is null; no listener here reads it.
        set.onResponse(null, "ok");

        // Registration order: the constructor's listener first, then the added one, each once.
        assertEquals("[a:ok, b:ok]", log.toString());
    }

    @Test
    public void cancellationFallsBackToOnErrorForPlainListeners() {
        final List<String> log = new ArrayList<String>();
        ListenerSet<String> set = new ListenerSet<String>(new Recorder(log, "c"));
        // A plain ResponseListener has no onCancelled of its own to receive the cancellation.
        set.add(new ResponseListener<String>() {
            @Override
            public void onResponse(RequestFuture<?> request, String response) {
            }

            @Override
            public void onError(RequestFuture<?> request, Throwable error) {
                log.add("plain:" + error.getClass().getSimpleName());
            }
        });

        // Passed a null cause, yet the plain listener still receives an
        // OperationCanceledException, so the set supplies one.
        set.onCancelled(null, null);

        // The Recorder gets onCancelled, while the plain listener gets onError instead.
        assertEquals("[c:cancelled, plain:" + OperationCanceledException.class.getSimpleName() + "]",
                log.toString());
    }
}
