/*
 * Stacks a ring view and a centered percentage label in a FrameLayout and keeps them in step.
 * setProgress writes the label and passes the same value to the ring, and setMax updates the outer
 * and inner max together. The ring draws from its own shown value, which either jumps to the new
 * progress or is animated there.
 */
package com.pelnemex.watermark.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A circular progress bar with its percentage written in the middle.
 */
public class RateTextCircularProgressBar extends FrameLayout {
    private final CircularProgressBar circularProgressBar;
    private final TextView rateText;
    /**
     * Must stay equal to the ring's max; setMax is the only place that changes both.
     */
    private int max = 100;

    public RateTextCircularProgressBar(Context context) {
        this(context, null);
    }

    public RateTextCircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        circularProgressBar = new CircularProgressBar(context);
        addView(circularProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        rateText = new TextView(context);
        rateText.setGravity(Gravity.CENTER);
        addView(rateText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Starts at 0 without animation, so the label reads 0% before any update.
        setProgress(0, false);
    }

    public CircularProgressBar getCircularProgressBar() {
        return circularProgressBar;
    }

    public void setMax(int max) {
        this.max = max;
        // Writes the ring's private field, which is reachable because the ring is a nested class.
        circularProgressBar.max = max;
    }

    /** Shows progress of max as a percentage; with animate the ring moves there gradually. */
    public void setProgress(int progress, boolean animate) {
        // Uses integer division: 37 of max 200 gives 3700 / 200 = 18%. max must not be 0, or the
        // division throws ArithmeticException.
        rateText.setText(progress * 100 / max + "%");
        circularProgressBar.setProgress(progress, animate);
    }

    public void setTextSize(float size) {
        rateText.setTextSize(size);
    }

    public void setTextColor(int color) {
        rateText.setTextColor(color);
    }

    public void setCircularColor(int color) {
        circularProgressBar.setCircleColor(color);
    }

    /** The ring: a faint full circle with the done part drawn over it clockwise from the top. */
    public static class CircularProgressBar extends View {
        /**
         * The full circle behind the arc, drawn in the arc color at reduced alpha.
         */
        private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF bounds = new RectF();
        private int max = 100;
        /**
         * The value the ring currently draws; during an animation it lags behind the last
         * requested progress.
         */
        private float shown;
        private ValueAnimator animator;

        public CircularProgressBar(Context context) {
            super(context);
            trackPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setStrokeCap(Paint.Cap.ROUND);
            setCircleWidth(4);
            setCircleColor(Color.BLUE);
        }

        public void setCircleWidth(float width) {
            trackPaint.setStrokeWidth(width);
            arcPaint.setStrokeWidth(width);
            invalidate();
        }

        public void setCircleColor(int color) {
            arcPaint.setColor(color);
            // Keeps the RGB part and sets alpha to 0x33, so 0xFF2196F3 becomes 0x332196F3.
            trackPaint.setColor((color & 0x00FFFFFF) | 0x33000000);
            invalidate();
        }

        void setProgress(int progress, boolean animate) {
            // Cancelling first means a new animation starts from wherever the previous one had
            // reached, and a running animation cannot overwrite an immediate set.
            if (animator != null) {
                animator.cancel();
            }
            if (animate) {
                // Runs for 300 ms from the current shown value to progress, redrawing on each
                // frame.
                animator = ValueAnimator.ofFloat(shown, progress).setDuration(300);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        shown = (Float) animation.getAnimatedValue();
                        invalidate();
                    }
                });
                animator.start();
            } else {
                shown = progress;
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The bounds are inset by half the stroke width so the stroke stays inside the view;
            // for a 100 by 80 view with width 4, the square side is 80 and the bounds run from
            // 12,2 to 88,78.
            float inset = arcPaint.getStrokeWidth() / 2;
            float side = Math.min(getWidth(), getHeight());
            bounds.set((getWidth() - side) / 2 + inset, (getHeight() - side) / 2 + inset,
                    (getWidth() + side) / 2 - inset, (getHeight() + side) / 2 - inset);
            canvas.drawOval(bounds, trackPaint);
            // Starts at -90 degrees (12 o'clock) and sweeps clockwise; shown 25 of max 100 sweeps
            // 90 degrees.
            canvas.drawArc(bounds, -90, 360 * shown / max, false, arcPaint);
        }
    }
}
