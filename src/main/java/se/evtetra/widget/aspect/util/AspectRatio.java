package se.evtetra.widget.aspect.util;

import android.content.res.Resources;
import android.view.View;

import se.evtetra.R;

/**
 * Helper class for application of the utility class for maintaining the aspect ratios of
 * resizable views.
 */
public final class AspectRatio {

    private AspectRatio() {
    }

    /**
     * The ratio comes from a "width:height" string tag, else from the default ratio resources. For
     * example, "16:9" gives about 1.78. The view's current measured size is then adjusted into
     * measuredDimensions.
     */
    public static final void adjustDimensions(View v, int widthMeasureSpec, int heightMeasureSpec,
            int[] measuredDimensions) {

        // Load resources and determine the preferred aspect ratio:
        Resources res = v.getContext().getResources();
        // -1 means no ratio was taken from the tag. A tag that parses to exactly -1 also falls
        // back to the default.
        float preferredRatio = -1;

        // If the view's tag has a specified aspect ratio, use that:
        Object tag = v.getTag();
        if (tag != null && tag instanceof String) {
            String[] ratios = ((String) tag).split(":");
            if (ratios.length == 2) {
                // Unparseable parts are swallowed, so a malformed tag falls back to the default
                // ratio.
                try {
                    float a = Float.parseFloat(ratios[0].trim());
                    float b = Float.parseFloat(ratios[1].trim());
                    preferredRatio = a / b;
                } catch (Exception ex) {
                }
            }
        }

        // Fall back on the default aspect ratio:
        if (preferredRatio == -1)
            preferredRatio = (float) res.getInteger(R.integer.aspect_ratio_default_x)
                    / (float) res.getInteger(R.integer.aspect_ratio_default_y);

        // The view must already be measured, because these values are the baseline that gets
        // adjusted.
        measuredDimensions[0] = v.getMeasuredWidth();
        measuredDimensions[1] = v.getMeasuredHeight();

        // Perform adjustments:
        adjustDimensions(widthMeasureSpec, heightMeasureSpec, preferredRatio, measuredDimensions);
    }

    /**
     * Helper method to adjust the measured dimensions to maintain the aspect ratio. This method
     * will adjust the measured dimensions either horizontally or vertically as needed using the
     * measured dimensions as a baseline.
     * 
     * @param widthMeasureSpec The widthMeasureSpec parameter provided to onMeasure, which will be
     *            used to determine if the width is fixed and <em>cannot</em> be adjusted.
     * @param heightMeasureSpec The heightMeasureSpec parameter provided to onMeasure, which will be
     *            used to determine if the height is fixed and <em>cannot</em> be adjusted.
     * @param ratio The preferred aspect ratio.
     * @param measuredDimensions An int[2] array containing the measured dimensions.
     */
    public static final void adjustDimensions(int widthMeasureSpec, int heightMeasureSpec,
            float ratio, int[] measuredDimensions) {

        int wMod = View.MeasureSpec.getMode(widthMeasureSpec);
        int hMod = View.MeasureSpec.getMode(heightMeasureSpec);
        int wSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int hSize = View.MeasureSpec.getSize(heightMeasureSpec);
        int wMeasure = measuredDimensions[0];
        int hMeasure = measuredDimensions[1];

        // Height follows width when the height is free and the width is either EXACTLY or fills
        // its AT_MOST limit. For example, width 320 at 16:9 gives height 180, capped at an AT_MOST
        // height. Width follows height in the mirrored case. If neither case holds, including both
        // EXACTLY, the measured size is left as is.
        if (hMod != View.MeasureSpec.EXACTLY
                && (wMod == View.MeasureSpec.EXACTLY
                || (wMod == View.MeasureSpec.AT_MOST && wMeasure == wSize))) {
            int hAdj = Math.round(wMeasure / ratio);
            if (hMod == View.MeasureSpec.AT_MOST && hAdj > hSize)
                hAdj = hSize;
            measuredDimensions[1] = hAdj;
        } else if (wMod != View.MeasureSpec.EXACTLY
                && (hMod == View.MeasureSpec.EXACTLY
                || (hMod == View.MeasureSpec.AT_MOST && hMeasure == hSize))) {
            int wAdj = Math.round(hMeasure * ratio);
            if (wMod == View.MeasureSpec.AT_MOST && wAdj > wSize)
                wAdj = wSize;
            measuredDimensions[0] = wAdj;
        }
    }
}
