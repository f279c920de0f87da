package se.evtetra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.actionbarsherlock.internal.nineoldandroids.animation.Animator;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;

/**
 * Fade in/out layout used to make UI views appear / disappear.
 */
public class K5AnimatedVisibilityLayout extends RelativeLayout {
	private static final long ANIMATION_DURATION = 500L;
	private ObjectAnimator outAnim;
	private ObjectAnimator inAnim;

	public K5AnimatedVisibilityLayout(Context context, AttributeSet attrSet, int defStyle) {
		super(context, attrSet, defStyle);
		init();
	}

	public K5AnimatedVisibilityLayout(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		init();
	}

	public K5AnimatedVisibilityLayout(Context context) {
		super(context);
		init();
	}

	private void init() {
		// The property is found by name, so the target needs setAlpha(float). The animation runs
		// from fully transparent to opaque over 500 ms.
		inAnim = ObjectAnimator.ofFloat(this, "alpha", 0.0f, 1.0f);
		inAnim.setDuration(ANIMATION_DURATION);
		inAnim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// Calling super skips the overridden setVisibility, so no second animation starts.
				// The view becomes visible as the fade-in begins.
				K5AnimatedVisibilityLayout.super.setVisibility(VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animator animation) {}
			@Override
			public void onAnimationEnd(Animator animation) {}
			@Override
			public void onAnimationCancel(Animator animation) {}
		});

        outAnim = ObjectAnimator.ofFloat(this, "alpha", 1.0f, 0.0f);
		outAnim.setDuration(ANIMATION_DURATION);
		outAnim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}
			@Override
			public void onAnimationRepeat(Animator animation) {}
			@Override
			public void onAnimationEnd(Animator animation) {
				// Both INVISIBLE and GONE requests end as GONE, and so does a cancelled fade-out.
				K5AnimatedVisibilityLayout.super.setVisibility(GONE);
			}
			@Override
			public void onAnimationCancel(Animator animation) {
				K5AnimatedVisibilityLayout.super.setVisibility(GONE);
			}
		});
	}

	@Override
	public void setVisibility(int visibility) {
		// During a fade-out getVisibility still returns VISIBLE, so a repeated hide request starts
		// the fade-out again, and a show request stops the fade-out and fades in.
		if(getVisibility() != visibility || visibility == VISIBLE && outAnim != null && outAnim.isRunning()) {
			if(visibility == VISIBLE) {
				// The animators are null until init runs after the super constructor.
				if(inAnim != null) {
					outAnim.cancel();
					inAnim.start();
				}
			} else if(visibility == INVISIBLE || visibility == GONE) {
				if(outAnim != null) {
					outAnim.start();
				}
			}
		}
	}

	/**
	 * Applies the visibility at once with no fade. INVISIBLE stays INVISIBLE here. A shown view is
	 * opaque, whatever a fade-out left.
	 */
	public void setVisibilityNoAnimation(int visibility) {
		if(visibility == VISIBLE) {
			setAlpha(1.0f);
		}
		super.setVisibility(visibility);
	}
}
