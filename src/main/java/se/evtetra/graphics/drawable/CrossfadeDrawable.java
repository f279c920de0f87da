/*
 * Stacks several drawables and fades the active one toward full opacity while the others fade
 * toward transparent, at a fixed rate per second. Each draw measures the time since the previous
 * draw, steps every layer's stored alpha and skips layers at zero. It calls invalidateSelf while
 * any layer is still fading, so frames continue until the fade settles. setActive picks a new
 * target and resets the clock. The intrinsic size is the largest width and height among the
 * layers.
 */
package se.evtetra.graphics.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.util.HashMap;

/**
 * Custom drawable which cross-fades between multiple Drawable's.
 */
public class CrossfadeDrawable extends Drawable {

	// Cross-fade speed in alpha units per second
	private static final int ALPHA_PER_SECOND = 384;

	/**
	 * Keyed by drawable instance, so a drawable listed twice shares one alpha.
	 */
	private HashMap<Drawable, Integer> mAlphas = new HashMap<Drawable, Integer> ();
	private Drawable[] mLayers;
	private Drawable mActive = null;
	private int mWidth;
	private int mHeight;

	private long mLastRedraw = 0;

	public CrossfadeDrawable(Context ctx, int[] drawables) {
		Drawable[] layers = new Drawable[drawables.length];
		Resources res = ctx.getResources();
		for (int i = 0; i < drawables.length; i++) {
			layers[i] = res.getDrawable(drawables[i]);
		}
		init(layers);
	}

	public CrossfadeDrawable(Drawable[] layers) {
		init(layers);
	}

	private void init(Drawable[] layers) {
		mLayers = layers;
		// A null array leaves the size at zero and no active layer.
		if (layers == null) {
			return;
		}
		for (Drawable d : layers) {
			mWidth = Math.max(mWidth, d.getIntrinsicWidth());
			mHeight = Math.max(mHeight, d.getIntrinsicHeight());
			mAlphas.put(d, 0);
		}
		// The first layer starts fully opaque and every other layer starts invisible.
		mActive = layers[0];
		mAlphas.put(mActive, 255);
	}

	@Override
	public void draw(Canvas canvas) {
		boolean invalidate = false;
		for (Drawable d : mLayers) {
			// For example, 50 ms since the last redraw gives 384 * 0.05 = 19.2, truncated to 19,
			// so a full 0 to 255 fade takes about 0.66 s.
			int alphaStep = (int) (ALPHA_PER_SECOND * ((SystemClock.elapsedRealtime() - mLastRedraw) / 1000.0f));
			int current = mAlphas.get(d);
			int alpha = Math.min(255, Math.max(0, current + alphaStep * (d == mActive ? 1 : -1)));
			// More frames are needed while the active layer is below 255 or any other layer is
			// above 0.
			invalidate = invalidate || (d == mActive && alpha < 255) || (d != mActive && alpha > 0);
			mAlphas.put(d, alpha);
			if (alpha > 0) {
				d.setAlpha(alpha);
				d.draw(canvas);
			}
		}
		mLastRedraw = SystemClock.elapsedRealtime();
		if (invalidate) invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	/**
	 * Each layer's alpha comes from the fade, so an alpha set from outside is ignored.
	 */
	@Override
	public void setAlpha(int alpha) {
		// noop
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		for (Drawable d : mLayers) {
			d.setColorFilter(cf);
		}
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		for (Drawable d : mLayers) {
			d.setBounds(left, top, right, bottom);
		}
	}

	@Override
	public void setBounds(Rect bounds) {
		super.setBounds(bounds);
		for (Drawable d: mLayers) {
			d.setBounds(bounds);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		return mWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return mHeight;
	}

	@Override
	public int getMinimumHeight() {
		return getIntrinsicHeight();
	}

	@Override
	public int getMinimumWidth() {
		return getIntrinsicWidth();
	}

	/**
	 * Resetting the clock measures the first step from the switch, not from an older draw.
	 */
	public void setActive(int index) {
		mActive = mLayers[index];
		mLastRedraw = SystemClock.elapsedRealtime();
		invalidateSelf();
	}

	public Drawable getActive() {
		return mActive;
	}
}
