/*
 * Custom view that draws a prefix followed by the remaining time as HH:MM:SS until a stop time,
 * measured on either the elapsed-realtime clock or the wall clock. The view sizes itself from the
 * bounds of the prefix plus a 00:00:00 template. Each draw formats the time left, schedules the
 * next redraw for the next whole-second drop and, on reaching zero, calls the listener once.
 * Setting a different stop time rearms that listener call.
 */
package se.evtetra.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.Locale;

public class CountDownTextView extends View {

    public interface OnCountDownFinishedListener {
        public void onCountDownFinished();
    }

    /**
     * The stop time passed to setStopsAt must use the same clock this flag selects.
     */
    private boolean mUseElapsedRealtime = true;
    /**
     * Used as pixels when no attributes are given; an attribute size is read as pixels too.
     */
    private int mTextSize = 15;
    private TextPaint mTextPaint;
    private int mTextColor = Color.BLACK;
    private Rect mTextBounds = new Rect();
    private String mPrefix = "";
    private OnCountDownFinishedListener mListener;
    private long mStopsAt;
    private float mCx;
    private float mCy;
    /**
     * Keeps the finish callback to one call per stop time.
     */
    private boolean mFinished;

    public CountDownTextView(Context context) {
        super(context);
        init(null);
    }

    public CountDownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CountDownTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = getContext().obtainStyledAttributes(attrs, new int[] { android.R.attr.textSize, android.R.attr.textColor });
            // Indices 0 and 1 follow the order of the attribute array passed above.
            mTextSize = array.getDimensionPixelSize(0, mTextSize);
            mTextColor = array.getColor(1, mTextColor);
            array.recycle();
        }

        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.density = getResources().getDisplayMetrics().density;
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(mTextColor);

        calculateDimensions();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clamped so a past stop time reads 00:00:00 instead of a negative value.
        long millis = Math.max(0, mStopsAt - getTime());

        canvas.drawText(mPrefix + formatTime(millis), mCx, mCy, mTextPaint);

        if (millis > 0) {
            // Delay up to the next whole-second drop: with 5300 ms left the redraw comes in 300
            // ms; at exactly 5000 the delay is 0 and it redraws at once, until 4999 shows 00:00:04
            // and waits 999.
            postInvalidateDelayed(millis % 1000);
        }
        else {
            if (!mFinished && mListener != null) {
                mListener.onCountDownFinished();
            }

            mFinished = true;
        }
    }

    public void setStopsAt(long stopsAt) {
        // Reassigning the same stop time after it has finished does not fire the listener again.
        if (mStopsAt != stopsAt) {
            mFinished = false;
        }

        mStopsAt = stopsAt;
        invalidate();
    }

    public void setUseElapsedRealtime(boolean use) {
        // Takes effect on the next draw; no redraw is requested here.
        mUseElapsedRealtime = use;
    }

    public long getStopsAt() {
        return mStopsAt;
    }

    public void setOnCountDownFinishedListener(OnCountDownFinishedListener listener) {
        mListener = listener;
    }

    private long getTime() {
        return mUseElapsedRealtime ? SystemClock.elapsedRealtime() : System.currentTimeMillis();
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }

    private void calculateDimensions() {
        // The template fixes the measured size, so the view does not change width as the digits
        // change.
        String s = mPrefix + "00:00:00";
        mTextPaint.getTextBounds(s, 0, s.length(), mTextBounds);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Text is centre-aligned, so x is the middle of the text box; the baseline sits the text
        // height below the top padding.
        mCx = getPaddingLeft() + (mTextBounds.width() / 2f);
        mCy = getPaddingTop() + mTextBounds.height();

        // Parent constraints are ignored; the size is always the text box plus padding.
        int w = MeasureSpec.makeMeasureSpec(getPaddingLeft() + getPaddingRight() + mTextBounds.width(), MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(getPaddingTop() + getPaddingBottom() + mTextBounds.height(), MeasureSpec.EXACTLY);

        super.onMeasure(w, h);
    }

    public void setPrefix(String prefix) {
        mPrefix = prefix;
        // Remeasures and requests layout, since the prefix is part of the measured template.
        calculateDimensions();
        invalidate();
    }

    private String formatTime(long millis) {
        // Hours are not wrapped into days: 3,723,000 ms gives 01:02:03, while 100 hours prints
        // three hour digits, wider than the template.
        int hours = (int) (millis / (1000 * 60 * 60));
        int minutes = (int) ((millis % (1000 * 60 * 60)) / (1000 * 60));
        int seconds = (int) ((millis % (1000 * 60)) / 1000);

        // An English locale keeps ASCII digits whatever the device locale.
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds);
    }

}
