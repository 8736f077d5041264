/*
 * Implemented by charts that redraw when ChartEvent delivers new recorded data.
 */
package unnamed;

public interface ChartEventListener {
    void onChartEvent(ChartEvent event);
}
