/*
 * Switches the API host from the login form and back from the debug dialog. An e-mail field
 * starting with a server prefix is read as a host: a malformed host gives a toast and no restart,
 * while a valid one restarts the activity, which then shows the server bar and loads the latest
 * list. In the debug dialog, selecting item 0 and pressing change restarts the activity again, and
 * the bar is hidden.
 */
package se.evtetra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.evtetra.AppRun;
import se.evtetra.R;
import se.evtetra.content.common.ListContentView;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ServerSwitchTest {

	@Test
	public void loginFieldAndDebugDialogSwitchTheApiHost() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			PlayActivity play = AppRun.start(new Intent(Intent.ACTION_MAIN));
			TextView bar = (TextView) play.findViewById(R.id.custom_server_bar);
			assertFalse(bar.isShown());
			// The bad host is rejected with a toast, and no activity is started.
			AppRun.login(play, "server:bad host", "");
			assertEquals("Bad hostname format.", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(play).getNextStartedActivity());

			// The prefix is matched regardless of case, and the host shows up in lower case in the
			// toast.
			AppRun.login(play, "Server:LOCALHOST:18931", "");
			assertEquals("Byter server till http://localhost:18931", ShadowToast.getTextOfLatestToast());
			// Starts the restart intent the switch issued, as the system would.
			play = AppRun.start(AppRun.nextStarted(play));
			bar = (TextView) play.findViewById(R.id.custom_server_bar);
			assertTrue(bar.isShown());
			assertEquals("Server: http://localhost:18931", bar.getText().toString());
			ListAdapter latest = ((ListContentView<?, ?>) play.findViewById(R.id.contentview_latest_episodes)).getAdapter();
			// A non-empty latest list shows that the chosen host answers.
			assertTrue(latest.getCount() > 0);

			AppRun.drawer(play, R.string.nav_drawer_debug);
			Dialog debug = ShadowDialog.getLatestDialog();
			Spinner spinner = (Spinner) debug.findViewById(R.id.spinner);
			// Index 1 is the custom server set above; index 0 takes the app off it.
			assertEquals(1, spinner.getSelectedItemPosition());
			spinner.setSelection(0);
			debug.findViewById(R.id.btn_change).performClick();
			play = AppRun.start(AppRun.nextStarted(play));
			assertFalse(play.findViewById(R.id.custom_server_bar).isShown());
		} finally {
			server.stop();
		}
	}
}
