// Stand-in for im.dacer.androidcharts.PieView (not served by any registry): draws the slices it is given as arcs,
// with an optional percent label in each slice.
package im.dacer.androidcharts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class PieView extends View {

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private ArrayList<PieHelper> pieHelperList = new ArrayList<PieHelper>();
    private boolean showPercentLabel;

    public PieView(Context context) {
        this(context, null);
    }

    public PieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setDate(ArrayList<PieHelper> helperList) {
        pieHelperList = helperList == null ? new ArrayList<PieHelper>() : helperList;
        invalidate();
    }

    public void showPercentLabel(boolean show) {
        showPercentLabel = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float total = 0;
        for (PieHelper pieHelper : pieHelperList) {
            total += Math.max(pieHelper.getPercent(), 0);
        }
        if (total <= 0) {
            return;
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2;
        float centerX = getPaddingLeft() + width / 2;
        float centerY = getPaddingTop() + height / 2;
        oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        float startAngle = -90;
        for (PieHelper pieHelper : pieHelperList) {
            float sweepAngle = Math.max(pieHelper.getPercent(), 0) / total * 360;
            slicePaint.setColor(pieHelper.getColor());
            canvas.drawArc(oval, startAngle, sweepAngle, true, slicePaint);
            if (showPercentLabel && sweepAngle > 0) {
                double middle = Math.toRadians(startAngle + sweepAngle / 2);
                float x = centerX + (float) Math.cos(middle) * radius * 0.6f;
                float y = centerY + (float) Math.sin(middle) * radius * 0.6f - (textPaint.ascent() + textPaint.descent()) / 2;
                canvas.drawText(Math.round(sweepAngle / 3.6f) + "%", x, y, textPaint);
            }
            startAngle += sweepAngle;
        }
    }
}
