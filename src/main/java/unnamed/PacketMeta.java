package unnamed;

/**
 * A track point that carries sensor values, in the order the trackpoints blob keeps them: heart
 * rate, breath rate, temperature, speed, then any further values.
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
}
