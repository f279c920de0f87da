/*
 * Mutable slot through which FutureHandler passes the created future, or the failure, back to the
 * waiting thread.
 */
package se.evtetra.api.communicator;

import se.evtetra.api.communicator.request.RequestFuture;

class FutureHolder {
    final BaseCommunicator.Singleton singleton;
    RequestFuture future;
    Throwable failure;

    FutureHolder(BaseCommunicator.Singleton singleton) {
        this.singleton = singleton;
        this.future = null;
        this.failure = null;
    }
}
