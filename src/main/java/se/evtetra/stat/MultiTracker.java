/*
 * Passes each ITracker call to every tracker in the collection, in the collection's iteration
 * order. Each call has its own try/catch on Throwable, so a failure in one tracker does not stop
 * the rest. Failures in page view, video play and session calls are logged as warnings.
 */
package se.evtetra.stat;

import java.util.Collection;

import se.evtetra.api.model.Video;
import se.evrato.droidkit.util.Logger;

class MultiTracker implements ITracker {

	/**
	 * The collection is kept as passed in, not copied here, so trackers later added to it are also
	 * called.
	 */
	private final Collection<Tracker> mTrackers; 
	
	public MultiTracker(final Collection<Tracker> trackers) {
		mTrackers = trackers;
	}
	
	@Override
	public void trackPageView(final String name) {
		// Each element is called through the ITracker interface, so its own implementation handles
		// the call.
		for (ITracker tracker : mTrackers) {
			try {
				tracker.trackPageView(name);
			} catch (Throwable e) {
				Logger.w(MultiTracker.class, "Failed to track page view", e);
			}
		}
	}

	@Override
	public void trackPlayVideo(final Video video) {
		for (ITracker tracker : mTrackers) {
			try {
				tracker.trackPlayVideo(video);
			} catch (Throwable e) {
				Logger.w(MultiTracker.class, "Failed to track video play", e);
			}
		}
	}

	@Override
	public void startSession() {
		for (ITracker tracker : mTrackers) {
			try {
				tracker.startSession();
			} catch (Throwable e) {
				Logger.w(MultiTracker.class, "Failed to track session start", e);
			}
		}
	}

	@Override
	public void stopSession() {
		for (ITracker tracker : mTrackers) {
			try {
				tracker.stopSession();
			} catch (Throwable e) {
				Logger.w(MultiTracker.class, "Failed to track session stop", e);
			}
		}
	}
	
	@Override
	public void trackVideoError(int what, int extra) {
		for (ITracker tracker : mTrackers) {
			try {
				tracker.trackVideoError(what, extra);
			} catch (Throwable t) {
				
			}
		}
	}

	@Override
	public void trackUnsupportedDevicePoll(String result, int appVersionCode) {
		for (ITracker tracker : mTrackers) {
			try {
				tracker.trackUnsupportedDevicePoll(result, appVersionCode);
			} catch (Throwable t) {
				
			}
		}
	}

	@Override
	public void reportDeviceString(String deviceString, int appVersionCode) {
		for (ITracker tracker : mTrackers) {
			try {
				tracker.reportDeviceString(deviceString, appVersionCode);
			} catch (Throwable t) {
				
			}
		}
	}
}
