/*
 * Runs the app's start-up work in onCreate, in this order: publishes itself, initialises the
 * channel manager, restores a saved debug server and sets the analytics dimensions.
 */
package se.evtetra.app;

import android.app.Application;

import se.evrato.droidkit.app.ApplicationContextHelper;
import se.evtetra.api.communicator.Communicator;
import se.evtetra.manager.ChannelManager;
import se.evtetra.stat.GAHelper;

/**
 * The app's Application. The instance and the context helper are set first, because static
 * initialisers of many classes read them.
 */
public class PlayApplication extends Application {

	/**
	 * Null until onCreate runs; it is set before super.onCreate, so code reached from there
	 * already finds it.
	 */
	private static PlayApplication sInstance;

	public static PlayApplication getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		sInstance = this;
		ApplicationContextHelper.setApplicationContext(this);
		super.onCreate();

		ChannelManager.init(this);

		// A server chosen in the debug dialog or at login is kept across restarts.
		if (Communicator.isUsingDebugServer(this)) {
			Communicator.setDebugServer(Communicator.getDebugServer(this), this);
		}

		// The analytics dimensions a hit carries from the start; login and logout set them again.
		GAHelper.updateCustomDimensions(this);
	}
}
