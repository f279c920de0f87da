/*
 * Adds before- and after-background-work hooks to the basic response and error callbacks.
 */
package se.evtetra.api.listener;

public interface BackgroundThreadResponseListener<T> extends ResponseListener<T> {
    void onBeforeDoInBackground();

    void onAfterDoInBackground();
}
