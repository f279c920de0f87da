/*
 * Delivers a cache hit to a response listener on the looper the handler is bound to.
 * BaseCommunicator binds it to the main looper and sends it one empty message when a hit happens
 * off the main thread, so cached responses still reach listeners on the main thread.
 */
package se.evtetra.api.communicator;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import se.evtetra.api.communicator.request.RequestFuture;
import se.evtetra.api.listener.ResponseListener;

class CachedResponseHandler extends Handler {
    final BaseCommunicator.Singleton singleton;
    private final ResponseListener listener;
    private final RequestFuture future;
    private final Object ret;

    CachedResponseHandler(BaseCommunicator.Singleton singleton, Looper looper, ResponseListener listener, RequestFuture future, Object ret) {
        super(looper);
        this.singleton = singleton;
        this.listener = listener;
        this.future = future;
        this.ret = ret;
    }

    @Override
    public void handleMessage(Message msg) {
        this.listener.onResponse(this.future, this.ret);
    }
}
