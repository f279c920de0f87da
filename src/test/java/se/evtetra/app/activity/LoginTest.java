/*
 * Takes the login dialog through its three outcomes, empty fields, wrong password and right
 * password, and checks what a successful login changes. premiumReason scans the latest-episodes
 * adapter for episode 202 and returns the first reason it carries for not streaming; the server
 * words that reason differently for a guest and for a logged-in user without premium, so a changed
 * reason shows the lists were reloaded after login. It returns null when the episode is not
 * listed, which makes the equality checks fail.
 */
package se.evtetra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.evtetra.AppRun;
import se.evtetra.R;
import se.evtetra.api.model.Video;
import se.evtetra.content.common.ListContentView;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/** The reason the server gives for not streaming the premium episode 202, as the latest episodes list holds it. */
	static String premiumReason(PlayActivity play) {
		ListAdapter latest = ((ListContentView<?, ?>) play.findViewById(R.id.contentview_latest_episodes)).getAdapter();
		for (int i = 0; i < latest.getCount(); i++)
			if (((Video) latest.getItem(i)).getId() == 202)
				return ((Video) latest.getItem(i)).getReasonsForNoStreams().get(0);
		return null;
	}

	@Test
	public void emptyFieldsAndWrongPasswordGiveTheirToastsThenLoginRefreshesListsAndAccount() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			PlayActivity play = AppRun.start(new Intent(Intent.ACTION_MAIN));
			assertEquals("Avsnittet ingår i premium. Logga in med ett premiumkonto för att se det.", premiumReason(play));
			AppRun.drawer(play, R.string.nav_drawer_login);
			// The drawer's login item opens a dialog whose own login button opens the form, which
			// is then taken as the newest dialog.
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_login).performClick();
			Dialog login = ShadowDialog.getLatestDialog();
			// No looper run follows this click, as the empty-field toast is expected at once.
			login.findViewById(R.id.btn_login).performClick();
			assertEquals(play.getString(R.string.toast_login_input_error), ShadowToast.getTextOfLatestToast());
			((EditText) login.findViewById(R.id.edt_email)).setText("anna@example.com");
			((EditText) login.findViewById(R.id.edt_password)).setText("fel");
			login.findViewById(R.id.btn_login).performClick();
			// A wrong password needs a round trip to the server, so the looper is run before the
			// failure toast is read.
			AppRun.run(1000);
			assertEquals(play.getString(R.string.toast_login_failed), ShadowToast.getTextOfLatestToast());

			((EditText) login.findViewById(R.id.edt_password)).setText("anna123");
			login.findViewById(R.id.btn_login).performClick();
			AppRun.run(1500);
			assertEquals(play.getString(R.string.toast_login_success), ShadowToast.getTextOfLatestToast());
			// The credentials go in the request's body, never in its URL.
			assertTrue(server.calls.toString(), server.calls.contains("/api/user/login"));
			assertFalse(server.calls.toString(), server.calls.toString().contains("password"));
			assertEquals("Avsnittet ingår i premium och ditt konto har inte premium.", premiumReason(play));
			AppRun.drawer(play, R.string.nav_drawer_my_page);
			// The logged-in container shows the account's name and its premium state, which the
			// next test sees change.
			assertEquals(" Anna\n Du har inte premium\n", AppRun.texts(ShadowDialog.getLatestDialog().findViewById(R.id.container_logged_in)));
		} finally {
			server.stop();
		}
	}
}
