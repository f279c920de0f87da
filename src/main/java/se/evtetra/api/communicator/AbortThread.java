/*
 * Aborts a network request's HTTP call on its own thread, ignoring any exception the abort throws.
 */
package se.evtetra.api.communicator;

class AbortThread extends Thread {
    final NetworkRequestFuture requestFuture;

    AbortThread(NetworkRequestFuture requestFuture) {
        this.requestFuture = requestFuture;
    }

    @Override
    public void run() {
        try {
            this.requestFuture.request.abort();
        } catch (final Exception e) {
        }
    }
}
