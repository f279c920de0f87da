/*
 * onMeasure first lets FrameLayout measure as usual. It then either forces the height to 0, or has
 * AspectRatio write a width and height into mDimensions and measures again at exactly that size.
 * setDeflated only requests a layout when the flag actually changes.
 */
package se.evtetra.widget.aspect;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import se.evtetra.widget.aspect.util.AspectRatio;

/**
 * FrameLayout kept at the aspect ratio of its "w:h" tag (or the default ratio), or collapsed to
 * no height while deflated.
 */
public class FixedAspectFrameLayout extends FrameLayout {

	/**
	 * Filled by AspectRatio.adjustDimensions with the width and then the height, and reused on
	 * every measure.
	 */
	private final int[] mDimensions = new int[2];
	private boolean mDeflated = false;

	public FixedAspectFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDeflated(boolean deflated) {
		if (mDeflated != deflated) {
			mDeflated = deflated;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mDeflated) {
			// The width from the first pass is kept, so a deflated layout still takes its full
			// width.
			setMeasuredDimension(getMeasuredWidth(), 0);
		} else {
			AspectRatio.adjustDimensions(this, widthMeasureSpec, heightMeasureSpec, mDimensions);
			// Measure again so the children fill the adjusted size.
			super.onMeasure(MeasureSpec.makeMeasureSpec(mDimensions[0], MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(mDimensions[1], MeasureSpec.EXACTLY));
		}
	}
}
