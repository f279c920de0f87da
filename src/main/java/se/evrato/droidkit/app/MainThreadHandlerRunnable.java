/*
 * Schedules run() on the main looper through one Handler shared by all instances; removing this
 * instance's callbacks before each post keeps at most one run pending.
 */
package se.evrato.droidkit.app;

import android.os.Handler;
import android.os.Looper;

/**
 * A Runnable that posts itself to the main thread when constructed: at once, or after the given
 * delay in ms. go() and runDelayed() post it again, replacing a pending post.
 */
public abstract class MainThreadHandlerRunnable implements Runnable {
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	public MainThreadHandlerRunnable() {
		this(0);
	}

	public MainThreadHandlerRunnable(final long delayMillis) {
		runDelayed(delayMillis);
	}

	public void go() {
		runDelayed(0);
	}

	public void runDelayed(final long delayMillis) {
		sHandler.removeCallbacks(this);
		// Even a delay of 0 runs later, from the main message queue, never inline.
		sHandler.postDelayed(this, delayMillis);
	}
}
