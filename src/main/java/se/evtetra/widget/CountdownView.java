/*
 * Custom view that draws up to four two-digit slots for the days, hours, minutes and seconds left
 * until a stop time, separated by a divider drawable or a text colon. Styling is read from
 * attributes once in init, which also measures the slot size from the string 00 and so fixes the
 * view's size. Each draw recomputes the current and next time parts and rolls any slot that is
 * about to change upward into its next value during the last part of each second. It then
 * invalidates the right-hand slots that can change next. Scrolling stops those redraws, and the
 * listener fires once when the stop time passes.
 */
package se.evtetra.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;

import java.util.Map;

import se.evtetra.R;
import se.evrato.droidkit.collections.SoftHashMap;

/**
 * View that renders a countdown with an optional custom font. Optionally custom
 * dividers can be drawn in between
 */
public class CountdownView extends View implements AbsListView.OnScrollListener {

    public interface OnCountDownFinishedListener {
        public void onCountDownFinished();
    }

    /**
     * Shared by every instance and guarded by synchronizing on it in setFont.
     */
    private static final Map<String, Typeface> sTypefaces = new SoftHashMap<String, Typeface>();

    /**
     * Number of slots shown, taken from the right of days, hours, minutes, seconds; clamped to
     * 0..4 in init.
     */
    private int mSegments = 4;

    /**
     * Defaults are in dp and are converted to pixels in init before the attributes are read.
     */
    private float mTextPaddingTop = 7f;
    private float mTextPaddingLeft = 7f;
    private float mTextPaddingBottom = 7f;
    private float mTextPaddingRight = 7f;

    private float mGlowRadius = 0f;
    private float mGlowDx = 0f;
    private float mGlowDy = 0f;

    private float mInnerShadowRadius = 0f;

    private long[] mTimeParts;
    private long[] mPreviousTimeParts;
    private long[] mNextTimeParts;

    private Drawable mDividerDrawable;
    private long mStopsAt = 0;

    private float mTextSize = 25;
    private int mTextColor;
    private int mGlowColor;
    private int mInnerShadowColor;

    private Paint mTextPaint;
    private Paint mInnerShadowPaint;

    private int mTextWidth;
    private int mTextHeight;

    /**
     * Milliseconds of each second the digits stand still; the roll uses the remaining 1000 minus
     * this, 200 ms by default.
     */
    private int mRestDuration = 800;

    private String mFont = null;

    private String mText;

    private Rect mTextClipRect;
    private boolean mIsScrolling = false;
    private Bitmap mInnerShadowBitmap;
    private Canvas mInnerShadowCanvas;

    private Xfermode mInnerShadowXferMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    private MaskFilter mInnerShadowMaskFilter = new BlurMaskFilter(5f, BlurMaskFilter.Blur.NORMAL);
    private DecelerateInterpolator mInterpolator;
    private OnCountDownFinishedListener mListener;
    private boolean mHasFinished = false;

    private boolean mTextDividers = false;
    private int mTextDividerWidth;
    private int mTextDividerHeight;
    /**
     * The draw loop runs passes 0 through this value, so 1 draws every slot twice, stacking its
     * glow layer.
     */
    private int mShadowPasses = 1;

    // Use elapsed realtime by default
    private boolean mUseElapsedRealtime = true;

