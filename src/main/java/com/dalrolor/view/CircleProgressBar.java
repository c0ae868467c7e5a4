/*
 * Draws the ring in three states. A ValueAnimator repeats 0 to 360 every second and turns each
 * value into startAngle, then redraws. onDraw always draws the full oval, thick and green when
 * finished, thin and grey otherwise. It adds a 90 degree green arc only while the animator is
 * started. startProgress and setFinish are the only switches between states.
 */
package com.dalrolor.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The connect button ring: a thin grey ring when idle, a spinning arc while connecting and a full
 * green ring once connected.
 */
public class CircleProgressBar extends View {
    private static final int GREY = Color.parseColor("#DDDDDD");
    private static final int GREEN = Color.parseColor("#4CAF50");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float density;
    private final ValueAnimator spinner = ValueAnimator.ofFloat(0f, 360f);
    /**
     * Canvas angles start at 3 o'clock and run clockwise, so -90 puts the arc's start at 12
     * o'clock.
     */
    private float startAngle = -90f;
    private boolean finished = false;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        spinner.setDuration(1000);
        spinner.setInterpolator(new LinearInterpolator());
        spinner.setRepeatCount(ValueAnimator.INFINITE);
        spinner.addUpdateListener(animation -> {
            // For example, an animated value of 90 gives startAngle 0, the 3 o'clock position.
            startAngle = (float) animation.getAnimatedValue() - 90f;
            invalidate();
        });
        // Clickable so the ring itself takes taps.
        setClickable(true);
    }

    /** Starts the spinning arc shown while connecting. */
    public void startProgress() {
        finished = false;
        // The check keeps a repeated call from restarting the spin at 0.
        if (!spinner.isStarted()) {
            spinner.start();
        }
        invalidate();
    }

    /** Stops the spin: a full green ring when finished (connected), else the idle ring. */
    public void setFinish(boolean finished) {
        this.finished = finished;
        // After cancel() isStarted() is false, so onDraw stops drawing the arc.
        spinner.cancel();
        startAngle = -90f;
        invalidate();
    }

    /** An infinite animator would keep a detached view alive. */
    @Override
    protected void onDetachedFromWindow() {
        spinner.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 4 dp in pixels, e.g. 8 px at density 2; the oval is inset by half the stroke so the
        // stroke stays inside the padded area.
        float thick = 4f * density;
        rect.set(getPaddingLeft() + thick / 2, getPaddingTop() + thick / 2,
                getWidth() - getPaddingRight() - thick / 2, getHeight() - getPaddingBottom() - thick / 2);
        paint.setStrokeWidth(finished ? thick : thick / 2);
        paint.setColor(finished ? GREEN : GREY);
        canvas.drawOval(rect, paint);
        if (spinner.isStarted()) {
            paint.setStrokeWidth(thick);
            paint.setColor(GREEN);
            canvas.drawArc(rect, startAngle, 90f, false, paint);
        }
    }
}
