/*
 * Future for a request that goes to the network. Its constructor creates a ProgressHandler on the
 * main looper and starts a NetworkTask right away, on the given executor or the shared default, so
 * the request begins as soon as the future exists. The task fills in request, ex, the byte counts
 * and mIsDone. get waits on the task and rethrows any recorded failure as an ExecutionException.
 * cancel sets a flag, aborts the HTTP call on another thread and cancels the task.
 */
package se.evtetra.api.communicator;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.client.methods.HttpUriRequest;

import se.evtetra.api.communicator.request.RequestData;
import se.evtetra.api.communicator.request.RequestFuture;
import se.evtetra.api.listener.ListenerSet;
import se.evtetra.api.listener.ResponseListener;
import se.evrato.droidkit.util.Logger;
import se.evrato.droidkit.util.concurrent.SupportAsyncTask;

class NetworkRequestFuture extends RequestFuture {
    final RequestCallable requestCallable;
    private final SupportAsyncTask mTask;
    /**
     * Set by the task once the HTTP request object is built. While it is still null, cancel has
     * nothing to abort and relies on the flag and the task cancellation.
     */
    HttpUriRequest request = null;
    Throwable ex = null;
    boolean mIsCancelledOverride = false;
    boolean mIsDone = false;
    long mBytesRead = 0;
    /**
     * Stays -1 until the response length is known, and may stay zero or negative when the server
     * sends no length.
     */
    long mBytesTotal = -1;
    Handler progressHandler;

    NetworkRequestFuture(RequestCallable requestCallable, RequestData requestData, ListenerSet requestListeners, Executor executor, ListenerSet listeners, RequestHolder returnHolder, Uri uri, ResponseListener listener, long cacheStoreMaxAgeMillis) {
        super(requestData, requestListeners);
        this.requestCallable = requestCallable;
        this.progressHandler = new ProgressHandler(this, Looper.getMainLooper(), listeners, returnHolder);
        this.mTask = new NetworkTask(this, listeners, uri, listener, cacheStoreMaxAgeMillis, returnHolder).executeOnExecutor(executor == null ? requestCallable.singleton.mExecutor : executor, new Void[0]);
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set first, so ProgressStream closes the stream at its next read and isDone
        // reports false from this point on. The abort runs on its own thread, so cancel does not
        // wait on network I/O.
        this.mIsCancelledOverride = true;
        try {
            if (this.request != null) {
                final AbortThread abortThread = new AbortThread(this);
                abortThread.start();
            }
        } catch (final UnsupportedOperationException e) {
            Logger.e(BaseCommunicator.TAG, "Exception aborting request", e);
        }
        return this.mTask.cancel(mayInterruptIfRunning);
    }

    @SuppressWarnings("unchecked")
    public Object get() throws InterruptedException, ExecutionException {
        final Object ret = this.mTask.get();
        // ex is set for HTTP errors, API errors, parse errors and cancellation alike, so callers
        // get these failures here instead of a null value.
        if (this.ex != null) {
            throw new ExecutionException(this.ex);
        }
        return ret;
    }

    @SuppressWarnings("unchecked")
    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        final Object ret = this.mTask.get(timeout, unit);
        if (this.ex != null) {
            throw new ExecutionException(this.ex);
        }
        return ret;
    }

    public boolean isCancelled() {
        return (this.mTask.isCancelled()) || (this.mIsCancelledOverride);
    }

    public boolean isDone() {
        // A cancelled future never reports done, even after its task has finished. Otherwise it is
        // done once onPostExecute has set mIsDone or the task status is FINISHED.
        return (!this.mIsCancelledOverride)
                && ((this.mIsDone) || (SupportAsyncTask.Status.FINISHED.equals(this.mTask.getStatus())));
    }
}
