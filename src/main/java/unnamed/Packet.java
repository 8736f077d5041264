package unnamed;

import java.util.ArrayList;

/**
 * The sensor statistics of a track (heart rate, breath rate, temperature, speed, cadence), taken
 * from the sensor values of its PacketMeta points. A track holds it as its observer.
 */
public class Packet {

    /**
     * Slots of PacketMeta's sensor values. The file readers put cadence in slot 1; the heart table
     * of older databases puts breath rate there.
     */
    public static final int HEART_RATE = 0, CADENCE = 1, TEMPERATURE = 2, SPEED = 3;

    public final Stats heartRate = new Stats();
    public final Stats respiration = new Stats();
    public final Stats temperature = new Stats();
    public final Stats speed = new Stats();
    public final Stats cadence = new Stats();

    /** Gathers the sensor values of the track's points and sets this as the track's observer. */
    public void applyTo(Track track) {
        for (Track.Segment segment : track.getSegments()) {
            ArrayList<TrackPoint2> points = segment.pointList();
            try {
                for (TrackPoint2 p : points) {
                    if (!(p instanceof PacketMeta)) continue;
                    float[] v = ((PacketMeta) p).getSensorValues();
                    if (v == null) continue;
                    if (v.length > HEART_RATE && v[HEART_RATE] > 0) heartRate.add(v[HEART_RATE]);
                    if (v.length > TEMPERATURE && v[TEMPERATURE] > -273.16F) temperature.add(v[TEMPERATURE]);
                    if (v.length > SPEED && v[SPEED] > 0) speed.add(v[SPEED]);
                    if (v.length > CADENCE && v[CADENCE] > 0) cadence.add(v[CADENCE]);
                }
            } finally {
                segment.unlockRead();
            }
        }
        track.setObserver(this);
    }

    /** Minimum, maximum and mean of one sensor's values. */
    public static class Stats {
        public float min = Float.MAX_VALUE;
        public float max = -Float.MAX_VALUE;
        public float avg;
        public int count;

        public void add(float value) {
            if (value < min) min = value;
            if (value > max) max = value;
            avg = (avg * count + value) / (count + 1);
            count++;
        }

        public boolean hasData() {
            return count > 0;
        }

        /**
         * The value at the given time, linearly between the two samples around it; def when no
         * sample lies within maxGap ms on both sides (or on the near side at either end).
         */
        public float interpolate(FloatAccumulator values, LongList times, long time, float def, long maxGap) {
            int n = Math.min(values.size(), times.size());
            if (n == 0) return def;
            int hi = 0;
            while (hi < n && times.get(hi) < time) hi++;
            if (hi == 0) return times.get(0) - time <= maxGap ? values.get(0) : def;
            if (hi == n) return time - times.get(n - 1) <= maxGap ? values.get(n - 1) : def;
            long t0 = times.get(hi - 1), t1 = times.get(hi);
            if (time - t0 > maxGap || t1 - time > maxGap) return def;
            if (t1 == t0) return values.get(hi);
            return values.get(hi - 1) + (values.get(hi) - values.get(hi - 1)) * (time - t0) / (float) (t1 - t0);
        }
    }
}
