package unnamed;

import java.util.Locale;

/**
 * Converts a speed in m/s to the display unit: value times factor (3.6 for km/h, 2.2369 for mph).
 */
public class SpeedConverter {
    protected double factor = 1.0d;

    public void setFactor(double factor) {
        this.factor = factor;
    }

    public double getFactor() {
        return factor;
    }

    public double convert(double metersPerSecond) {
        return metersPerSecond * factor;
    }

    public String format(double metersPerSecond) {
        return String.format(Locale.getDefault(), "%.2f", convert(metersPerSecond));
    }
}
