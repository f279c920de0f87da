/*
 * Wraps the support DrawerLayout so that disabling the view also blocks its touch handling: while
 * mEnabled is false, both touch methods return false before DrawerLayout sees the event.
 */
package se.evtetra.widget;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class K5DrawerLayout extends DrawerLayout {
	private boolean mEnabled = true;

	public K5DrawerLayout(Context context) {
		super(context);
	}

	public K5DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public K5DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mEnabled) {
			return false;
		}

		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mEnabled) {
			return false;
		}

		return super.onTouchEvent(ev);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Kept beside the superclass flag because the touch overrides read only mEnabled; it
		// starts true, so a new layout reacts to touch.
		mEnabled = enabled;
	}


}
