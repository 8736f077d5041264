/*
 * Draws a data series as a polyline whose coordinates come as a flat list [x0, y0, x1, y1, ...],
 * with optional filled regions between the line and a baseline. Point markers and legend dots go
 * to a PointRenderer built from the same data and settings. drawSeries draws every fill region of
 * the style first and the stroke line after it, then restores the paint's stroke width.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class SeriesLineRenderer
        extends LineRenderer
{
    public PointRenderer pointRenderer;

    public SeriesLineRenderer(ItemList dataCollection, RenderSettings renderData)
    {
        super(dataCollection, renderData);
        this.pointRenderer = new PointRenderer(dataCollection, renderData);
    }

    @Override
    public void drawLegendSymbol(Canvas canvas, Marker2 marker, float x, float y, int size, Paint paint)
    {
        // The legend line is 30 pixels long, which matches getLegendWidth.
        canvas.drawLine(x, y, x + 30.0F, y, paint);
        if (hasLine(marker)) {
            pointRenderer.drawLegendSymbol(canvas, marker, x + 5.0F, y, size, paint);
        }
    }

    @Override
    public int getLegendWidth(int size)
    {
        return 30;
    }

    @Override
    public ClickableArea[] buildPoints(List<Float> col, List<Double> col2, float size, int size2, int style)
    {
        // col holds x,y pixel pairs, so there is one clickable area per pair. col2 holds the data
        // values at the same indices. For example, 6 floats give 3 areas, and area 1 uses indices
        // 2 and 3.
        ClickableArea[] ss = new ClickableArea[col.size() / 2];
        for (int i = 0; i < col.size(); i += 2) {
            float offset = renderSettings.getClickRadius();
            // Each hit area is a square of side 2 × click radius centred on the point.
            ss[i / 2] = new ClickableArea(new RectF(col.get(i) - offset, col.get(i + 1) - offset,
                    col.get(i) + offset, col.get(i + 1) + offset),
                    col2.get(i), col2.get(i + 1));
        }
        return ss;
    }

    @Override
    public PointRenderer getPointRenderer()
    {
        return pointRenderer;
    }

    @Override
    public void drawSeries(Canvas canvas, Paint paint, List<Float> cs, SeriesStyle dataSeries, float utc, int ds, int size)
    {
        float width = paint.getStrokeWidth();
        paint.setStrokeWidth(dataSeries.getLineWidth());
        for (SeriesStyle.FillRegion region : dataSeries.getFillRegions()) {
            if (region.getType() == SeriesStyle.FillRegion.FillType.NONE)
                continue;
            paint.setColor(region.getColor());
            List<Float> cs2 = new ArrayList();
            int[] pixel = region.getRange();
            // With no range the whole series is filled. Otherwise point indices are doubled into
            // float indices for the sublist. The end index is exclusive, and if either bound is
            // not inside the list, cs2 stays empty and nothing is filled for this region.
            if (pixel == null) {
                cs2.addAll(cs);
            } else {
                if (cs.size() > pixel[0] * 2 && cs.size() > pixel[1] * 2) {
                    cs2.addAll(cs.subList(pixel[0] * 2, pixel[1] * 2));
                }
            }
            // src is the y the fill closes back to: the bounds line (utc) for the bounds types,
            // the canvas bottom for BELOW and 0 for ABOVE.
            float src = 0;
            switch (region.getType()) {
                case BOUNDS_ABOVE:
                case BOUNDS_BELOW:
                    src = utc;
                    break;
                case BELOW:
                    src = canvas.getHeight();
                    break;
                case ABOVE:
                    src = 0;
                    break;
                case BOUNDS_ALL:
                    src = utc;
                    break;
                default:
                    throw new RuntimeException("You have added a new type of filling but have not implemented.");
            }
            // For the bounds types, the polyline is clipped to the wanted side of src.
            // BOUNDS_ABOVE keeps smaller y values, which is higher up on an Android canvas, and
            // BOUNDS_BELOW keeps larger ones.
            if (region.getType() == SeriesStyle.FillRegion.FillType.BOUNDS_ABOVE || region.getType() == SeriesStyle.FillRegion.FillType.BOUNDS_BELOW) {
                List<Float> out = new ArrayList();
                boolean beforeIsValid = false;
                int size2 = cs2.size();
                if (size2 > 0 && (region.getType() == SeriesStyle.FillRegion.FillType.BOUNDS_ABOVE && cs2.get(1) < src
                        || region.getType() == SeriesStyle.FillRegion.FillType.BOUNDS_BELOW && cs2.get(1) > src)) {
                    out.add(cs2.get(0));
                    out.add(cs2.get(1));
                    beforeIsValid = true;
                }
                // i points at the current y, so i-1 is the current x, and i-2 and i-3 are the
                // previous y and x.
                for (int i = 3; i < size2; i += 2) {
                    float y1 = cs2.get(i - 2);
                    float y2 = cs2.get(i);
                    if (y1 < src && y2 > src || y1 > src && y2 < src) {
                        float x1 = cs2.get(i - 3);
                        float x2 = cs2.get(i - 1);
                        // Linear interpolation finds where the segment crosses src. For example,
                        // (0,10) to (10,30) with src 20 gives x = 0 + 10·10/20 = 5.
                        out.add(x1 + (x2 - x1) * (src - y1) / (y2 - y1)); // Пропорция Х
                        out.add(src); // К элементу прибавляем bounds
                        if (region.getType() == SeriesStyle.FillRegion.FillType.BOUNDS_ABOVE && y2 > src || region.getType() == SeriesStyle.FillRegion.FillType.BOUNDS_BELOW && y2 < src) { // Если после
                            // пересечения попали в ненужный диапазон, то пропускаем
                            beforeIsValid = false;
                            // Together with the loop step this moves on by two pairs, so the point
                            // after a crossing into the unwanted side is not taken as the end of a
                            // segment.
                            i += 2;
                            continue;
                        }
                        beforeIsValid = true;
                        out.add(x2);
                        out.add(y2); // Добавляем следующий элемент, он как раз попадает в искомые bounds
                    } else {
                        // beforeIsValid is not cleared here, so once it is set every later point
                        // that does not cross is kept as well.
                        if (beforeIsValid || region.getType() == SeriesStyle.FillRegion.FillType.BOUNDS_ABOVE && y2 < src
                                || region.getType() == SeriesStyle.FillRegion.FillType.BOUNDS_BELOW && y2 > src) {
                            out.add(cs2.get(i - 1));
                            out.add(y2);
                        }
                    }
                }
                cs2.clear();
                cs2.addAll(out);
            }

            int size2 = cs2.size();
            if (size2 > 0) {
                // The fill is closed by nudging the first x by 1 and appending (last x, src) and
                // (first x, src). For example, [0,5,10,8] with src 20 becomes
                // [1,5,10,8,10,20,1,20]. Index size2+1 reads back the src that was just appended.
                cs2.set(0, cs2.get(0) + 1);
                cs2.add(cs2.get(size2 - 2));
                cs2.add(src);
                cs2.add(cs2.get(0));
                cs2.add(cs2.get(size2 + 1));
                // Negative y values are clamped to 0 so that the filled shape does not reach above
                // the top edge of the canvas.
                for (int i = 0; i < size2 + 4; i += 2) {
                    if (cs2.get(i + 1) < 0)
                        cs2.set(i + 1, 0f);
                }
                paint.setStyle(Paint.Style.FILL);
                drawPath(canvas, cs2, paint, true);
            }
        }
        // The line is drawn after the fills so it lies on top. It uses the full unclipped cs.
        paint.setColor(dataSeries.getColor());
        paint.setStyle(Paint.Style.STROKE);
        drawPath(canvas, cs, paint, false);
        paint.setStrokeWidth(width);
    }

    @Override
    public boolean hasLine(Marker2 series)
    {
        // The cast means the marker must be a SeriesStyle, or a ClassCastException is thrown. Only
        // the POINT style has no line.
        return ((SeriesStyle) series).getPointStyle() != PointStyle.POINT;
    }

}
