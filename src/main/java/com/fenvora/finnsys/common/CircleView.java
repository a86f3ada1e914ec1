/*
 * Draws a filled, anti-aliased circle centred in the view whose diameter is the view's shorter
 * side. setTint swaps its colour and redraws.
 */
package com.fenvora.finnsys.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle behind the investor icon, drawn in a light shade of the investor's colour.
 */
public class CircleView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every instance starts with this blue tint until setTint is called.
        setTint(Color.parseColor("#0C4FDC"));
    }

    public void setTint(int color) {
        paint.setColor(color);
        // The alpha must be set after setColor, because setColor replaces the alpha too; 0x33 is
        // 51 of 255, about 20% opacity.
        paint.setAlpha(0x33);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For example, a 100 x 60 view gets a circle of radius 30 centred at (50, 30).
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
