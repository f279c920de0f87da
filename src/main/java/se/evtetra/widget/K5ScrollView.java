/*
 * A ScrollView that scrolls and measures like its parent class but logs every size change and
 * measure pass under the tag "ScrollView" before delegating.
 */
package se.evtetra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ScrollView;

public class K5ScrollView extends ScrollView {
	public K5ScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public K5ScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public K5ScrollView(Context context) {
		super(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		// ow and oh are the previous width and height, 0 on the first layout, so a first call logs
		// e.g. "w: 480; h: 800; ow: 0; oh: 0".
		Log.d("ScrollView", "onSizeChanged, w: " + w + "; h: " + h + "; ow: " + ow + "; oh: " + oh);
		super.onSizeChanged(w, h, ow, oh);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.d("ScrollView", "onMeasure, wMode: " + MeasureSpec.getMode(widthMeasureSpec) + "; wSize: " + MeasureSpec.getSize(widthMeasureSpec) + "; hMode: " + MeasureSpec.getMode(heightMeasureSpec)  + "; hSize: " + MeasureSpec.getSize(heightMeasureSpec));
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
