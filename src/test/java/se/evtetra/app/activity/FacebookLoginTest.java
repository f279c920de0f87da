/*
 * Logs in through FacebookLoginActivity and checks the result in the app's my-page dialog, then
 * shows the failure path without a server. The first test opens the login dialog from the drawer
 * and taps its button. It then builds the started activity by hand from the intent PlayActivity
 * asked for, since Robolectric only records that intent.
 */
package se.evtetra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.evtetra.AppRun;
import se.evtetra.R;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

	@Test
	public void facebookSignInLogsInTheUserHoldingTheToken() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			PlayActivity play = AppRun.start(new Intent(Intent.ACTION_MAIN));
			AppRun.drawer(play, R.string.nav_drawer_login);
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_login_facebook).performClick();
			// Built from the recorded intent, so it gets whatever extras the login dialog sent.
			FacebookLoginActivity facebook = Robolectric.buildActivity(FacebookLoginActivity.class, shadowOf(play).getNextStartedActivity()).setup().get();
			AppRun.run(1500);
			// Finishes itself once the login answer has come.
			assertTrue(facebook.isFinishing());
			AppRun.drawer(play, R.string.nav_drawer_my_page);
			// The logged-in area shows the user's name and that the account has no premium.
			assertEquals(" Bertil\n Du har inte premium\n", AppRun.texts(ShadowDialog.getLatestDialog().findViewById(R.id.container_logged_in)));
		} finally {
			server.stop();
		}
	}

	@Test
	public void loginTheServerDoesNotAnswerGivesItsToastAndCloses() throws Exception {
		// No ApiServer is started, so the login request gets no answer.
		FacebookLoginActivity facebook = Robolectric.buildActivity(FacebookLoginActivity.class).setup().get();
		AppRun.run(1500);
		// The login-failed toast appears, and the activity closes all the same.
		assertEquals(facebook.getString(R.string.toast_login_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(facebook.isFinishing());
	}
}
