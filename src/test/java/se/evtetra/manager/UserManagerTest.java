/*
 * Tests UserManager's session timing and start counting against ApiServer, moving the main
 * looper's clock forward in large steps. A refresh failure keeps the session. The retry against a
 * server that no longer knows the session ends it without a logout event. The device poll is due
 * only on the third call, and a logout during a pending refresh is not undone by the refresh's
 * answer.
 */
package se.evtetra.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import se.evtetra.AppRun;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

	/** Counts logouts; the rest of the events are not looked at. */
	static class Events implements UserManager.UserEventListener {
		/**
		 * Incremented only by onUserLoggedOut, so 0 means no logout event was delivered.
		 */
		int loggedOut;

		public void onUserLoggedIn() {
		}

		public void onUserLoginError(String error) {
		}

		public void onUserLoggedOut() {
			loggedOut++;
		}
	}

	/**
	 * Advances main-looper time so that scheduled refreshes fire, then gives a second of AppRun
	 * time for their network answers to be handled.
	 */
	static void idle(long seconds) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		AppRun.run(1000);
	}

	@Test
	public void refreshErrorKeepsTheSessionAndItsRetryEndsASessionTheServerNoLongerKnows() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		Events events = new Events();
		try {
			UserManager.login("anna@example.com", "anna123", events);
			AppRun.run(1000);
			assertTrue(UserManager.hasSession());
			server.stop();
			// 90 s with the server down: at least one refresh fails in that time, yet the session
			// stays.
			idle(90);
			assertTrue(UserManager.hasSession());
			// A new server knows no sessions; the retry comes 45 s after the error.
			server = ApiServer.start(ApiServer.PORT);
			// 39 s is still before the retry, and 5 more seconds pass it. The exact split depends
			// on where the error fell within the earlier 90 s step.
			idle(39);
			assertTrue(UserManager.hasSession());
			idle(5);
			assertFalse(UserManager.hasSession());
			// Ending the session this way sends no onUserLoggedOut to the listener.
			assertEquals(0, events.loggedOut);
		} finally {
			// logout in finally clears the static session for later tests.
			UserManager.logout();
			server.stop();
		}
	}

	@Test
	public void unsupportedDevicePollOnlyOnTheThirdStart() {
		Context context = RuntimeEnvironment.getApplication();
		// Each call counts a start. Only the third returns true, and the fourth is false again.
		assertFalse(UserManager.shouldDisplayUnsupportedDevicePoll(context));
		assertFalse(UserManager.shouldDisplayUnsupportedDevicePoll(context));
		assertTrue(UserManager.shouldDisplayUnsupportedDevicePoll(context));
		assertFalse(UserManager.shouldDisplayUnsupportedDevicePoll(context));
	}

	@Test
	public void aLogoutWhileTheUserDataIsFetchedStaysLoggedOut() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			UserManager.login("anna@example.com", "anna123", new Events());
			AppRun.run(1000);
			assertTrue(UserManager.hasSession());
			// The periodic refresh starts its request, and the user logs out before it answers.
			Handler refresh = ReflectionHelpers.getField(UserManager.INSTANCE, "mUserDataUpdateHandler");
			// Runs main-looper tasks one at a time until the update handler has no message with
			// what 0 pending, so the refresh has just fired and its answer is still to come.
			while (refresh.hasMessages(0)) {
				shadowOf(Looper.getMainLooper()).runToNextTask();
			}
			// Logs out while that answer is outstanding.
			UserManager.logout();
			AppRun.run(1000);
			// The refresh answer arriving after logout must not bring the session back.
			assertFalse(UserManager.hasSession());
		} finally {
			server.stop();
		}
	}
}
