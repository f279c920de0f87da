package se.evtetra.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ScrollView;

/**
 * A frame layout that can be expanded or contracted with an animation.
 */
public class ExpandableFrameLayout extends ScrollView {
	// The animation interpolator
	private static final Interpolator INTERPOLATOR = new AccelerateDecelerateInterpolator();

	// The minimum animation duration (in millis)
	private static final int MIN_ANIM_DURATION = 180;

	// The maximum animation duration (in millis)
	private static final int MAX_ANIM_DURATION = 1000;

	// The number of milliseconds the animation should last, for each pixel
	// difference
	private static final double ANIM_DURATION_PER_PIXEL = 0.5d;

	// Delay between animation frames, in millis
	private static final int ANIM_RATE = 0;

	// Current state
	private static final int STATE_CONTRACTED = 0;
	/**
	 * STATE_CONTRACTED is the start state. getState, isContracted and isExpanded compare against
	 * these two values.
	 */
	private static final int STATE_EXPANDED = 1;
	private int mCurrentState = STATE_CONTRACTED;

	// Animation state
	private int mContractedHeight;
	private int mExpandedHeight;
	/**
	 * Expanded minus contracted height, read once in init. Both animation directions move the
	 * height by this amount.
	 */
	private int mDifference;
	private int mAnimDuration;
	/**
	 * While true, expand and contract calls are dropped, not queued. Only the last animation frame
	 * clears it.
	 */
	private boolean mIsAnimating;

	// To lazy load dimensions
	private boolean mHasBeenInitialized;