    public CountdownView(Context context) {
        super(context);
        init(null);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CountdownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        setDrawingCacheEnabled(false);
        Resources res = getContext().getResources();

        // Defaults are converted first; attribute dimensions below arrive in pixels already, so
        // converting after reading them would scale them twice.
        mTextPaddingTop = dpToPx(mTextPaddingTop);
        mTextPaddingRight = dpToPx(mTextPaddingRight);
        mTextPaddingBottom = dpToPx(mTextPaddingBottom);
        mTextPaddingLeft = dpToPx(mTextPaddingLeft);

        mTextSize = dpToPx(mTextSize);
        mGlowRadius= dpToPx(mGlowRadius);
        mGlowDx = dpToPx(mGlowDx);
        mGlowDy = dpToPx(mGlowDy);
        mInnerShadowRadius = dpToPx(mInnerShadowRadius);

        mGlowColor = res.getColor(R.color.countdown_glow);
        mInnerShadowColor = res.getColor(R.color.countdown_inner_glow);
        mTextColor = res.getColor(R.color.countdown_text);

        int dividerResource = R.drawable.divider_countdown;

        if (attrs != null) {
            TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.CountdownView, 0, 0);

            mFont = array.getString(R.styleable.CountdownView_font);
            // A segments value of 6 becomes 4, and -1 becomes 0.
            mSegments = Math.min(4, Math.max(0, array.getInteger(R.styleable.CountdownView_segments, mSegments)));

            mTextPaddingTop = array.getDimension(R.styleable.CountdownView_textPaddingTop, mTextPaddingTop);
            mTextPaddingRight = array.getDimension(R.styleable.CountdownView_textPaddingRight, mTextPaddingRight);
            mTextPaddingBottom = array.getDimension(R.styleable.CountdownView_textPaddingBottom, mTextPaddingBottom);
            mTextPaddingLeft = array.getDimension(R.styleable.CountdownView_textPaddingLeft, mTextPaddingLeft);

            mTextSize = array.getDimension(R.styleable.CountdownView_android_textSize, mTextSize);

            mGlowRadius = array.getDimension(R.styleable.CountdownView_glowRadius, mGlowRadius);
            mGlowDx = array.getDimension(R.styleable.CountdownView_glowDX, mGlowDx);
            mGlowDy = array.getDimension(R.styleable.CountdownView_glowDY, mGlowDy);
            mGlowColor = array.getColor(R.styleable.CountdownView_glowColor, mGlowColor);

            mInnerShadowRadius = array.getDimension(R.styleable.CountdownView_innerShadowRadius, mInnerShadowRadius);
            mInnerShadowColor = array.getColor(R.styleable.CountdownView_innerShadowColor, mInnerShadowColor);

            dividerResource = array.getResourceId(R.styleable.CountdownView_divider, dividerResource);

            // Clamped to 0..1000 so the roll time stays between 0 and 1000 ms.
            mRestDuration = Math.min(1000, Math.max(0, array.getInt(R.styleable.CountdownView_restDuration, mRestDuration)));

            mTextDividers = array.getBoolean(R.styleable.CountdownView_textDividers, mTextDividers);
            mTextColor = array.getColor(R.styleable.CountdownView_android_textColor, mTextColor);

            array.recycle();
        }

        mDividerDrawable = res.getDrawable(dividerResource);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(mTextColor);
        // With a glow radius of 0 the shadow layer is removed and no glow is drawn.
        mTextPaint.setShadowLayer(mGlowRadius, mGlowDx, mGlowDy, mGlowColor);

        // Asset fonts are not loaded in the layout editor. The font is set before the slots are
        // measured, so they fit its digits.
        if (!isInEditMode() && mFont != null) {
            setFont(mFont);
        }

        Rect numberBounds = new Rect();
        // The bounds of 00 set every slot's width and height, and those of a colon size the text
        // dividers.
        mTextPaint.getTextBounds("00", 0, 2, numberBounds);
        mTextWidth = numberBounds.width();
        mTextHeight = numberBounds.height();

        mTextPaint.getTextBounds(":", 0, 1, numberBounds);
        mTextDividerWidth = numberBounds.width();
        mTextDividerHeight = numberBounds.height();

        mInnerShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mInnerShadowPaint.setTextAlign(Paint.Align.CENTER);
        mInnerShadowPaint.setTextSize(mTextSize);
        mInnerShadowBitmap = Bitmap.createBitmap(mTextWidth, (int)(0.5f + mTextHeight + getPaddingBottom() + getPaddingTop() + mTextPaddingTop + mTextPaddingBottom), Bitmap.Config.ARGB_8888);
        mInnerShadowCanvas = new Canvas(mInnerShadowBitmap);

        // Both arrays hold days, hours, minutes and seconds in that order, and they must exist
        // before updateTimeParts writes into them.
        mTimeParts = new long[4];
        mNextTimeParts = new long[4];

        updateTimeParts();

        mTextClipRect = new Rect();

        mInterpolator = new DecelerateInterpolator();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Pre-update the time parts
        updateTimeParts();

        // A past stop time clamps to 0, so rest is 0, p is 1 and rolling slots show their next
        // values, all zeros.
        long millis = Math.max(0, mStopsAt - getTime());
        // While scrolling, rest is pinned at 999, which with the default 200 ms roll gives p of 0,
        // so the digits stand at their current value.
        long rest = mIsScrolling ? 999 : millis % 1000;

        drawDividers(canvas);

        // Vertical centre of the area inside both paddings; text is drawn half its height below
        // it.
        float cy = getPaddingTop() + mTextPaddingTop + ((getHeight() - getPaddingTop() - getPaddingBottom() - mTextPaddingBottom - mTextPaddingTop) / 2.0f);
        // Height of one slot; a rolling digit moves up by this much times p.
        float h = mTextHeight + mTextPaddingTop + mTextPaddingBottom;

