/*
 * A FrameLayout that lays out exactly like its parent class but logs its sizing: each measure pass
 * and size change goes to the debug log under the tag "FrameLayout", and on attach this view is
 * passed to Util.printHierarchy with the label "Hierarchy".
 */
package se.evtetra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import se.evtetra.util.Util;

public class K5FrameLayout extends FrameLayout {
	public K5FrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public K5FrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public K5FrameLayout(Context context) {
		super(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		Log.d("FrameLayout", "onSizeChanged, w: " + w + "; h: " + h + "; ow: " + ow + "; oh: " + oh);
		super.onSizeChanged(w, h, ow, oh);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each spec is split with MeasureSpec into mode and size, since the packed int mixes both;
		// the mode is logged as its raw int constant.
		Log.d("FrameLayout", "onMeasure, wMode: " + MeasureSpec.getMode(widthMeasureSpec) + "; wSize: " + MeasureSpec.getSize(widthMeasureSpec) + "; hMode: " + MeasureSpec.getMode(heightMeasureSpec)  + "; hSize: " + MeasureSpec.getSize(heightMeasureSpec));
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Util.printHierarchy("Hierarchy", this);
	}
}
