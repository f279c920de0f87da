/*
 * A LinearLayout that changes no layout behaviour and only writes each size change and measure
 * pass to the debug log under the tag "LinearLayout" before handing the call to LinearLayout.
 */
package se.evtetra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

public class K5LinearLayout extends LinearLayout {
	public K5LinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public K5LinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public K5LinearLayout(Context context) {
		super(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		Log.d("LinearLayout", "onSizeChanged, w: " + w + "; h: " + h + "; ow: " + ow + "; oh: " + oh);
		super.onSizeChanged(w, h, ow, oh);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Mode and size are logged apart because one spec int packs both; the mode appears as its
		// raw constant, for example 1073741824 for EXACTLY.
		Log.d("LinearLayout", "onMeasure, wMode: " + MeasureSpec.getMode(widthMeasureSpec) + "; wSize: " + MeasureSpec.getSize(widthMeasureSpec) + "; hMode: " + MeasureSpec.getMode(heightMeasureSpec)  + "; hSize: " + MeasureSpec.getSize(heightMeasureSpec));
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
