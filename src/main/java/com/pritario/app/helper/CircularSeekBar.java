/*
 * Custom View that draws a track circle, a round-capped progress arc running clockwise from twelve
 * o'clock, and a filled dot at the arc's end, all inside the largest square that fits the padded
 * area. Each setter stores its value and calls invalidate, and the next onDraw repaints everything
 * from the fields.
 */
package com.pritario.app.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring showing progress 0..100 as an arc from the top, with an optional pointer dot at the arc's end.
 */
public class CircularSeekBar extends View {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float strokeWidth;
    private int circleColor = Color.LTGRAY;
    private int circleProgressColor = Color.DKGRAY;
    private int pointerColor = Color.DKGRAY;
    private float pointerStrokeWidth;
    private float progress;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Strokes are 3dp, converted to pixels with the screen density; the pointer dot's diameter
        // defaults to twice that.
        strokeWidth = 3 * getResources().getDisplayMetrics().density;
        pointerStrokeWidth = 2 * strokeWidth;
        circlePaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each edge is inset by half of the wider of ring and dot, so neither is clipped by the
        // view bounds.
        float inset = Math.max(strokeWidth, pointerStrokeWidth) / 2;
        float left = getPaddingLeft(), top = getPaddingTop();
        // The smaller of the padded width and height keeps the ring square, anchored at the
        // top-left of the content area.
        float size = Math.min(getWidth() - left - getPaddingRight(), getHeight() - top - getPaddingBottom());
        rect.set(left + inset, top + inset, left + size - inset, top + size - inset);
        circlePaint.setStrokeWidth(strokeWidth);
        circlePaint.setColor(circleColor);
        canvas.drawOval(rect, circlePaint);
        // Progress 25 gives a 90 degree sweep; the arc starts at -90 because drawArc measures 0
        // degrees at three o'clock.
        float sweep = 360f * progress / 100f;
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(circleProgressColor);
        canvas.drawArc(rect, -90f, sweep, false, progressPaint);
        // A colour of 0 or a width that is not positive hides the dot.
        if (pointerColor != 0 && pointerStrokeWidth > 0) {
            // The dot sits on the ring at sweep - 90 degrees, which is the arc's end; at progress
            // 25 that angle is 0, the ring's rightmost point.
            double angle = Math.toRadians(sweep - 90f);
            pointerPaint.setColor(pointerColor);
            canvas.drawCircle(rect.centerX() + (float) (rect.width() / 2 * Math.cos(angle)),
                    rect.centerY() + (float) (rect.height() / 2 * Math.sin(angle)), pointerStrokeWidth / 2, pointerPaint);
        }
    }

    public float getProgress() { return progress; }

    public void setProgress(float progress) {
        // Out-of-range input is clamped: 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0f, Math.min(100f, progress));
        invalidate();
    }

    public int getPointerColor() { return pointerColor; }

    public void setPointerColor(int pointerColor) {
        this.pointerColor = pointerColor;
        invalidate();
    }

    public float getPointerStrokeWidth() { return pointerStrokeWidth; }

    public void setPointerStrokeWidth(float pointerStrokeWidth) {
        this.pointerStrokeWidth = pointerStrokeWidth;
        invalidate();
    }

    public int getCircleProgressColor() { return circleProgressColor; }

    public void setCircleProgressColor(int circleProgressColor) {
        this.circleProgressColor = circleProgressColor;
        invalidate();
    }
}
