/*
 * Drives StartActivity through repeated failed config loads and then a success. A local HTTP
 * server that answers every request with status 500 stands on the API port, and the test presses
 * retry on each error dialog twenty times. It then swaps in ApiServer and presses retry once more,
 * expecting PlayActivity to be started with the deep link's data.
 */
package se.evtetra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void serverErrorsOfferRetryThenConfigOpensPlayActivityWithTheLink() throws Exception {
		// A server that answers only errors, more of them than the connection pool holds for one server.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", ApiServer.PORT), 0);
		failing.createContext("/", ex -> {
			// Content length 5 matches the five bytes of the body written next.
			ex.sendResponseHeaders(500, 5);
			ex.getResponseBody().write("error".getBytes());
			ex.close();
		});
		failing.start();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("evtetra://kanal9play/video/101"));
		StartActivity activity = Robolectric.buildActivity(StartActivity.class, link).setup().get();
		AlertDialog dialog = null;
		// There are 21 rounds (n = 0 to 20). The first waits for the initial error and each later
		// one for the dialog the previous retry produced. The last dialog is left open for the
		// working server.
		for (int n = 0; n <= 20; n++) {
			AlertDialog shown = dialog;
			// Polls up to 250 times at 20 ms, about 5 s, until a dialog other than the one seen
			// before appears. The main looper is idled each time so that results from background
			// work get posted.
			for (int i = 0; i < 250 && ShadowDialog.getLatestDialog() == shown; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertNotNull(dialog);
			// No activity may be started while the config keeps failing.
			assertNull(shadowOf(activity).getNextStartedActivity());
			if (n < 20) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
		}
		// Stopping with delay 0 frees the port at once so that ApiServer can bind it.
		failing.stop(0);

		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			// The retry on the last error dialog is the one that meets the working server.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Intent next = null;
			// Same 250 × 20 ms polling as above, now waiting for a started activity instead of a
			// dialog.
			for (int i = 0; i < 250 && next == null; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
				next = shadowOf(activity).getNextStartedActivity();
			}
			assertNotNull(next);
			assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
			// The deep link's URI must be carried over unchanged to PlayActivity.
			assertEquals(link.getData(), next.getData());
		} finally {
			server.stop();
		}
	}
}
