/*
 * Draws a white open ring, three quarters of a circle, and turns it once a second for as long as
 * the view and every parent are visible, cancelling the turn whenever it is hidden.
 */
package com.lorrilio.freegate.animation;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The loading indicator over the connect button: an open ring that turns while the view is shown.
 */
public class LoadActivityIndicatorView extends View
{
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ObjectAnimator spin = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);

    public LoadActivityIndicatorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
        paint.setColor(Color.WHITE);
        spin.setDuration(1000);
        // Repeats without end at a constant speed: one full turn per 1000 ms.
        spin.setRepeatCount(ValueAnimator.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        // isShown is true only when this view and each ancestor are visible and in a window, so
        // hiding a parent also cancels the spin.
        if(isShown())
        {
            spin.start();
        }
        else
        {
            spin.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The inset by the 8 px stroke width keeps the stroke inside the bounds; a 270 degree
        // sweep from 0 leaves the quarter gap.
        float inset = paint.getStrokeWidth();
        canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, 0, 270, false, paint);
    }
}
