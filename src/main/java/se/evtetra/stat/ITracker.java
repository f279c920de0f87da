/*
 * Declares the analytics calls the app reports: session start and stop, page views, video plays
 * and errors, and device checks.
 */
package se.evtetra.stat;

import se.evtetra.api.model.Video;

public interface ITracker {

	public void startSession();
	
	public void stopSession();

	public void trackVideoError(int what, int extra);
	
	public void trackPageView(String name);
	
	public void trackUnsupportedDevicePoll(String result, int appVersionCode);
	
	public void reportDeviceString(String deviceString, int appVersionCode);
	
	public void trackPlayVideo(Video video);

}