	/**
	 * Constructor for the expandable frame layout.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attributes
	 */
	public ExpandableFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Both constructors apply the same style. Only one with an AttributeSet exists, so the
		// view is meant to be inflated from XML.
		setStyle();
	}

	/**
	 * Constructor for the expandable frame layout.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attributes
	 * @param defStyle
	 *            the styles to apply to it
	 */
	public ExpandableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setStyle();
	}

	/**
	 * Styles the scrollview.
	 */
	private void setStyle() {
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setVerticalFadingEdgeEnabled(true);
		setHorizontalFadingEdgeEnabled(false);
		// The view's drawable state follows its children's states, such as pressed.
		setAddStatesFromChildren(true);
		// Returning true consumes every touch before ScrollView handles it, so the user can never
		// drag-scroll the content. Only expand and contract change what is visible.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});
	}

	/**
	 * Returns the current state of the pane (with the {@link #STATE_EXPANDED}
	 * and {@link #STATE_CONTRACTED} constants).
	 * 
	 * @return the current state
	 */
	public int getState() {
		// The state changes when an animation starts, not when it ends.
		return mCurrentState;
	}

	/**
	 * Expands the pane with an animation.
	 */
	public void expand() {
		expand(true);
	}

	/**
	 * Expands the pane with an animation.
	 */
	public void expandWithAnimation() {
		expand(true);
	}

	/**
	 * Expands the pane without an animation.
	 */
	public void expandWithoutAnimation() {
		expand(false);
	}

	/**
	 * Toggle the pane.
	 */
	public void toggle() {
		toggle(true);
	}

	/**
	 * Toggle the pane.
	 * 
	 * @param useAnimation
	 *            whether to use an animation when changing states
	 */
	public void toggle(boolean useAnimation) {
		if (isContracted()) {
			expand(useAnimation);
		} else {
			contract(useAnimation);
		}
	}

	/**
	 * Expand the pane.
	 * 
	 * @param animate
	 *            whether to show an animation or not
	 */
	private void expand(boolean animate) {
		// If an animation is running, this call does nothing and the state stays as it was.
		if (!mIsAnimating && isContracted()) { // Only if not already expanded or animating
			// Heights are measured on the first expand or contract only. Later calls reuse the
			// stored values even if the child has since resized.
			if (!mHasBeenInitialized) {
				init();
			}

			// Start an animation
			if (animate) {
				// The state below flips right away, so isExpanded is already true during the
				// animation.
				animate(true);
			} else {
				ViewGroup.LayoutParams layoutParams = getLayoutParams();
				layoutParams.height = mExpandedHeight;
				setLayoutParams(layoutParams);
				requestLayout();
			}

			// Done!
			mCurrentState = STATE_EXPANDED;
		}
	}

	/**
	 * Contract the pane with an animation.
	 */
	public void contract() {
		contractWithAnimation();
	}

	/**
	 * Contract the pane with an animation, after a delay.
	 */
	public void contractDelayed() {
		// The Handler binds to the calling thread's Looper, so this must be called from a thread
		// with one, such as the UI thread. The contraction starts 100 ms later.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				contractWithAnimation();
			}
		}, 100);
	}

	/**
	 * Contracts the pane with an animation.
	 */
	public void contractWithAnimation() {
		contract(true);
	}

	/**
	 * Contracts the pane with no animation.
	 */
	public void contractWithoutAnimation() {
		contract(false);
	}

	/**
	 * Contracts the pane, with an option to not use an animation.
	 * 
	 * @param animate
	 *            whether to show an animation or not
	 */
	private void contract(boolean animate) {
		if (!mIsAnimating && isExpanded()) { // Only if not already contracted or animating
			if (!mHasBeenInitialized) {
				init();
			}

			// Start an animation
			if (animate) {
				animate(false);
			} else {
				ViewGroup.LayoutParams layoutParams = getLayoutParams();
				layoutParams.height = mContractedHeight;
				setLayoutParams(layoutParams);
				requestLayout();
			}

			// Done!
			mCurrentState = STATE_CONTRACTED;
		}
	}

	/**
	 * Initialize the view dimensions and variables.
	 */
	private void init() {
		// Get the original and expanded height
		mContractedHeight = getHeight();

		// The first child that it contains (only one is allowed)
		mExpandedHeight = getChildAt(0).getHeight();
		// For a 200 px pane with a 900 px child, the difference is 700 px and the duration is 700
		// * 0.5 = 350 ms.
		mDifference = mExpandedHeight - mContractedHeight;

		// Scale the animation duration with the height difference, within limits
		mAnimDuration = (int) (mDifference * ANIM_DURATION_PER_PIXEL);
		// A 200 px difference gives 100 ms, which is raised to 180. A 3000 px difference gives
		// 1500 ms, which is capped at 1000. A negative difference also ends at 180.
		if (mAnimDuration < MIN_ANIM_DURATION) {
			mAnimDuration = MIN_ANIM_DURATION;
		} else if (mAnimDuration > MAX_ANIM_DURATION) {
			mAnimDuration = MAX_ANIM_DURATION;
		}

		// Has been initialised now
		mHasBeenInitialized = true;
	}

	/**
	 * Run the view size animation (with no delay).
	 * 
	 * @param expand
	 *            whether to expand it or not
	 */
	private void animate(final boolean expand) {
		// Set before the first frame so that calls made during the animation are ignored.
		mIsAnimating = true; // Animation start

		// Get the layout params
		final ViewGroup.LayoutParams layoutParams = getLayoutParams();

		// Convert to floats
		final float animDurationMillis = mAnimDuration;
		// elapsedRealtime is monotonic, so wall-clock changes do not stretch or cut the animation.
		final long animStartMillis = SystemClock.elapsedRealtime();

		/**
		 * Custom handler that sets the correct frame value on a timer (essentially
		 * querying for the frame each x milliseconds), thus creating an animation effect. The
		 * interpolation value is calculated with {@link #INTERPOLATOR}.
		 */
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Calculate the animation frame status
				float pos = (SystemClock.elapsedRealtime() - animStartMillis) / animDurationMillis;
				// Clamping to [0, 1] makes a late final frame land exactly on the target height.
				pos = pos > 1 ? 1 : (pos < 0 ? 0 : pos);

				// Set correct height
				if (expand) { // Expanding, increase height
					// With a contracted height of 200, a difference of 700 and an interpolation of
					// 0.5, the height is 200 + 350 = 550.
					layoutParams.height = mContractedHeight + (int) (mDifference * INTERPOLATOR.getInterpolation(pos));
				} else { // Contracting, decrease height
					layoutParams.height = mExpandedHeight - (int) (mDifference * INTERPOLATOR.getInterpolation(pos));
				}

				// Apply the new height
				setLayoutParams(layoutParams);
				requestLayout();

				// Still stuff to animate
				if ((SystemClock.elapsedRealtime() - animStartMillis) < animDurationMillis) {
					// ANIM_RATE is 0, so the next frame is queued at once. Each frame reads the
					// clock, so the height tracks elapsed time, not the frame count.
					sendEmptyMessageDelayed(0, ANIM_RATE);
				} else { // Last step
					mIsAnimating = false; // Animation done!

					// When expanding and done, let the view wrap its content
					if (expand) {
						// Once expanded, the pane wraps its content so it follows later child
						// growth. After contracting it keeps the fixed mContractedHeight.
						layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						setLayoutParams(layoutParams);
						requestLayout();
					}
				}
			}
		}.sendEmptyMessage(0);
	}

	/**
	 * If the expandable frame is contracted or not.
	 * 
	 * @return true if contracted, false otherwise
	 */
	public boolean isContracted() {
		return mCurrentState == STATE_CONTRACTED;
	}

	/**
	 * If the expandable frame is expanded or not.
	 * 
	 * @return true if expanded, false otherwise
	 */
	public boolean isExpanded() {
		return mCurrentState == STATE_EXPANDED;
	}

	/**
	 * Returns the expanded height of the window.
	 * 
	 * @return the expanded height
	 */
	public int getExpandedHeight() {
		return mExpandedHeight;
	}

	/**
	 * Sets the expanded height of the view.
	 * 
	 * @param expandedHeight
	 *            the expanded height in pixels
	 */
	public void setExpandedHeight(int expandedHeight) {
		// mDifference and mAnimDuration follow the new height, as init sets them. If init has not
		// run yet, it replaces this value with the child's height.
		mExpandedHeight = expandedHeight;
		mDifference = mExpandedHeight - mContractedHeight;
		mAnimDuration = (int) (mDifference * ANIM_DURATION_PER_PIXEL);
	}

	/**
	 * Get the animation duration.
	 * 
	 * @return the length of the animation
	 */
	public int getAnimDuration() {
		// This is 0 until the first expand or contract has run init.
		return mAnimDuration;
	}
}
