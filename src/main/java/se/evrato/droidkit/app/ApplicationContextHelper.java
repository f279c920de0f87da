/*
 * Shares one Context between threads. A setter publishes it, and readers either take whatever is
 * there or block on a one-count latch until the first set.
 */
package se.evrato.droidkit.app;

import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Holds the application Context for code that has none at hand (static initialisers, singletons).
 * The Application sets it first thing in onCreate().
 */
public final class ApplicationContextHelper {
	private static final CountDownLatch sSet = new CountDownLatch(1);
	private static volatile Context sContext;

	private ApplicationContextHelper() {
		// NOP
	}

	public static void setApplicationContext(final Context context) {
		// The context is written before the latch opens, so a waiter released by countDown reads
		// it; later calls replace it while the latch stays open.
		sContext = context;
		sSet.countDown();
	}

	/**
	 * Returns the context, or null while it is not yet set.
	 */
	public static Context getApplicationContextDontThrow() {
		return sContext;
	}

	/**
	 * Waits up to the timeout for the context to be set.
	 */
	public static Context getApplicationContext(final long timeout, final TimeUnit unit) throws InterruptedException, TimeoutException {
		if (!sSet.await(timeout, unit)) {
			throw new TimeoutException("Application context not set");
		}
		return sContext;
	}
}
