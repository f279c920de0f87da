/*
 * Logs in, gives the account premium on the server alone, and relies on the app's periodic refresh
 * to notice it before logging out. Idling the main looper for 90 seconds lets any scheduled user
 * refresh fire without a real wait, and AppRun.run then lets the resulting request finish. After
 * logout the session is gone and the episode reason returns to the guest wording that
 * LoginTest.premiumReason reads.
 */
package se.evtetra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.evtetra.AppRun;
import se.evtetra.R;
import se.evtetra.manager.UserManager;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

	@Test
	public void backgroundRefreshBringsPremiumThenLogoutEndsTheSession() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			PlayActivity play = AppRun.start(new Intent(Intent.ACTION_MAIN));
			AppRun.login(play, "anna@example.com", "anna123");
			server.makePremium("anna@example.com");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
			AppRun.run(1000);
			AppRun.drawer(play, R.string.nav_drawer_my_page);
			assertEquals(" Anna\n Du har premium\n", AppRun.texts(ShadowDialog.getLatestDialog().findViewById(R.id.container_logged_in)));

			ShadowDialog.getLatestDialog().findViewById(R.id.btn_logout).performClick();
			AppRun.run(1500);
			assertFalse(UserManager.hasSession());
			assertEquals("Avsnittet ingår i premium. Logga in med ett premiumkonto för att se det.", LoginTest.premiumReason(play));
			AppRun.drawer(play, R.string.nav_drawer_login);
		} finally {
			server.stop();
		}
	}
}
