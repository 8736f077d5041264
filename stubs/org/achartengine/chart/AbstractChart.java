package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

/** Stand-in for AChartEngine's AbstractChart (the library is not served): a chart that draws itself. */
public abstract class AbstractChart {

    public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);
}
