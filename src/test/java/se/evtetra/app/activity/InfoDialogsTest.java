/*
 * Checks the drawer's information dialogs against the local server: the about page and premium
 * link for each channel, and the mail that customer service and rate-the-app send. The mail helper
 * unwraps the chooser the activity starts, checks that it wraps a SENDTO intent and decodes the
 * mailto URI, so the expected text can be written without escapes. Switching channel partway
 * through shows that both the about page and the premium title follow the current channel.
 */
package se.evtetra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.evtetra.AppRun;
import se.evtetra.R;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class InfoDialogsTest {

	/** The mailto address the chooser the activity started offers to send to, decoded. */
	static String mail(PlayActivity play) {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each call to mail
		// reads the next intent the activity started, in order.
		Intent chooser = shadowOf(play).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// Uri.decode undoes percent escapes, so spaces, line breaks and non-ASCII letters in the
		// subject and body compare as plain text.
		return Uri.decode(mail.getDataString());
	}

	@Test
	public void aboutDialogsShowTheChannelsPagesAndThePremiumLink() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			PlayActivity play = AppRun.start(new Intent(Intent.ACTION_MAIN));
			AppRun.drawer(play, R.string.nav_drawer_about_kanal_5_play);
			// The about dialog shows the channel's page in a WebView, so the test checks the URL
			// it last loaded rather than any text.
			WebView about = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.web_about);
			assertEquals("http://127.0.0.1:18931/about/kanal5", shadowOf(about).getLastLoadedUrl());
			ShadowDialog.getLatestDialog().dismiss();

			AppRun.drawer(play, R.string.nav_drawer_about_premium);
			Dialog premium = ShadowDialog.getLatestDialog();
			assertEquals("Premium på Kanal A", ((TextView) premium.findViewById(R.id.txt_title)).getText().toString());
			premium.findViewById(R.id.btn_action).performClick();
			// The premium action leaves the app: it starts a VIEW intent for the channel's premium
			// page instead of opening another dialog.
			Intent web = shadowOf(play).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, web.getAction());
			assertEquals("http://127.0.0.1:18931/premium/kanal5", web.getDataString());

			// After a channel switch both dialogs tell of the new channel.
			AppRun.channel(play, R.id.btn_kanal9);
			// The about item's string resource differs per channel, so after the switch the dialog
			// is reached through the other channel's label.
			AppRun.drawer(play, R.string.nav_drawer_about_kanal_9_play);
			assertEquals("http://127.0.0.1:18931/about/kanal9", shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.web_about)).getLastLoadedUrl());
			ShadowDialog.getLatestDialog().dismiss();
			AppRun.drawer(play, R.string.nav_drawer_about_premium);
			assertEquals("Premium på Kanal B", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_title)).getText().toString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void customerServiceAndRateAppSendMailWithTheAppsDetails() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			PlayActivity play = AppRun.start(new Intent(Intent.ACTION_MAIN));
			AppRun.drawer(play, R.string.nav_drawer_customer_service);
			Dialog service = ShadowDialog.getLatestDialog();
			assertEquals("Frågor om ditt konto går till kundtjänst, frågor om Kanal A Play till supporten.",
					((TextView) service.findViewById(R.id.txt_customer_support_description)).getText().toString());
			service.findViewById(R.id.btn_email_customer_service).performClick();
			// details is the body every mail ends with: a separator line, app name and version,
			// then device maker, model and Android release read from Build, so the expectation
			// matches whatever Robolectric reports for the device.
			String details = "&body=\n\n____________________________\n\nEvtetra Play v.1.0\n"
					+ Build.MANUFACTURER + " " + Build.MODEL + "\nAndroid " + Build.VERSION.RELEASE;
			// The customer-service mail has no subject text, so details follows directly after
			// subject=.
			assertEquals("mailto:kundtjanst.a@example.com?subject=" + details, mail(play));

			AppRun.drawer(play, R.string.nav_drawer_rate_app);
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_action).performClick();
			// The rate dialog's action mails a feedback address with a fixed subject, followed by
			// the same details.
			assertEquals("mailto:feedback@example.com?subject=Synpunkter på Kanal A Play" + details, mail(play));
		} finally {
			server.stop();
		}
	}
}
