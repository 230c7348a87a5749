package com.zoho.livechat.android.ui.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A ring showing a transfer's progress (0 to 100), or, while indeterminate, a quarter ring that turns until the first
 * real value arrives.
 */
public class CircularProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean indeterminate;
    private int progress;
    private float rotation;
    private ValueAnimator animator;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Three density-independent pixels; at density 2 the stroke is 6 px wide.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        // The null check keeps a second call with true from starting another animator while one
        // already turns.
        if (indeterminate && animator == null) {
            animator = ValueAnimator.ofFloat(0f, 360f);
            animator.setDuration(1000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(a -> {
                // One full turn per second; the value is the arc's start angle in degrees.
                rotation = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        } else if (!indeterminate) {
            stopAnimation();
        }
        // Redraws in both cases, so switching between the quarter ring and the progress ring shows
        // at once.
        invalidate();
    }

    /** Stops the turning of the indeterminate ring. */
    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            // Dropped so the next setIndeterminate(true) builds and starts a new animator.
            animator = null;
        }
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Clamped to 0..100: 150 draws as 100 and -5 as 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the endless animator so it no longer invalidates a view that has left the window.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the oval, so insetting by half of it keeps the ring inside the
        // view. A 6 px stroke gives a 3 px inset.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        if (indeterminate) {
            canvas.drawArc(bounds, rotation, 90, false, paint);
        } else {
            // -90 starts at twelve o'clock, and each percent is 3.6 degrees clockwise: 50 draws a
            // half ring.
            canvas.drawArc(bounds, -90, progress * 3.6f, false, paint);
        }
    }
}
