/*
 * Draws a round badge sized to the view: a filled disc, a ring around it and a line of white text
 * centred on both axes. Each setter stores its value and invalidates, so onDraw repaints with it.
 */
package com.quabelor.mindate.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle with a stroke and a title centred in it (the initial shown in place of a missing
 * avatar).
 */
public class CircleView extends View {

    /**
     * One Paint serves the disc, the ring and the text, so each drawing step sets its style and
     * colour again.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int strokeColor, fillColor;
    private String titleText = "";

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        invalidate();
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        invalidate();
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // For a 100 by 60 view: cx 50, cy 30, radius 30, stroke 3; the disc gets radius 27 and the
        // ring, centred at 28.5 with width 3, covers 27 to 30, so it ends at the view's edge.
        float radius = Math.min(cx, cy), stroke = radius / 10;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawCircle(cx, cy, radius - stroke, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(strokeColor);
        canvas.drawCircle(cx, cy, radius - stroke / 2, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(radius);
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // until the middle of the text sits at cy.
        canvas.drawText(titleText, cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
