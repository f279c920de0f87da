/*
 * Overlay that shows the subtitle active at the player's current position. One TextView sits
 * between weighted spacer views, so its place follows each subtitle's fractional X and Y. A
 * Handler loop drives it: each message runs onRefresh, which finds the current subtitle by binary
 * search, redraws when it changed or an update was forced, and schedules the next message at the
 * subtitle's end or after a 50 ms poll. Size and visibility changes restart the loop with a forced
 * update, while hiding or detaching removes pending messages. Text size and shadow scale with the
 * view's width.
 */
package se.evtetra.widget.video.player;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.evtetra.R;
import se.evtetra.api.model.Subtitle;
import se.evrato.droidkit.widget.CustomFontTextView;

/**
 * An overlay control for subtitles. Renders multi-line, vertically and
 * horizontally aligned text exactly as defined by the metadata.
 */
class SubtitleView extends LinearLayout {

	private final static long REFRESH_RATE_MILLIS = 50;
	private final static long TEXT_RENDER_PASSES = 2;
	/**
	 * Shared empty list used instead of null, so getCurrent always has a list to search.
	 */
	private final static List<Subtitle> NO_SUBTITLES = new ArrayList<Subtitle>(0);

	private final IPlayer mPlayer;

	private List<Subtitle> mSubtitles = NO_SUBTITLES;
	private Subtitle mCurrent = null;
	/**
	 * Set by refresh(..., true) and cleared by the next onRefresh, which then redraws even if the
	 * subtitle is unchanged, for example after a resize.
	 */
	private boolean mForceUpdate = false;

	private LinearLayout mHorizontal;
	private LinearLayout mVertical;
	private View mDummyLeft;
	private View mDummyRight;
	private View mDummyTop;
	private View mDummyBottom;
	private TextView mTvText;
	private LayoutParams mLayoutLeft;
	private LayoutParams mLayoutRight;
	private LayoutParams mLayoutTop;
	private LayoutParams mLayoutBottom;

	private float mTextSizeRatio;
	private float mTextShadowRatio;
	private int mTextShadowColor;

	private Handler mHandler;

	public SubtitleView(Context context, IPlayer player) {
		super(context);
		mPlayer = player;
		init();
	}

