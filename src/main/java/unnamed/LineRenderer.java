/*
 * Draws one y-over-x series into a rectangle of a canvas. The constructor fixes the value range
 * once, and px and py map values into the plot area inside the margins. draw paints in layers, in
 * the order grid, fill, line, markers, tracking lines, axes and text, so later layers cover
 * earlier ones.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import org.achartengine.chart.AbstractChart;

/**
 * A line chart of one series (y over x). Flags: axes 1, labels 2, markers 4, fill 8, legend 16,
 * grid 32. With tracking, the current and previous points are marked by vertical lines.
 */
public class LineRenderer extends AbstractChart {

    public final double[] xValues;
    public final double[] yValues;
    public final String title;
    public final int flags;
    public final int currentIndex;
    public final int previousIndex;
    public final float textSize;
    private final ChartScale scale;

    public LineRenderer(double[] xValues, double[] yValues, String title, int flags, int currentIndex, int previousIndex, float textSize) {
        this.xValues = xValues;
        this.yValues = yValues;
        this.title = title;
        this.flags = flags;
        this.currentIndex = currentIndex;
        this.previousIndex = previousIndex;
        this.textSize = textSize;
        // Scans every y for the range; a flat series is widened to span 1, so all values of 100
        // give 100..101 and py never divides by zero.
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (double y : yValues) {
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        if (maxY - minY < 1) {
            maxY = minY + 1;
        }
        // The x range runs from the first value to the last, so xValues must be non-empty and
        // ascending; the 1e-6 keeps a single point from giving a zero width.
        scale = new ChartScale(xValues[0], Math.max(xValues[xValues.length - 1], xValues[0] + 1e-6), minY, maxY);
    }

    public ChartScale getScale() {
        return scale;
    }

    private float px(double x, int left, int width) {
        return (float) (left + (x - scale.getMinX()) / (scale.getMaxX() - scale.getMinX()) * width);
    }

    private float py(double y, int top, int height) {
        // Canvas y grows downward, so values are flipped: with a range of 0..100, top 10 and
        // height 200, y=25 lands at 160.
        return (float) (top + height - (y - scale.getMinY()) / (scale.getMaxY() - scale.getMinY()) * height);
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        int margin = (int) (textSize * 2);
        // With textSize 12 the margin is 24: the plot starts 24 to the right of and 12 below the
        // origin, and is 36 narrower and 36 shorter than the rectangle.
        int left = x + margin, top = y + margin / 2, w = width - margin - margin / 2, h = height - margin * 3 / 2;
        if (w <= 0 || h <= 0) return;
        paint.setTextSize(textSize);
        paint.setStrokeWidth(1);
        if ((flags & 32) != 0) {
            paint.setColor(Color.LTGRAY);
            // Four inner lines each way split the plot into fifths.
            for (int i = 1; i < 5; i++) {
                canvas.drawLine(left, top + h * i / 5f, left + w, top + h * i / 5f, paint);
                canvas.drawLine(left + w * i / 5f, top, left + w * i / 5f, top + h, paint);
            }
        }
        Path line = new Path();
        for (int i = 0; i < xValues.length; i++) {
            float fx = px(xValues[i], left, w), fy = py(yValues[i], top, h);
            if (i == 0) line.moveTo(fx, fy); else line.lineTo(fx, fy);
        }
        if ((flags & 8) != 0) {
            Path fill = new Path(line);
            // Closes a copy of the line down to the bottom edge, so the area under the curve is
            // filled in a translucent version of the line colour.
            fill.lineTo(px(xValues[xValues.length - 1], left, w), top + h);
            fill.lineTo(px(xValues[0], left, w), top + h);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x403F51B5);
            canvas.drawPath(fill, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(0xFF3F51B5);
        canvas.drawPath(line, paint);
        paint.setStyle(Paint.Style.FILL);
        if ((flags & 4) != 0) {
            for (int i = 0; i < xValues.length; i++) {
                // Markers are drawn filled in the line colour.
                canvas.drawCircle(px(xValues[i], left, w), py(yValues[i], top, h), 3, paint);
            }
        }
        paint.setColor(Color.RED);
        for (int i : new int[]{previousIndex, currentIndex}) {
            // Out-of-range indices are skipped, and index 0 gets a line only when currentIndex is
            // above 0, so with both indices at 0 nothing is drawn.
            if (i >= 0 && i < xValues.length && (i > 0 || currentIndex > 0)) {
                float fx = px(xValues[i], left, w);
                canvas.drawLine(fx, top, fx, top + h, paint);
            }
        }
        paint.setColor(Color.DKGRAY);
        if ((flags & 1) != 0) {
            canvas.drawLine(left, top, left, top + h, paint);
            canvas.drawLine(left, top + h, left + w, top + h, paint);
        }
        if ((flags & 2) != 0) {
            // The y labels are cut to whole numbers; the x label is formatted in the default
            // locale.
            canvas.drawText(String.valueOf((int) scale.getMaxY()), x, top + textSize, paint);
            canvas.drawText(String.valueOf((int) scale.getMinY()), x, top + h, paint);
            canvas.drawText(String.format("%.1f", scale.getMaxX()), left + w - textSize * 2, top + h + textSize * 1.2f, paint);
        }
        if ((flags & 16) != 0 && title != null) {
            canvas.drawText(title, left + textSize, top + textSize, paint);
        }
    }
}
