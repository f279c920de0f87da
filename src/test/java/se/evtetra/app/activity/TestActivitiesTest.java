/*
 * Checks two debug activities. DrmTestActivity must hold the Widevine singleton's
 * mDrmManagerClient field, read by reflection, from setup until destroy. IconTestActivity5,
 * launched with ACTION_MAIN while ApiServer answers, must hand on to PlayActivity.
 */
package se.evtetra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import se.evtetra.AppRun;
import se.evtetra.api.drm.Widevine;
import se.evtetra.app.activity.test.DrmTestActivity;
import se.evtetra.app.activity.test.IconTestActivity5;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class TestActivitiesTest {

	@Test
	public void drmTestKeepsWidevineForItsLifetimeAndIconTestStartsAsTheLauncher() throws Exception {
		ActivityController<DrmTestActivity> drm = Robolectric.buildActivity(DrmTestActivity.class).setup();
		assertNotNull(ReflectionHelpers.getField(Widevine.INSTANCE, "mDrmManagerClient"));
		// Pausing, stopping and destroying in lifecycle order must clear the client again.
		drm.pause().stop().destroy();
		assertNull(ReflectionHelpers.getField(Widevine.INSTANCE, "mDrmManagerClient"));

		// The server is started only for the second check, after the DRM activity is gone.
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			IconTestActivity5 icon = Robolectric.buildActivity(IconTestActivity5.class, new Intent(Intent.ACTION_MAIN)).setup().get();
			// AppRun.nextStarted gives the intent the icon activity started, and only its target
			// class is compared.
			assertEquals(PlayActivity.class.getName(), AppRun.nextStarted(icon).getComponent().getClassName());
		} finally {
			server.stop();
		}
	}
}