	private void init() {
		// Bound to the looper of the thread that builds the view. Every message triggers one
		// refresh pass, and all messages use what 0, which removeMessages(0) clears.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				onRefresh();
			}
		};

		// This view is the horizontal row: left spacer, a vertical column (top spacer, text,
		// bottom spacer), right spacer.
		mHorizontal = this;
		mHorizontal.setOrientation(HORIZONTAL);
		mVertical = new LinearLayout(getContext());
		mVertical.setOrientation(VERTICAL);

		mDummyLeft = new View(getContext());
		mDummyRight = new View(getContext());
		mDummyTop = new View(getContext());
		mDummyBottom = new View(getContext());

		LayoutParams llpHorizontal = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
		LayoutParams llpVertical = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		mLayoutLeft = new LayoutParams((ViewGroup.MarginLayoutParams) llpHorizontal);
		mLayoutRight = new LayoutParams((ViewGroup.MarginLayoutParams) llpHorizontal);
		mLayoutTop = new LayoutParams((ViewGroup.MarginLayoutParams) llpVertical);
		mLayoutBottom = new LayoutParams((ViewGroup.MarginLayoutParams) llpVertical);

		// Spacers start with equal weights, which centres the text until update sets real
		// positions.
		mLayoutLeft.weight = mLayoutRight.weight = mLayoutTop.weight = mLayoutBottom.weight = 1f;

		mTvText = new TextView(getContext()) {
			@Override
			protected void onDraw(Canvas canvas) {
				// Draw the text several times over itself
				for (int i = 0; i < TEXT_RENDER_PASSES; i++) {
					super.onDraw(canvas);
				}
			};
		};
		mTvText.setGravity(Gravity.CENTER);
		CustomFontTextView.Style.applyStyle(mTvText, R.style.VideoSubTitles);

		// The ratios relate the styled sizes to a reference width of 220 density-independent
		// pixels, so text and shadow keep their proportion to the view's width. Example: at
		// density 2 the divider is 440, a 44 px style size gives 0.1, and a 1000 px wide view then
		// draws 100 px text.
		float ratioDivider = getResources().getDisplayMetrics().density * 220f;
		mTextSizeRatio = mTvText.getTextSize() / ratioDivider;
		mTextShadowColor = getResources().getColor(R.color.video_subtitle_shadow_color);
		TypedValue typedValue = new TypedValue();
		getResources().getValue(R.dimen.shadow_radius_subtitles, typedValue, true);
		mTextShadowRatio = typedValue.getFloat() / ratioDivider;

		mVertical.addView(mDummyTop, mLayoutTop);
		mVertical.addView(mTvText, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mVertical.addView(mDummyBottom, mLayoutBottom);
		mHorizontal.addView(mDummyLeft, mLayoutLeft);
		mHorizontal.addView(mVertical, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mHorizontal.addView(mDummyRight, mLayoutRight);
		// Starts the refresh loop at once with a forced first update.
		refresh(0, true);
	}

	/**
	 * The list is kept as given, not copied. It must be sorted by time with non-overlapping
	 * entries for getCurrent's binary search. A null or empty list clears the text immediately.
	 */
	public void setSubtitles(List<Subtitle> subtitles) {
		if (subtitles == null || subtitles.size() == 0) {
			mSubtitles = NO_SUBTITLES;
			mTvText.setText("");
		} else {
			mSubtitles = subtitles;
		}
	}

	private void update(Subtitle subtitle) {
		// Shows text only on the main stream and only when it is non-blank; anything else hides
		// the whole column.
		if (mPlayer.isMainStream() && subtitle != null && subtitle.getText() != null && !"".equals(subtitle.getText().trim())) {
			mVertical.setVisibility(View.VISIBLE);
			mTvText.setText(subtitle.getText());

			// Positions are clamped to 0..1 and split the spare space between opposite spacers.
			// Example: posX 0.25 gives left weight 0.25 and right weight 0.75, so the text sits a
			// quarter of the way across; posX -0.3 clamps to 0 and the text hugs the left edge.
			final float posX = Math.min(1f, Math.max(subtitle.getPosX(), 0f));
			final float posY = Math.min(1f, Math.max(subtitle.getPosY(), 0f));

			mLayoutLeft.weight = posX;
			mLayoutRight.weight = 1f - posX;
			mLayoutTop.weight = posY;
			mLayoutBottom.weight = 1f - posY;
			mDummyLeft.setLayoutParams(mLayoutLeft);
			mDummyRight.setLayoutParams(mLayoutRight);
			mDummyTop.setLayoutParams(mLayoutTop);
			mDummyBottom.setLayoutParams(mLayoutBottom);

			mTvText.setText(subtitle.getText());
			mTvText.setTextColor(subtitle.getColor());
			// Sizes come in pixels from the current width, so before layout a width of 0 gives
			// zero sizes until onSizeChanged forces another update.
			mTvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getWidth() * mTextSizeRatio);
			mTvText.setShadowLayer(getWidth() * mTextShadowRatio, 0, 0, mTextShadowColor);

			// The spacers' weights changed, so the parent is asked to lay out again.
			getParent().requestLayout();
		} else {
			mVertical.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		refresh(0, true);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (visibility == View.VISIBLE) {
			refresh(0, true);
		} else {
			// Pending refreshes are dropped, so the loop stops while the view is not visible.
			mHandler.removeMessages(0);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Out of a window the loop stops; attaching again restarts it through onVisibilityChanged.
		mHandler.removeMessages(0);
	}

	protected Subtitle getCurrent() {
		List<Subtitle> subtitles = mSubtitles;
		if (subtitles != null) {
			// Find Subtitle
			final int now = mPlayer.getCurrentPosition();
			// binarySearch passes each list element to COMPARATOR as lhs and the position as rhs.
			// Example: with entries at 0-1000 and 2000-3000, position 1500 matches nothing and
			// gives null, while position 2500 returns the second entry.
			final int pos = Collections.binarySearch(subtitles, now, //
					COMPARATOR);
			if (pos >= 0) {
				return subtitles.get(pos);
			}
		}
		return null;
	}

	protected void onRefresh() {
		Subtitle subtitle = getCurrent();
		// The comparison is by identity, so the same Subtitle object is not redrawn unless an
		// update was forced.
		if (subtitle != mCurrent || mForceUpdate) {
			update(subtitle);
			mCurrent = subtitle;
			mForceUpdate = false;
		}
		// Only a VISIBLE view schedules another pass; otherwise the loop ends until a refresh
		// restarts it.
		if (getVisibility() == View.VISIBLE) {
			if (subtitle != null) {
				// Available... next refresh at end time
				long delay = subtitle.getEndMillis() //
						- mPlayer.getCurrentPosition();
				if (delay > 0) {
					refresh(delay);
				} else {
					refresh(1);
				}
			} else {
				// Not available... blind scan
				refresh(REFRESH_RATE_MILLIS);
			}
		}
	}

	private final void refresh(long delayMillis) {
		refresh(delayMillis, false);
	}

	private final void refresh(long delayMillis, boolean forceUpdate) {
		if (forceUpdate) {
			mForceUpdate = true;
		}
		// A zero or negative delay posts the message immediately.
		if (delayMillis <= 0) {
			mHandler.sendEmptyMessage(0);
		} else {
			mHandler.sendEmptyMessageDelayed(0, delayMillis);
		}
	}

	protected static final Comparator<Object> COMPARATOR = new Comparator<Object>() {
		@Override
		public int compare(Object lhs, Object rhs) {
			final Subtitle subtitle = (Subtitle) lhs;
			final int now = (Integer) rhs;
			// Returns 0 when now lies between start and end inclusive, -1 when the subtitle ended
			// before now, and 1 when it starts after now. Both ends are inclusive, so at a shared
			// boundary either neighbour may match.
			return subtitle.getStartMillis() <= now //
					&& subtitle.getEndMillis() >= now //
					? 0 : subtitle.getEndMillis() < now //
							? -1 : 1;
		}
	};

}
