/*
 * Tests two account dialog paths on a plain Activity. A share change that the server rejects,
 * because it does not know the session, is switched back with a toast. A login whose email field
 * holds only the server prefix drops the debug server and restarts the app at StartActivity with a
 * cleared task.
 */
package se.evtetra.app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import se.evtetra.AppRun;
import se.evtetra.R;
import se.evtetra.api.communicator.Communicator;
import se.evtetra.app.activity.StartActivity;
import se.evtetra.manager.UserManager;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AccountDialogsTest {

	@Test
	public void shareSwitchTheServerRefusesIsRevertedWithAToast() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		// A bare Activity is enough, since the dialogs are constructed directly rather than opened
		// through the app.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		try {
			LoginDialog login = new LoginDialog(activity);
			login.show();
			((EditText) login.findViewById(R.id.edt_email)).setText("bertil@example.com");
			((EditText) login.findViewById(R.id.edt_password)).setText("bertil123");
			login.findViewById(R.id.btn_login).performClick();
			// Gives the login request time to finish so that the settings dialog sees a logged-in
			// user.
			AppRun.run(1000);
			SettingsDialog settings = new SettingsDialog(activity);
			settings.show();
			CheckBox share = (CheckBox) settings.findViewById(R.id.chk_share_on_facebook);
			assertTrue(share.isChecked());
			// A new server knows no sessions.
			server.stop();
			// Restarting on the same port loses the session the first server held, so the next
			// save is refused.
			server = ApiServer.start(ApiServer.PORT);
			share.performClick();
			AppRun.run(1000);
			// The box reads checked again after the refused click: the dialog restored the value
			// it had before.
			assertTrue(share.isChecked());
			assertEquals(activity.getString(R.string.dialog_settings_unable_to_save_settings), ShadowToast.getTextOfLatestToast());
		} finally {
			// logout in finally keeps UserManager's static session from leaking into other tests.
			UserManager.logout();
			server.stop();
		}
	}

	@Test
	public void nothingAfterTheServerPrefixGoesBackToTheReleaseServerAndRestarts() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A debug server is set first so that the reset has something to undo. Nothing listens on
		// that port, and the reset is checked without any request.
		Communicator.setDebugServer("http://localhost:18931", activity);
		LoginDialog login = new LoginDialog(activity);
		login.show();
		((EditText) login.findViewById(R.id.edt_email)).setText("server:");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(activity.getString(R.string.custom_server_resetting), ShadowToast.getTextOfLatestToast());
		assertFalse(Communicator.isUsingDebugServer(activity));
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
		// The flags must be exactly these three, combined with bitwise OR. Together NEW_TASK and
		// CLEAR_TASK open a fresh task with StartActivity alone in it.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
	}
}
