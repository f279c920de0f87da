/*
 * Each accelerometer sample is reduced to its magnitude in units of gravity. Strong samples are
 * counted within a time window that restarts once it is older than SHAKE_WINDOW_MILLIS. The
 * listener fires when the count reaches SHAKE_PEAKS outside the debounce period, and the owner has
 * to call onResume and onPause from its own lifecycle.
 */
package se.evtetra.widget.video.player.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Reports a shake: at least SHAKE_PEAKS accelerations above SHAKE_G within SHAKE_WINDOW_MILLIS.
 * After a shake, further shakes are ignored for DEBOUNCE_MILLIS. Listens only between onResume()
 * and onPause(); the listener is called on the main thread.
 */
public class ShakeDetector implements SensorEventListener {

	public interface OnShakeListener {
		void onShake();
	}

	private static final float SHAKE_G = 2.2f;
	private static final int SHAKE_PEAKS = 3;
	private static final long SHAKE_WINDOW_MILLIS = 600, DEBOUNCE_MILLIS = 1500;

	private final SensorManager mSensorManager;
	private final Sensor mSensor;
	private final OnShakeListener mListener;

	private long mWindowStart = 0;
	private int mPeaks = 0;
	/**
	 * Starting at minus DEBOUNCE_MILLIS lets the first shake through: now - (-1500) exceeds 1500
	 * for any now above 0.
	 */
	private long mLastShake = -DEBOUNCE_MILLIS;

	public ShakeDetector(Context context, OnShakeListener listener) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mListener = listener;
	}

	public void onResume() {
		if (mSensor != null) {
			mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void onPause() {
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		final float x = event.values[0], y = event.values[1], z = event.values[2];
		final float g = (float) Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		// Every sample at or above 2.2 g counts as a peak, including consecutive samples from one
		// jolt.
		if (g < SHAKE_G) {
			return;
		}
		final long now = SystemClock.elapsedRealtime();
		// Example: peaks at 1000, 1200 and 1400 ms share the window opened at 1000 and fire at
		// 1400. A peak at 1700 is 700 ms past 1000, so it opens a new window.
		if (now - mWindowStart > SHAKE_WINDOW_MILLIS) {
			mWindowStart = now;
			mPeaks = 0;
		}
		if (++mPeaks >= SHAKE_PEAKS && now - mLastShake > DEBOUNCE_MILLIS) {
			mLastShake = now;
			// During the debounce period the count is not reset and keeps rising, so the first
			// peak after that period fires if the window is still open.
			mPeaks = 0;
			mListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
