/*
 * Mutable slot for the future returned to the caller, read by the callbacks that report it.
 */
package se.evtetra.api.communicator;

import se.evtetra.api.communicator.request.RequestFuture;

class RequestHolder {
    final BaseCommunicator.Singleton singleton;
    RequestFuture ret;

    RequestHolder(BaseCommunicator.Singleton singleton) {
        this.singleton = singleton;
        this.ret = null;
    }
}
