/*
 * Each method builds one color matrix and post-concatenates it onto the caller's matrix, so the
 * calls stack in the order they are made. Adjusting brightness and then saturation gives a
 * different result from the reverse order.
 */
package se.evtetra.util;

import android.graphics.ColorMatrix;

/**
 * Adjustments applied in place to a ColorMatrix, each after those already in it.
 */
public final class ColorFilterGenerator {

	/**
	 * Luminance weights of red, green and blue; a hue rotation keeps the luminance.
	 */
	private static final float LUM_R = 0.213f, LUM_G = 0.715f, LUM_B = 0.072f;

	private ColorFilterGenerator() {
	}

	/**
	 * value -100..100; -100 is fully grey, 0 leaves the colors as they are.
	 */
	public static void adjustSaturation(ColorMatrix cm, float value) {
		final ColorMatrix m = new ColorMatrix();
		// Maps value to a saturation scale: -100 gives 0 (grey), 0 gives 1 and 100 gives 2.
		m.setSaturation(1f + value / 100f);
		cm.postConcat(m);
	}

	/**
	 * value -100..100, added to each of red, green and blue as a share of full intensity.
	 */
	public static void adjustBrightness(ColorMatrix cm, float value) {
		// 2.55 maps the percentage onto the 0..255 channel range; for example, value 40 adds 102
		// to each of red, green and blue.
		final float offset = value * 2.55f;
		cm.postConcat(new ColorMatrix(new float[] {
				1, 0, 0, 0, offset,
				0, 1, 0, 0, offset,
				0, 0, 1, 0, offset,
				0, 0, 0, 1, 0 }));
	}

	/**
	 * degrees -180..180, a rotation of the hue around the grey axis.
	 */
	public static void adjustHue(ColorMatrix cm, float degrees) {
		final double rad = Math.toRadians(degrees);
		final float c = (float) Math.cos(rad);
		final float s = (float) Math.sin(rad);
		// At 0 degrees, c is 1 and s is 0, so each row keeps only its own channel and the matrix
		// is the identity.
		cm.postConcat(new ColorMatrix(new float[] {
				LUM_R + c * (1 - LUM_R) - s * LUM_R, LUM_G - c * LUM_G - s * LUM_G, LUM_B - c * LUM_B + s * (1 - LUM_B), 0, 0,
				LUM_R - c * LUM_R + s * 0.143f, LUM_G + c * (1 - LUM_G) + s * 0.140f, LUM_B - c * LUM_B - s * 0.283f, 0, 0,
				LUM_R - c * LUM_R - s * (1 - LUM_R), LUM_G - c * LUM_G + s * LUM_G, LUM_B + c * (1 - LUM_B) + s * LUM_B, 0, 0,
				0, 0, 0, 1, 0 }));
	}
}
