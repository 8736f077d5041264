/*
 * Builds an AChartEngine line chart from one or two XY series and opens it in a new activity.
 * launchGrafica gives the first series a red renderer and, only when serie1 is non-null, the
 * second a green one. It sizes everything through the two setRenderer overloads and then picks the
 * single-scale or the two-scale setChartSettings overload, again by whether serie1 is null. Axis
 * ranges come from the series' own minimum and maximum values. The finished dataset and renderer
 * are handed to ChartFactory, whose intent is started from the calling activity.
 */
package com.obdera.oruxmaps.utilidades;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;

import com.obdera.oruxmaps.actividades.AppStatus;

import org.achartengine.ChartFactory;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class Graficas {
    /**
     * serie0 is always dereferenced and must be non-null; a null serie1 produces a single-axis
     * chart.
     */
    public static void launchGrafica(Activity activity, String title, String xTitle, String yTitle0, String yTitle1, XYSeries serie0, XYSeries serie1, int background, int letterColor) {
        // Every text size, point size, line width and margin below is multiplied by this factor.
        float factor = AppStatus.getInstance().dips;
        XYSeriesRenderer renderer0 = new XYSeriesRenderer();
        renderer0.setColor(Color.RED);
        setRenderer(renderer0, factor);
        XYSeriesRenderer renderer1 = null;
        if (serie1 != null) {
            renderer1 = new XYSeriesRenderer();
            renderer1.setColor(Color.GREEN);
            setRenderer(renderer1, factor);
        }
        // Let's create the multiple series renderer.
        XYMultipleSeriesRenderer multiRenderer = new XYMultipleSeriesRenderer(
                serie1 == null ? 1 : 2);
        // Let's add the single series renderers to the multiple series renderer.
        multiRenderer.addSeriesRenderer(renderer0);
        // The same null test guards each addition so renderer i and series i stay paired by index
        // in both the renderer and the dataset.
        if (serie1 != null)
            multiRenderer.addSeriesRenderer(renderer1);
        // Now lets set some general rendering properties, like the background color.
        multiRenderer.setBackgroundColor(background);
        // The background color is only painted when this flag is set.
        multiRenderer.setApplyBackgroundColor(true);
        setRenderer(multiRenderer, factor);
        // Titles, axes, labels and the visible range (minimum/maximum X and Y values).
        if (serie1 != null)
            setChartSettings(multiRenderer, title,
                    xTitle,
                    yTitle0, yTitle1, serie0.getMinX(),
                    serie0.getMaxX(),
                    serie0.getMinY(),
                    serie0.getMaxY(),
                    serie1.getMinY(),
                    serie1.getMaxY(),
                    Color.LTGRAY,
                    letterColor);
        else
            setChartSettings(multiRenderer, title,
                    xTitle,
                    yTitle0, serie0.getMinX(),
                    serie0.getMaxX(),
                    serie0.getMinY(),
                    serie0.getMaxY(),
                    Color.LTGRAY,
                    letterColor);
        // Create the main dataset where we will add the series.
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        // Add the single dimension series to the dataset.
        dataset.addSeries(serie0);
        if (serie1 != null)
            dataset.addSeries(serie1);
        Intent intent = ChartFactory.getLineChartIntent(activity, dataset, multiRenderer);
        activity.startActivity(intent);
    }

    /**
     * Shared styling for the whole chart; with factor 1.5, text is 15 and margins are top 18, left
     * 18, bottom 0 and right 18.
     */
    protected static void setRenderer(XYMultipleSeriesRenderer renderer, float factor) {
        renderer.setAxisTitleTextSize(10 * factor);
        renderer.setLabelsTextSize(10 * factor);
        renderer.setLegendTextSize(10 * factor);
        renderer.setPointSize(3f * factor);
        renderer.setShowGrid(true);
        renderer.setAntialiasing(true);
        renderer.setZoomButtonsVisible(true);
        renderer.setMargins(new int[]{(int) (12 * factor), (int) (12 * factor), 0, (int) (12 * factor)});
    }

    /**
     * Per-series styling: only the line width, for example 3 at factor 1.5.
     */
    protected static void setRenderer(XYSeriesRenderer renderer, float factor) {
        renderer.setLineWidth(2f * factor);
    }


    /**
     * Scale 0 belongs to serie0 with its axis on the left, and scale 1 belongs to serie1 with its
     * axis on the right.
     */
    protected static void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle,
                                           String yTitle0, String yTitle1,
                                           double xMin, double xMax, double yMin0, double yMax0, double yMin1, double yMax1,
                                           int axesColor, int labelsColor) {
        renderer.setChartTitle(title);
        renderer.setXTitle(xTitle);
        renderer.setXAxisMin(xMin, 0);
        renderer.setXAxisMax(xMax, 0);
        // Both scales get the same X range so the two lines share one time or distance axis.
        renderer.setXAxisMin(xMin, 1);
        renderer.setXAxisMax(xMax, 1);
        // Each Y scale keeps its own range, so series with very different units still fill the
        // plot height.
        renderer.setYAxisMin(yMin1, 1);
        renderer.setYAxisMax(yMax1, 1);
        renderer.setYAxisMin(yMin0, 0);
        renderer.setYAxisMax(yMax0, 0);
        renderer.setAxesColor(axesColor);
        renderer.setLabelsColor(labelsColor);
        renderer.setXLabels(8);
        renderer.setYLabels(8);
        renderer.setShowGrid(true);
        renderer.setYTitle(yTitle0, 0);
        renderer.setYTitle(yTitle1, 1);
        renderer.setYAxisAlign(Paint.Align.LEFT, 0);
        renderer.setYLabelsAlign(Paint.Align.LEFT, 0);
        renderer.setYAxisAlign(Paint.Align.RIGHT, 1);
        renderer.setYLabelsAlign(Paint.Align.RIGHT, 1);
        renderer.setXLabelsAlign(Paint.Align.RIGHT);
        // Panning is bounded from xMin to twice xMax, and from half the smaller Y minimum to twice
        // the larger Y maximum; with x 0..100, y0 10..50 and y1 4..200, the limits are [0, 200, 2,
        // 400].
        renderer.setPanLimits(new double[]{xMin, 2 * xMax, Math.min(yMin0, yMin1) / 2, Math.max(yMax0, yMax1) * 2});
        // Zoom is bounded by the same array, so zooming out never reveals more than panning
        // allows.
        renderer.setZoomLimits(renderer.getPanLimits());
    }

    /**
     * Single-scale variant, which sets no pan or zoom limits, unlike the two-scale overload.
     */
    protected static void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle,
                                           String yTitle0,
                                           double xMin, double xMax, double yMin0, double yMax0,
                                           int axesColor, int labelsColor) {
        renderer.setChartTitle(title);
        renderer.setXTitle(xTitle);
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        renderer.setYAxisMin(yMin0);
        renderer.setYAxisMax(yMax0);
        renderer.setAxesColor(axesColor);
        renderer.setLabelsColor(labelsColor);
        renderer.setXLabels(8);
        renderer.setYLabels(8);
        renderer.setShowGrid(true);
        renderer.setYTitle(yTitle0);
        renderer.setYLabelsAlign(Paint.Align.LEFT);
        renderer.setXLabelsAlign(Paint.Align.RIGHT);
    }

}
