// Stand-in for the MPAndroidChart chart library (charts.PieChart): a view for layouts that draws
// its data set as a ring of slices, one per entry, each sized by its share of the total and
// filled with the data set's colour, with the entry's value written on it and the centre text in
// the middle.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

public class PieChart extends View {

    // The hole in the middle, as a share of the radius; the centre text is drawn in it.
    private static final float HOLE_RATIO = 0.5f;

    private PieData data;
    private CharSequence centerText = "";
    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public void setCenterText(CharSequence text) {
        this.centerText = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - 4 * density;
        if (radius <= 0) {
            return;
        }
        PieDataSet set = data == null ? null : data.getDataSet();
        if (set != null) {
            drawSlices(canvas, set, cx, cy, radius, density);
        }
        slicePaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius * HOLE_RATIO, slicePaint);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(16 * density);
        canvas.drawText(centerText.toString(), cx,
                cy - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
    }

    private void drawSlices(Canvas canvas, PieDataSet set, float cx, float cy, float radius,
                            float density) {
        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            total += Math.max(set.getEntryForIndex(i).getValue(), 0f);
        }
        if (total <= 0f) {
            return;
        }
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // The gap is cut from both sides of each slice along the outer edge.
        float gapDegrees = (float) Math.toDegrees(set.getSliceSpace() * density / radius);
        textPaint.setColor(set.getValueTextColor());
        textPaint.setTextSize(set.getValueTextSize() * density);
        float textRadius = radius * (1f + HOLE_RATIO) / 2f;
        float start = -90f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float value = set.getEntryForIndex(i).getValue();
            if (value <= 0f) {
                continue;
            }
            float sweep = value / total * 360f;
            slicePaint.setColor(set.getColor(i));
            float gap = sweep < 360f ? Math.min(gapDegrees, sweep / 2f) : 0f;
            canvas.drawArc(oval, start + gap / 2f, sweep - gap, true, slicePaint);
            double mid = Math.toRadians(start + sweep / 2f);
            float tx = cx + (float) (textRadius * Math.cos(mid));
            float ty = cy + (float) (textRadius * Math.sin(mid));
            canvas.drawText(formatValue(value), tx,
                    ty - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
            start += sweep;
        }
    }

    private static String formatValue(float value) {
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.format("%.1f", value);
    }
}
