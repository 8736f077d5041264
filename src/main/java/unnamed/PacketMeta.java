package unnamed;

/**
 * A track point that carries sensor values, in the slots of Packet (heart rate, cadence or breath
 * rate, temperature, speed). Slots never set hold NaN; a set value makes room for
 * at least the four slots the trackpoints blob keeps.
 */
public class PacketMeta extends TrackPoint2 {

    public float[] sensorValues;

    public PacketMeta(double longitude, double latitude, float elevation, long time) {
        super(longitude, latitude, elevation, time);
    }

    public float[] getSensorValues() {
        return sensorValues;
    }

    public void setSensorValues(float[] values) {
        this.sensorValues = values;
    }

    public void setValue(int slot, float value) {
        if (sensorValues == null || sensorValues.length <= slot) {
            float[] grown = new float[Math.max(slot + 1, 4)];
            java.util.Arrays.fill(grown, Float.NaN);
            if (sensorValues != null) System.arraycopy(sensorValues, 0, grown, 0, sensorValues.length);
            sensorValues = grown;
        }
        sensorValues[slot] = value;
    }
}
