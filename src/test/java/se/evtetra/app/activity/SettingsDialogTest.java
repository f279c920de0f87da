/*
 * Checks that the share checkbox in the dialog opened from the drawer saves each change at the
 * server. It toggles the box three times from checked, lets a refresh period pass and reopens the
 * dialog, which must then show the value the server holds.
 */
package se.evtetra.app.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.evtetra.AppRun;
import se.evtetra.R;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {

	@Test
	public void shareOnFacebookSwitchIsSavedAtTheServer() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			PlayActivity play = AppRun.start(new Intent(Intent.ACTION_MAIN));
			AppRun.login(play, "bertil@example.com", "bertil123");
			AppRun.drawer(play, R.string.nav_drawer_my_page);
			// The drawer entry shows the dialog, so the latest shown dialog holds the checkbox,
			// which starts checked for this user.
			CheckBox share = (CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.chk_share_on_facebook);
			assertTrue(share.isShown() && share.isChecked());
			// Off, on and off again within a minute: each change reaches the server.
			for (int i = 0; i < 3; i++) {
				share.performClick();
				AppRun.run(1000);
			}
			// The dialog is dismissed so that the later drawer entry builds a new one from fresh
			// user data.
			ShadowDialog.getLatestDialog().dismiss();
			// The next user/info brings the server's value.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
			AppRun.run(1000);
			AppRun.drawer(play, R.string.nav_drawer_my_page);
			// Three toggles from checked end unchecked, so false here means the last change was
			// stored and read back.
			assertFalse(((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.chk_share_on_facebook)).isChecked());
		} finally {
			// Stopped in finally so that a failed assertion does not leave the port taken for
			// later tests that start their own server.
			server.stop();
		}
	}
}
