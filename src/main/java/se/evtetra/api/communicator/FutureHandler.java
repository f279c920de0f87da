/*
 * Runs a request callable on the handler's looper and hands the result back to a blocked caller.
 * BaseCommunicator uses the main looper. The created future or the thrown exception is stored in
 * the FutureHolder, and the semaphore is released in both cases so the waiting thread is always
 * woken.
 */
package se.evtetra.api.communicator;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

import se.evtetra.api.communicator.request.RequestFuture;

class FutureHandler extends Handler {
    final BaseCommunicator.Singleton singleton;
    private final FutureHolder futureHolder;
    private final Callable callableFuture;
    private final Semaphore semaphore;

    FutureHandler(BaseCommunicator.Singleton singleton, Looper looper, FutureHolder futureHolder, Callable callableFuture, Semaphore semaphore) {
        super(looper);
        this.singleton = singleton;
        this.futureHolder = futureHolder;
        this.callableFuture = callableFuture;
        this.semaphore = semaphore;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
        try {
            this.futureHolder.future = (RequestFuture) this.callableFuture.call();
        } catch (final Exception e) {
            this.futureHolder.failure = e;
        }
        this.semaphore.release();
    }
}
