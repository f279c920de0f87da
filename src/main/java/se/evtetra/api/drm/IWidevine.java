/*
 * Contract for a Widevine DRM backend: initialize, play, stop, terminate.
 */
package se.evtetra.api.drm;

public interface IWidevine {
    public void initialize();

    public void terminate();

    public String play(String url, String userData, String portal, String emmUrl);

    public void stop();
}
