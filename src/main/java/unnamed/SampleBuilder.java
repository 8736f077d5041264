package unnamed;

/**
 * Collects the values from which a TileMatrixInfo is built.
 */
public class SampleBuilder {
    public long startTime;
    public long endTime;
    public byte status;
    public byte priority;
    public byte type;

    public long duration;
    public BoundingBox metadata;

    /**
     * Each call builds a new object from the current field values.
     */
    public TileMatrixInfo build() {
        return new TileMatrixInfo(this);
    }
}
