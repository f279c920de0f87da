/*
 * Forwards download progress to the listener set on the main looper. Each empty message from
 * ProgressStream triggers onProgress with the future's byte counts as they stand when the message
 * is handled, so several messages may report the same value. Messages handled after the future is
 * done or cancelled are dropped.
 */
package se.evtetra.api.communicator;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import se.evtetra.api.listener.ListenerSet;

class ProgressHandler extends Handler {
    final NetworkRequestFuture requestFuture;
    private final ListenerSet listeners;
    private final RequestHolder returnHolder;

    ProgressHandler(NetworkRequestFuture requestFuture, Looper looper, ListenerSet listeners, RequestHolder returnHolder) {
        super(looper);
        this.requestFuture = requestFuture;
        this.listeners = listeners;
        this.returnHolder = returnHolder;
    }

    @Override
    public void handleMessage(Message msg) {
        if ((!this.requestFuture.isCancelled()) && (!this.requestFuture.isDone())) {
            this.listeners.onProgress(this.returnHolder.ret, this.requestFuture.mBytesRead, this.requestFuture.mBytesTotal);
        }
    }
}
