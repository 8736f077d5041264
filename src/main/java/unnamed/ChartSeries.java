package unnamed;

/**
 * One curve of a track chart: x and y of its points and the smallest and largest y.
 */
public class ChartSeries {
    public float[] xValues;
    public float[] yValues;
    public float maxValue = -Float.MAX_VALUE;
    public float minValue = Float.MAX_VALUE;
}
