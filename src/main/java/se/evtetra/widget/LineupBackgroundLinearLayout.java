/*
 * Draws a stack of drawables behind the layout's children, in insertion order, before
 * LinearLayout's own drawing. Each drawable is scaled to the view height keeping its aspect ratio;
 * LEFT and RIGHT pieces are pinned to their edge and narrow the free span, FILL covers the whole
 * view, and FILL_EMPTY fills whatever span the LEFT and RIGHT entries added before it have left.
 */
package se.evtetra.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class LineupBackgroundLinearLayout extends LinearLayout {
	public enum Alignment {
		LEFT, RIGHT, FILL, FILL_EMPTY
	}

	private class Background {
		public Drawable drawable;
		public Alignment align;

		public Background(Drawable drawable, Alignment align) {
			this.drawable = drawable;
			this.align = align;
		}
	}

	private List<Background> mBackgrounds = new ArrayList<Background>();

	public LineupBackgroundLinearLayout(Context context) {
		super(context);
		init();
	}

	public LineupBackgroundLinearLayout(Context context, AttributeSet attr) {
		super(context, attr);
		init();
	}

	private void init() {
		// ViewGroup sets will-not-draw by default, so without this onDraw would not run and no
		// background would appear.
		setWillNotDraw(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int left = 0;
		int right = getWidth();

		for(Background bg : mBackgrounds) {
			int w = bg.drawable.getIntrinsicWidth();
			int h = bg.drawable.getIntrinsicHeight();
			// Width scaled to the view height: a 20x40 drawable in a 100 px high view gets ceil(20
			// * 2.5) = 50 px.
			int nw = (int) Math.ceil(w * ((float)getHeight() / (float)h));

			switch(bg.align) {
				case LEFT:
					bg.drawable.setBounds(0, 0, nw, getHeight());
					left = Math.max(left, nw);
					break;
				case RIGHT:
					bg.drawable.setBounds(getWidth() - nw, 0, getWidth(), getHeight());
					right = Math.min(right, getWidth() - nw);
					break;
				case FILL:
					bg.drawable.setBounds(0, 0, getWidth(), getHeight());
					break;
				case FILL_EMPTY:
					bg.drawable.setBounds(left, 0, right, getHeight());
					break;
			}

			bg.drawable.draw(canvas);
		}
		super.onDraw(canvas);
	}

	public LineupBackgroundLinearLayout addBackground(Drawable drawable, Alignment align) {
		mBackgrounds.add(new Background(drawable, align));
		return this;
	}

	public LineupBackgroundLinearLayout clearBackgrounds() {
		for(Background bg : mBackgrounds) {
			bg.drawable = null;
		}
		mBackgrounds.clear();
		System.gc();
		return this;
	}
}
