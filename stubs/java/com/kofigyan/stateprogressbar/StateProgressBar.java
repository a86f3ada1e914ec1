// Stand-in for com.kofigyan.stateprogressbar.StateProgressBar (not served by any registry): numbered steps joined
// by a line, the steps up to the current one drawn filled.
package com.kofigyan.stateprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class StateProgressBar extends View {

    public enum StateNumber {
        ONE, TWO, THREE, FOUR
    }

    private static final int DONE_COLOR = 0xFF23BC26;
    private static final int TODO_COLOR = 0xFFCCCCCC;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private StateNumber currentStateNumber = StateNumber.ONE;

    public StateProgressBar(Context context) {
        this(context, null);
    }

    public StateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 12 * density;
        paint.setStrokeWidth(2 * density);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setCurrentStateNumber(StateNumber stateNumber) {
        currentStateNumber = stateNumber;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (3 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = StateNumber.values().length;
        float step = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        float y = getHeight() / 2f;
        float textOffset = (textPaint.ascent() + textPaint.descent()) / 2;
        for (int i = 0; i < count; i++) {
            float x = getPaddingLeft() + step * (i + 0.5f);
            paint.setColor(i <= currentStateNumber.ordinal() ? DONE_COLOR : TODO_COLOR);
            if (i > 0) {
                canvas.drawLine(x - step + radius, y, x - radius, y, paint);
            }
            canvas.drawCircle(x, y, radius, paint);
            canvas.drawText(String.valueOf(i + 1), x, y - textOffset, textPaint);
        }
    }
}
