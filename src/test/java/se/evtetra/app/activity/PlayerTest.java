/*
 * Checks video settings, fullscreen on rotation with its controls and rotation lock, and beam, all
 * on videos opened from the latest list. The setup only registers media and starts the server.
 * Each test launches its own activity through watch(), which also sets the controller and player
 * fields the other helpers use, so watch() must run before them. hold() feeds one accelerometer
 * reading, turn() applies the orientation the app asked for, and control() looks up views in the
 * separate window that holds the player controls.
 */
package se.evtetra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import se.evtetra.AppRun;
import se.evtetra.R;
import se.evtetra.util.StreamChooser;
import se.evtetra.util.format.FormatProfile;
import se.evtetra.widget.video.player.PlayerBase;
import se.evtetra.widget.video.player.PlayerControls;
import standin.ApiServer;

/** Video settings, fullscreen with its controls and rotation lock, and beam, on a video from the list. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	/**
	 * Prefix for the media URLs below; it uses the same port as the server.
	 */
	static final String MEDIA = "http://127.0.0.1:" + ApiServer.PORT + "/media/";

	private ApiServer server;
	private ActivityController<PlayActivity> controller;
	private PlayerBase player;

	@Before
	public void media() throws Exception {
		// Five streams, among them the SD stream of 102 that the HD button switches to and two HD
		// streams of 101 that the quality setting chooses between.
		AppRun.media(1320000, 15000, MEDIA + "101_hd1500.mp4", MEDIA + "101_hd.mp4", MEDIA + "102_hd.mp4", MEDIA + "102_sd.mp4", MEDIA + "103_hd.mp4");
		server = ApiServer.start(ApiServer.PORT);
	}

	@After
	public void stop() {
		server.stop();
	}

	private PlayActivity watch(long videoId) throws InterruptedException {
		// The controller is set here, and turn() and the tests rely on it, so every test calls
		// watch() first.
		controller = AppRun.launch(new Intent(Intent.ACTION_MAIN));
		player = (PlayerBase) controller.get().findViewById(R.id.player_base);
		AppRun.watchLatest(controller.get(), videoId);
		// Waits for either a preroll or the main stream; a preroll is skipped just below.
		AppRun.runUntil(player::isPlaying);
		if (!player.isMainStream()) {
			AppRun.skip(15500);
		}
		return controller.get();
	}

	/** The device held so that gravity falls along x, y. */
	private void hold(float x, float y) {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// One accelerometer event with gravity on x and y and none on z: hold(9.8f, 0) is the
		// device on its side, and hold(0, 9.8f) is the device upright.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {x, y, 0}).build());
	}

	/** The system turns the screen as the app asked. */
	private void turn(String orientation) throws InterruptedException {
		// Changes the resource qualifiers and hands the resulting configuration to the activity,
		// as the system would after honouring the requested orientation; the 1 s run lets the
		// layout settle.
		RuntimeEnvironment.setQualifiers(orientation);
		controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		AppRun.run(1000);
	}

	/** The view with this id in the controls shown over the video, in their own window. */
	private static View control(PlayActivity play, int id) {
		View control = null;
		// Walks every root view added through the window manager and keeps the first that holds
		// the id; the result is null when none does.
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(play.getWindowManager())).getViews()) {
			control = control != null ? control : window.findViewById(id);
		}
		return control;
	}

	@Test
	public void videoSettingsFromTheDrawerReplayTheVideoInTheChosenQualityAndKeepTheDrmFormat() throws Exception {
		PlayActivity play = watch(101);
		assertEquals(MEDIA + "101_hd1500.mp4", AppRun.playing(player));
		// Taken before the change, to check that the replay goes on from here rather than from the
		// start.
		int position = player.getCurrentPosition();

		AppRun.drawer(play, play.getString(R.string.nav_drawer_settings));
		Dialog settings = ShadowDialog.getLatestDialog();
		((Spinner) settings.findViewById(R.id.spinner_video_quality)).setSelection(StreamChooser.QUALITY_EXTRA_HIGH);
		// Each selection is given 500 ms so that its listener has run before the next one.
		AppRun.run(500);
		((Spinner) settings.findViewById(R.id.spinner_format_drm)).setSelection(1);
		AppRun.run(500);
		settings.dismiss();
		// Dismissing the settings replays the video; the replay starts with a preroll again, hence
		// the 15500 ms skip.
		AppRun.runUntil(player::isPlaying);
		AppRun.skip(15500);

		assertEquals(101, player.getVideo().getId());
		// With quality extra high the other 101 stream is chosen instead of the 1500 one that high
		// picked.
		assertEquals(MEDIA + "101_hd.mp4", AppRun.playing(player));
		assertTrue(player.getCurrentPosition() >= position);
		// Only the DRM target format follows the spinner; the default target stays MP4.
		assertEquals("HLS_DRM", FormatProfile.selectProfile().getTargetFormatDRM().getId());
		assertEquals("MP4", FormatProfile.selectProfile().getTargetFormatDefault().getId());
	}

	@Test
	public void turningTheDeviceGoesFullscreenWithControlsTheLockHoldsItAndBackReturns() throws Exception {
		// Turns auto-rotation on in system settings.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		PlayActivity play = watch(102);
		hold(9.8f, 0);
		// Gravity along x counts as held sideways, so landscape is requested.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, play.getRequestedOrientation());
		turn("+land");
		assertFalse(play.getSupportActionBar().isShowing());
		assertTrue((play.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(play.findViewById(R.id.player_landcape).isShown());

		// A tap on the video shows its controls; the lock keeps landscape when the device is held upright.
		PlayerControls controls = player.getControls();
		Rect viewport = controls.getViewport();
		long now = SystemClock.uptimeMillis();
		// A tap is a down and an up 50 ms apart, both at the centre of the controls' viewport.
		controls.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, viewport.width() / 2f, viewport.height() / 2f, 0));
		controls.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, viewport.width() / 2f, viewport.height() / 2f, 0));
		AppRun.run(500);
		control(play, R.id.btn_rotation_lock).performClick();
		assertTrue(play.isVideoRotationLockEnabled());
		// Held upright, which would normally ask for portrait; with the lock on, landscape stays
		// requested.
		hold(0, 9.8f);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, play.getRequestedOrientation());
		// Its HD button goes on in the SD stream from the same place.
		int position = player.getCurrentPosition();
		// The HD button switches off HD, so the SD stream of 102 plays from at least the same
		// position.
		control(play, R.id.btn_hd).performClick();
		AppRun.run(500);
		assertEquals(MEDIA + "102_sd.mp4", AppRun.playing(player));
		assertTrue(player.getCurrentPosition() >= position);

		// Back leaves fullscreen: it clears the lock and asks for portrait, and turn() then
		// applies that.
		play.onBackPressed();
		assertFalse(play.isVideoRotationLockEnabled());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, play.getRequestedOrientation());
		turn("+port");
		assertTrue(play.getSupportActionBar().isShowing());
		assertEquals(102, player.getVideo().getId());
		assertTrue(player.isPlaying());
	}

	@Test
	public void beamCarriesTheCurrentVideoAndPositionAndTheReceiverPlaysItThere() throws Exception {
		// Both the NFC hardware and the package feature are faked so that the app gets an adapter
		// for the sender activity.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		PlayActivity sender = watch(103);
		AppRun.skip(20000);
		// Calls the app's push callback directly, as the system does when the devices touch.
		NdefMessage beam = shadowOf(NfcAdapter.getDefaultAdapter(sender)).getNdefPushMessageCallback().createNdefMessage(null);
		NdefRecord record = beam.getRecords()[0];
		assertEquals("application/se.evtetra.android.beam.video", record.toMimeType());
		// The payload is the video id and the position in ms, separated by a colon.
		String[] payload = new String(record.getPayload()).split(":");
		assertEquals("103", payload[0]);
		int position = Integer.parseInt(payload[1]);
		assertTrue(position > 20000);
		controller.pause();

		// The receiving device has the app open: the system hands it the message.
		ActivityController<PlayActivity> receiver = AppRun.launch(new Intent(Intent.ACTION_MAIN));
		// Pausing, delivering the NDEF intent and resuming is how the system hands a message to an
		// activity that is already open.
		receiver.pause().newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {beam})).resume();
		PlayerBase received = (PlayerBase) receiver.get().findViewById(R.id.player_base);
		AppRun.runUntil(received::isPlaying);
		assertEquals(103, received.getVideo().getId());
		assertTrue(received.getCurrentPosition() >= position);

		// Played on, then paused and resumed, it stays where it was, not back at the beamed position.
		AppRun.skip(60000);
		receiver.pause().resume();
		AppRun.run(1000);
		// After 60 s more, the position must be above the beamed one plus 50000: for a beam at
		// 20100 that means above 70100, which a jump back to 20100 would fail.
		assertTrue(received.getCurrentPosition() > position + 50000);
	}
}