        int animtime = 1000 - mRestDuration;
        // p is 0 while rest is at least animtime, then rises to 1 over the last animtime ms of the
        // second. With the default 200, rest 100 gives 0.5 before the decelerate curve.
        // A rest of the whole second leaves no roll time, and the digits stand still.
        float p = animtime > 0 ? mInterpolator.getInterpolation((float)(animtime - Math.min(animtime, rest)) / animtime) : 0;

        for (int pass = 0; pass <= mShadowPasses; pass++) {
            for (int n = 0; n < mSegments; n++) {
                // Left edge of slot n's text: with no view padding, text paddings of 7, a text
                // width of 30 and a divider width of 4, slot 1 starts at 1 * 48 + 7 = 55.
                float cx = (float)getPaddingLeft() + (n * (mTextPaddingLeft + mTextWidth + mTextPaddingRight + (mTextDividers ? mTextDividerWidth : mDividerDrawable.getIntrinsicWidth()))) + mTextPaddingLeft;
                // The parts array holds four values and only the last mSegments are shown, so 2
                // segments show minutes and seconds.
                mText = String.format("%02d", mTimeParts[mTimeParts.length-mSegments+n]);

                // Keeps rolled digits out of the view's top and bottom padding.
                canvas.clipRect(0, getPaddingTop(), getWidth(), getHeight() - getPaddingBottom());

                // Only slots whose value changes at the next tick roll; the others are drawn once
                // in place.
                if (mNextTimeParts[mTimeParts.length - mSegments + n] != mTimeParts[mTimeParts.length-mSegments+n] && mNextTimeParts[mTimeParts.length - mSegments + n] >= 0) {
                    canvas.save();
                    // The current value moves up by h * p and the next is drawn one slot height
                    // below it, so at p of 1 the next value sits exactly where the current one
                    // stood.
                    canvas.translate(0, -(h * p));
                    canvas.drawText(mText, (mTextWidth / 2f) + cx, (mTextHeight / 2f) + cy, mTextPaint);
                    drawInnerShadow(canvas, mText, cx);
                    canvas.translate(0, h);
                    mText = String.format("%02d", mNextTimeParts[mTimeParts.length - mSegments + n]);
                    canvas.drawText(mText, (mTextWidth / 2f) + cx, (mTextHeight / 2f) + cy, mTextPaint);
                    drawInnerShadow(canvas, mText, cx);
                    canvas.restore();
                }
                else {
                    canvas.drawText(mText, (mTextWidth / 2f) + cx, (mTextHeight / 2f) + cy, mTextPaint);
                    drawInnerShadow(canvas, mText, cx);
                }
            }
        }


