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
		Log.d("LinearLayout", "onMeasure, wMode: " + MeasureSpec.getMode(widthMeasureSpec) + "; wSize: " + MeasureSpec.getSize(widthMeasureSpec) + "; hMode: " + MeasureSpec.getMode(heightMeasureSpec)  + "; hSize: " + MeasureSpec.getSize(heightMeasureSpec));
		// The height is always measured as exactly 1050 px, whatever the parent asks. The log
		// above shows the incoming spec, not the one used.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(1050,MeasureSpec.EXACTLY));
	}
}
