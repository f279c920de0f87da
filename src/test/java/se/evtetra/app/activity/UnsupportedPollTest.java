/*
 * Starts the app three times against ApiServer and checks the device poll. Only the third start
 * shows it, and voting without a choice is refused with a toast. A chosen answer with a comment is
 * sent as one feedback call, and a thanks dialog follows whose button opens a mail link to the
 * feedback address.
 */
package se.evtetra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.evtetra.AppRun;
import se.evtetra.R;
import se.evtetra.app.dialog.UnsupportedPollDialog;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class UnsupportedPollTest {

	/** The device poll among the dialogs shown so far (the voting programme's may show beside it). */
	private static Dialog poll() {
		// Scans every dialog shown so far rather than the latest, since another dialog may be on
		// top. Returns the first poll dialog, or null if none was shown.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof UnsupportedPollDialog) {
				return d;
			}
		}
		return null;
	}

	@Test
	public void thirdStartAsksAboutTheDeviceAndTheVoteReachesTheServer() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			AppRun.start(new Intent(Intent.ACTION_MAIN));
			AppRun.start(new Intent(Intent.ACTION_MAIN));
			// After two starts the poll must not have appeared yet.
			assertNull(poll());
			PlayActivity play = AppRun.start(new Intent(Intent.ACTION_MAIN));
			Dialog poll = poll();
			assertTrue(poll.isShowing());
			poll.findViewById(R.id.btn_vote).performClick();
			// The empty vote is answered only by this toast. The single entry in server.calls
			// later shows that no request went out for it.
			assertEquals(play.getString(R.string.poll_toast_no_selection), ShadowToast.getTextOfLatestToast());

			((RadioButton) poll.findViewById(R.id.choice2)).setChecked(true);
			((EditText) poll.findViewById(R.id.comment)).setText("Hackar ibland");
			// Choice 2 and the comment are set before this second click.
			poll.findViewById(R.id.btn_vote).performClick();
			AppRun.run(1000);
			assertFalse(poll.isShowing());
			// server.calls records every request path. Exactly one call, carrying choice 2, its
			// text and the comment, proves the empty vote sent nothing.
			assertEquals("[/api/androidFeedback?format=ANDROID&channel=KANAL5&choiceId=2&choiceText=Appen fungerar men har problem&comment=Hackar ibland]",
					server.calls.toString());
			// The poll has closed, so the latest dialog is the thanks dialog.
			Dialog thanks = ShadowDialog.getLatestDialog();
			assertEquals("Tack för ditt svar!\nHar du fler synpunkter på Kanal A Play, skriv till feedback@example.com.",
					((TextView) thanks.findViewById(R.id.txt_info)).getText().toString());
			thanks.findViewById(R.id.btn_send_feedback).performClick();
			// InfoDialogsTest.mail reads the mail link the button started. Only the recipient and
			// subject prefix are compared.
			assertTrue(InfoDialogsTest.mail(play).startsWith("mailto:feedback@example.com?subject=Synpunkter på Kanal A Play&body="));
		} finally {
			server.stop();
		}
	}
}
