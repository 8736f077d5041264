package unnamed;

import java.util.Locale;

/**
 * Converts a speed in m/s to a pace in minutes per unit: factor divided by the speed (16.667 for
 * min/km, 26.822 for min/mi); a standstill gives 0.
 */
public class PaceConverter extends SpeedConverter {

    @Override
    public double convert(double metersPerSecond) {
        return metersPerSecond > 0 ? factor / metersPerSecond : 0;
    }

    @Override
    public String format(double metersPerSecond) {
        double pace = convert(metersPerSecond);
        int minutes = (int) pace;
        int seconds = (int) Math.round((pace - minutes) * 60);
        if (seconds == 60) {
            minutes++;
            seconds = 0;
        }
        return String.format(Locale.getDefault(), "%d:%02d", minutes, seconds);
    }
}