        // Redraws continue while the remaining time is exactly 0; the finish branch runs only once
        // it goes negative.
        if (mStopsAt - getTime() >= 0) {
            // Try to invalidate as small area as possible
            int index;
            // index counts the right-hand slots that change at the next tick: 4 when days change,
            // down to 1 when only seconds do.
            if (mNextTimeParts[0] != mTimeParts[0]) {
                index = 4;
            }
            else if (mNextTimeParts[1] != mTimeParts[1]) {
                index = 3;
            }
            else if (mNextTimeParts[2] != mTimeParts[2]) {
                index = 2;
            }
            else {
                index = 1;
            }

            if (!mIsScrolling) {
                // Invalidates from the left edge of the leftmost changing slot to the right edge;
                // with the example sizes and a 188 px width, index 1 gives a left edge of 188 - 44
                // = 144.
                invalidate((int) (0.5f + getWidth() - ((index * (mTextPaddingLeft + mTextWidth + mTextPaddingRight)) + ((index - 1) * (mTextDividers ? mTextDividerWidth : mDividerDrawable.getIntrinsicWidth())) + getPaddingRight())), 0, getWidth(), getHeight());
            }
        }
        else if (!mHasFinished) {
            // A stop time still at 0 counts as passed on the first draw, so a listener set by then
            // fires.
            mHasFinished = true;

            if (mListener != null) {
                mListener.onCountDownFinished();
            }
        }
    }

    private void drawInnerShadow(Canvas canvas, String text, float cx) {
        if (mInnerShadowRadius <= 0) {
            return;
        }
    }

    private void drawDividers(Canvas canvas) {

        // Draw the dividers
        for (int n = 1; n < mSegments; n++) {
            // Divider n follows slot n-1: with the example sizes, divider 1 spans x 44..48 and
            // divider 2 starts at 2 * 44 + 4 = 92.
            float cx = (float)getPaddingLeft() + (n * (mTextPaddingLeft + mTextWidth + mTextPaddingRight));
            int x = Math.round((mTextDividers ? mTextDividerWidth : mDividerDrawable.getIntrinsicWidth()) * (n - 1) + cx);

            if (mTextDividers) {
                float cy = getPaddingTop() + mTextPaddingTop + ((getHeight() - getPaddingTop() - getPaddingBottom() - mTextPaddingBottom - mTextPaddingTop) / 2.0f);
                // The colon is centre-aligned on x and placed half its height below the vertical
                // centre.
                canvas.drawText(":", x, cy + (mTextDividerHeight / 2f), mTextPaint);
            }
            else {
                // The drawable is stretched to the full inner height at its intrinsic width.
                mDividerDrawable.setBounds(x, getPaddingTop(), x + mDividerDrawable.getIntrinsicWidth(), getHeight() - getPaddingBottom());
                mDividerDrawable.draw(canvas);
            }

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Parent constraints are ignored: with the example sizes and no padding, four slots and
        // three dividers give 4 * 44 + 3 * 4 = 188 px.
        int w = (int) (0.5f + getPaddingLeft() + getPaddingRight() + (mTextDividers ? mTextDividerWidth : mDividerDrawable.getIntrinsicWidth()) * (mSegments - 1) + ((mTextWidth + mTextPaddingLeft + mTextPaddingRight) * mSegments));
        w = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);

        // One slot height plus the view padding.
        int h = (int) (0.5f + getPaddingTop() + getPaddingBottom() + mTextHeight + mTextPaddingTop + mTextPaddingBottom);
        h = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);

        super.onMeasure(w, h);
    }

    private void updateTimeParts() {
        mPreviousTimeParts = mTimeParts;

        // Current parts are one second ahead of the remaining time
        long millis = Math.max(0, mStopsAt - getTime()) + 1000;
        // Adding a second makes the shown value the remaining seconds rounded up: with 5300 ms
        // left the current seconds are 6 and the next are 5.
        mTimeParts[0] = millis / (24 * 60 * 60 * 1000);
        mTimeParts[1] = (millis % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
        mTimeParts[2] = (millis % (60 * 60 * 1000)) / (60 * 1000);
        mTimeParts[3] = (millis % (60 * 1000)) / 1000;

        // Parts shown after the next tick
        millis -= 1000;
        // The next parts are the remaining time itself; onDraw rolls from current to next as the
        // second ends, so with 5000 ms left the roll has finished on 5.
        mNextTimeParts[0] = millis / (24 * 60 * 60 * 1000);
        mNextTimeParts[1] = (millis % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
        mNextTimeParts[2] = (millis % (60 * 60 * 1000)) / (60 * 1000);
        mNextTimeParts[3] = (millis % (60 * 1000)) / 1000;
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }

    /**
     * Set the font asset that will be used by this view
     */
    public void setFont(String font) {
        mFont = font;
        // A typeface missing from the map is loaded from assets; a load failure is printed and the
        // paint keeps its current typeface.
        synchronized (sTypefaces) {
            Typeface typeface = sTypefaces.get(mFont);

            if (typeface == null && !sTypefaces.containsKey(mFont)) {
                try {
                    typeface = Typeface.createFromAsset(getContext().getAssets(), mFont);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (typeface != null) {
                // Slot sizes measured in init are not recomputed here, so a font set later keeps
                // the old slot widths.
                mTextPaint.setTypeface(typeface);
            }
        }
    }

    public void setTypeface(Typeface typeface) {
        // Like setFont, this changes only the paint; layout and slot sizes stay as measured.
        mTextPaint.setTypeface(typeface);
    }

    public void setStopsAt(long stopsAt) {
        if (mStopsAt != stopsAt) {
            // Only a new stop time rearms the finish callback.
            mHasFinished = false;
        }

        mStopsAt = stopsAt;
        invalidate();
    }

    public void setUseElapsedRealtime(boolean use) {
        // The stop time must be on the same clock; no redraw is requested here.
        mUseElapsedRealtime = use;
    }

    public long getStopsAt() {
        return mStopsAt;
    }

    public void setOnCountDownFinishedListener(OnCountDownFinishedListener listener) {
        mListener = listener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any non-idle state counts as scrolling. One invalidate draws the still frame, and back
        // at rest one starts the countdown's own redraws again.
        mIsScrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

        invalidate();

    }

    public void setScrolling(boolean scrolling) {
        // Unlike onScrollStateChanged, this requests no redraw, so the change shows on the next
        // draw.
        mIsScrolling = scrolling;
    }

    public boolean isScrolling() {
        return mIsScrolling;
    }

    private long getTime() {
        // Elapsed realtime does not jump when the wall clock is changed.
        return mUseElapsedRealtime ? SystemClock.elapsedRealtime() : System.currentTimeMillis();
    }
}
