/*
 * Wraps a circular progress view so it can switch between a spinning indeterminate state and a
 * determinate value display. The constructor fixes the look (no text, a thin bar, no contours, no
 * seeking) and records the starting rim color. setIndeterminate swaps the rim color and starts or
 * stops spinning, and setProgress ignores values while the bar is spinning.
 */
package com.dratazo.sdk.misc.controls.progressbars;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;

import progress.CircularProgressView;

/**
 * A progress bar
 */
public class PSCCircularProgressBar extends CircularProgressView {
    /**
     * Indeterminate mode
     */
    public Boolean indeterminate = false;
    /**
     * Rim color restored when leaving indeterminate mode
     */
    public int savedRimColor;

    /**
     * Constructor
     * @param context Context
     * @param attrs Layout attributes
     */
    public PSCCircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources r = getResources();
        // Read before anything else changes the rim, so leaving indeterminate mode restores the
        // color the view started with.
        savedRimColor = getRimColor();
        setAutoTextSize(false);
        setTextSize(0);
        // 2 dp is converted to pixels and rounded; for example, a display density of 3.0 gives 6
        // px.
        int barWidth = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics()));
        setBarWidth(barWidth);
        setSpinningBarLength(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 60, r.getDisplayMetrics()));
        setInnerContourSize(0);
        setOuterContourSize(0);
        setSpinSpeed(8);
        setSeekModeEnabled(false);
    }

    /**
     * Sets the mode (indeterminate or not)
     */
    public void setIndeterminate(Boolean indeterminate) {
        // Calling again with the current mode does nothing, so spinning is not restarted and
        // savedRimColor is not touched.
        if (this.indeterminate != indeterminate) {
            this.indeterminate = indeterminate;
            if (this.indeterminate) {
                setRimColor(Color.parseColor("#FFFFFFFF"));
                startSpinning();
            } else {
                setRimColor(savedRimColor);
                stopSpinning();
            }
        }
    }

    /**
     * Sets the progress
     * @param progress Progress
     */
    public void setProgress(float progress) {
        // Values that arrive while spinning are dropped, not stored, so after leaving
        // indeterminate mode the bar shows nothing until the next call.
        if (!indeterminate) {
            setValue(progress);
        }
    }
}
