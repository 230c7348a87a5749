package com.zoho.livechat.android.ui.customviews.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A slider over a row of tick texts: one thumb (mode 1) or two thumbs for a range (mode 2). The values are the tick
 * texts the thumbs stand on; a drag moves the nearest thumb to the nearest tick, a range keeping its thumbs at least
 * the range interval (in ticks) apart.
 */
public class RangeSeekBar extends View {

    /** Told of the values whenever a thumb lands on another tick. */
    public interface OnRangeChangeListener {
        void onRangeChanged(ArrayList<String> values);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String[] ticks = new String[0];
    /**
     * 1 is a single thumb, and 2 is a range of two thumbs.
     */
    private int mode = 1;
    /**
     * The least gap, in ticks, between the two thumbs of a range.
     */
    private int interval;
    private int first;
    private int second;
    private int inactiveColor;
    private int activeColor;
    private int dotColor;
    private int progressHeight;
    private Drawable thumb;
    private OnRangeChangeListener listener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressHeight = Math.round(4 * getResources().getDisplayMetrics().density);
    }

    public void setSeekBarMode(int mode) {
        this.mode = mode;
        clampThumbs();
    }

    /** The ticks; the thumbs go to the ends of the row. */
    public void setTickMarkTextArray(String[] ticks) {
        this.ticks = ticks;
        first = 0;
        // With no ticks both thumbs rest on 0.
        second = Math.max(0, ticks.length - 1);
        clampThumbs();
    }

    public void setRangeInterval(float interval) {
        // Rounded to whole ticks: 2.4 gives 2 and 2.5 gives 3.
        this.interval = Math.round(interval);
    }

    public void setIndicatorShowMode(int mode) {
    }

    public void setIndicatorBackgroundColor(int color) {
    }

    public void setProgressColors(int inactive, int active) {
        inactiveColor = inactive;
        activeColor = active;
        invalidate();
    }

    public void setDotColor(int color) {
        dotColor = color;
        invalidate();
    }

    public void setDotColorLight(int color) {
    }

    public void setProgressHeight(int height) {
        progressHeight = height;
        invalidate();
    }

    public void setThumbDrawable(Drawable thumb) {
        this.thumb = thumb;
        invalidate();
    }

    public void setOnRangeChangeListener(OnRangeChangeListener listener) {
        this.listener = listener;
    }

    /** The tick texts under the thumbs: one for a single slider, the lower and the upper for a range. */
    public ArrayList<String> getValues() {
        ArrayList<String> values = new ArrayList<>();
        // No ticks gives an empty list rather than indexing an empty array.
        if (ticks.length == 0) return values;
        values.add(ticks[first]);
        if (mode == 2) values.add(ticks[second]);
        return values;
    }

    private void clampThumbs() {
        // Only the upper thumb moves to open the gap, and never past the last tick.
        if (mode == 2 && second - first < interval) second = Math.min(ticks.length - 1, first + interval);
        invalidate();
    }

    private float xOf(int tick) {
        // Both ends are inset by twice the bar height, the thumb's half width, so thumbs on the
        // end ticks are not cut off.
        float left = getPaddingLeft() + progressHeight * 2, right = getWidth() - getPaddingRight() - progressHeight * 2;
        // With fewer than two ticks everything sits at the left end. With 5 ticks from 16 to 416
        // px, tick 2 sits at 216 px.
        return ticks.length < 2 ? left : left + (right - left) * tick / (ticks.length - 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 32 dp tall unless the parent sets the height.
        int height = Math.round(32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch go on to other views when nothing can move.
        if (ticks.length == 0 || !isEnabled()) return false;
        int nearest = 0;
        // Finds the tick nearest the touch; on a tie the lower tick wins.
        for (int i = 1; i < ticks.length; i++) {
            if (Math.abs(xOf(i) - event.getX()) < Math.abs(xOf(nearest) - event.getX())) nearest = i;
        }
        int oldFirst = first, oldSecond = second;
        // The upper thumb moves only when it is strictly nearer; on a tie the lower thumb moves.
        if (mode == 2 && Math.abs(nearest - second) < Math.abs(nearest - first)) {
            // A thumb stops at the interval from the other one.
            second = Math.max(nearest, first + interval);
        } else if (mode == 2) {
            first = Math.min(nearest, second - interval);
        } else {
            first = nearest;
        }
        // first - interval or first + interval can leave the row; both are pulled back inside.
        first = Math.max(0, first);
        second = Math.min(ticks.length - 1, second);
        // The listener hears only of a change of tick, not of every move.
        if ((first != oldFirst || second != oldSecond) && listener != null) listener.onRangeChanged(getValues());
        invalidate();
        // On release the touch also counts as a click, for accessibility services.
        if (event.getAction() == MotionEvent.ACTION_UP) performClick();
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(progressHeight);
        paint.setColor(inactiveColor);
        canvas.drawLine(xOf(0), y, xOf(Math.max(0, ticks.length - 1)), y, paint);
        paint.setColor(activeColor);
        // A range fills between its thumbs; a single thumb fills from the start to the thumb.
        canvas.drawLine(mode == 2 ? xOf(first) : xOf(0), y, mode == 2 ? xOf(second) : xOf(first), y, paint);
        paint.setColor(dotColor);
        for (int i = 0; i < ticks.length; i++) canvas.drawCircle(xOf(i), y, progressHeight, paint);
        drawThumb(canvas, xOf(first), y);
        if (mode == 2) drawThumb(canvas, xOf(second), y);
    }

    private void drawThumb(Canvas canvas, float x, float y) {
        if (thumb == null) return;
        // The thumb is a square four bar heights wide, centred on its tick.
        int half = progressHeight * 2;
        thumb.setBounds(Math.round(x) - half, Math.round(y) - half, Math.round(x) + half, Math.round(y) + half);
        thumb.draw(canvas);
    }
}
