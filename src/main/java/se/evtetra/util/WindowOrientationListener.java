/*
 * A sensor listener, registered only between enable and disable, filters each accelerometer
 * sample. It turns the direction of gravity into a quarter turn and calls the subclass hook when
 * that turn differs from the last one proposed. mProposedRotation carries that last proposal from
 * sample to sample and is reset on enable.
 */
package se.evtetra.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Proposes a display rotation (Surface.ROTATION_0..ROTATION_270) from the accelerometer while
 * enabled. A rotation is proposed only when it changes, when the device is held upright enough and
 * is not being moved hard, and when its tilt is well inside that rotation's sector, so it does not
 * flip back and forth near the sector borders.
 */
public abstract class WindowOrientationListener {

	/**
	 * Half the width of the sector around each rotation's centre angle that proposes it; the 30
	 * degrees between sectors keep the last proposal.
	 */
	private static final float SECTOR_HALF_DEGREES = 30f;
	/**
	 * Above this tilt from upright (the device lying flat) no rotation is proposed.
	 */
	private static final float MAX_TILT_DEGREES = 65f;
	/**
	 * Accepted acceleration magnitude, as a share of gravity.
	 */
	private static final float MIN_G = 0.5f, MAX_G = 1.5f;

	private final SensorManager mSensorManager;
	private final Sensor mSensor;
	private boolean mEnabled = false;
	/**
	 * The last proposed rotation, 0..3, or -1 when there has been none since enable.
	 */
	private int mProposedRotation = -1;

	private final SensorEventListener mListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			final float x = event.values[0], y = event.values[1], z = event.values[2];
			final float magnitude = (float) Math.sqrt(x * x + y * y + z * z);
			// With GRAVITY_EARTH at about 9.81, samples whose magnitude falls outside roughly
			// 4.9..14.7 m/s² are skipped as movement rather than gravity.
			if (magnitude < MIN_G * SensorManager.GRAVITY_EARTH || magnitude > MAX_G * SensorManager.GRAVITY_EARTH) {
				return;
			}
			// Tilt is the angle between gravity and the screen plane. Lying flat puts z near the
			// whole magnitude, so asin is near 90 degrees, above 65, and the sample is skipped.
			if (Math.abs(Math.toDegrees(Math.asin(z / magnitude))) > MAX_TILT_DEGREES) {
				return;
			}
			// 0 when upright, 90 when the left side is up, 270 when the right side is up.
			float angle = (float) Math.toDegrees(Math.atan2(-x, y));
			if (angle < 0) {
				angle += 360f;
			}
			// Turning the device left (right side up) is ROTATION_90.
			final float turn = (360f - angle) % 360f;
			// Rounds to the nearest quarter turn: turn 350 gives round(3.89) = 4, and % 4 folds
			// that back to 0.
			final int rotation = Math.round(turn / 90f) % 4;
			// Distance from the nearest sector centre. Turn 350 is 10 from 360 and proposes 0;
			// turn 40 is 40 from 0, which is above 30, so nothing changes.
			final float fromCentre = Math.abs(turn - Math.round(turn / 90f) * 90f);
			if (fromCentre <= SECTOR_HALF_DEGREES && rotation != mProposedRotation) {
				mProposedRotation = rotation;
				onProposedRotationChanged(rotation);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	public WindowOrientationListener(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	/**
	 * Starts listening; the first steady reading is proposed even if it equals an earlier one.
	 */
	public void enable() {
		// Without an accelerometer, enable does nothing, matching canDetectOrientation; calling it
		// twice registers only once.
		if (mSensor != null && !mEnabled) {
			mProposedRotation = -1;
			mSensorManager.registerListener(mListener, mSensor, SensorManager.SENSOR_DELAY_UI);
			mEnabled = true;
		}
	}

	public void disable() {
		if (mEnabled) {
			mSensorManager.unregisterListener(mListener);
			mEnabled = false;
		}
	}

	public boolean canDetectOrientation() {
		return mSensor != null;
	}

	/**
	 * Called on the main thread with the proposed Surface.ROTATION_* value.
	 */
	public abstract void onProposedRotationChanged(int rotation);
}
