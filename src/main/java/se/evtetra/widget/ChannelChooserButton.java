/*
 * Image button that fades its drawable between a dim unchecked alpha and full alpha whenever its
 * checked state flips. setChecked records the time of each real change and invalidates. onDraw
 * turns the time since then into a progress from 0 to 1, derives alpha and centred bounds from it,
 * and keeps invalidating until progress reaches 1. The channel is a value kept for callers and
 * plays no part in drawing.
 */
package se.evtetra.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import se.evtetra.manager.ChannelManager;

public class ChannelChooserButton extends ImageView {

    private static final float UNCHECKED_SCALE = 1f;
    private static final int CHECKED_ALPHA = 255;
    private static final int UNCHECKED_ALPHA = 112;

    /**
     * Span of the fade; at 1 ms, progress reaches 1 one millisecond after a change.
     */
    private static final int ANIM_TIME_MILLIS = 1;

    private boolean mChecked = false;
    /**
     * Starts at 0, so the first draw finds a huge elapsed time, clamps progress to 1 and shows the
     * final state without a fade.
     */
    private long mStateChangedAt = 0;
    private Rect mBounds = new Rect();
    private OvershootInterpolator mInInterpolator = new OvershootInterpolator(3.5f);
    private DecelerateInterpolator mOutInterpolator = new DecelerateInterpolator();
    private ChannelManager.Channel mChannel = ChannelManager.Channel.KANAL5;

    public ChannelChooserButton(Context context) {
        super(context);
        init();
    }

    public ChannelChooserButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChannelChooserButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();

        if (drawable != null) {
            float passed = ((float) (SystemClock.elapsedRealtime() - mStateChangedAt)) / ANIM_TIME_MILLIS;
            float scale = Math.max(0.0f, Math.min(1.0f, passed));

            // Unchecked runs the progress backwards, so 0 means fully dim and 1 fully bright
            // whichever way the state went.
            if (!isChecked()) {
                scale = (1-scale);
            }

            // Alpha goes from 112 at scale 0 to 255 at scale 1; at 0.5 it is 112 + 143 * 0.5 = 183
            // after truncation.
            drawable.setAlpha((int)(UNCHECKED_ALPHA + ((CHECKED_ALPHA-UNCHECKED_ALPHA) * scale)));

            int w = drawable.getIntrinsicWidth();
            int h = drawable.getIntrinsicHeight();

            // The interpolated value is multiplied by UNCHECKED_SCALE - 1, which is 0 at a scale
            // of 1, so dw and dh equal the intrinsic size.
            float diffScale = (isChecked() ? mInInterpolator.getInterpolation(scale) : mOutInterpolator.getInterpolation(scale)) * (UNCHECKED_SCALE-1.0f);
            float dw = (float) drawable.getIntrinsicWidth() * (1.0f + diffScale);
            float dh = (float) drawable.getIntrinsicHeight() * (1.0f + diffScale);

            // Bounds stay centred in the intrinsic box: a width shrunk to dw starts (w - dw) / 2
            // in from each side.
            drawable.setBounds(
                    (int)((w - dw) / 2.0f),
                    (int)((h - dh) / 2.0f),
                    (int)(w - ((w - dw) / 2.0f)),
                    (int)(h - ((h - dh) / 2.0f)));

            if (passed < 1.0f) {
                invalidate();
            }
        }

        // Runs after alpha and bounds are set, so the ImageView draws the drawable with them.
        super.onDraw(canvas);
    }

    public void setChecked(boolean checked) {
        // Only a real change restarts the fade; setting the same state again leaves the running
        // timing alone.
        if (mChecked != checked) {
            mStateChangedAt = SystemClock.elapsedRealtime();
            mChecked = checked;
            invalidate();
        }
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void toggle() {
        setChecked(!isChecked());
    }

    public ChannelManager.Channel getChannel() {
        return mChannel;
    }

    public void setChannel(ChannelManager.Channel channel) {
        this.mChannel = channel;
    }
}
