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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void networkFailureOffersRetryThenConfigOpensPlayActivityWithTheLink() throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("evtetra://kanal9play/video/101"));
		StartActivity activity = Robolectric.buildActivity(StartActivity.class, link).setup().get();
		AlertDialog dialog = null;
		for (int i = 0; i < 250 && dialog == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		}
		assertNotNull(dialog);
		assertNull(shadowOf(activity).getNextStartedActivity());

		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Intent next = null;
			for (int i = 0; i < 250 && next == null; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
				next = shadowOf(activity).getNextStartedActivity();
			}
			assertNotNull(next);
			assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(link.getData(), next.getData());
		} finally {
			server.stop();
		}
	}
}
