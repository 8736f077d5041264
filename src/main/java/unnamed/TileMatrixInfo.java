/*
 * Immutable values taken from a SampleBuilder: three base values, zoom and two more bytes, plus a
 * tile range computed from the metadata's latitude and longitude bounds at that zoom. width,
 * height and count follow from that range, and size adds 5 per tile to baseOffset. Equality and
 * the cached hash use only baseX, baseY and zoom.
 */
package unnamed;

public class TileMatrixInfo {

    public final long baseX;
    public final long baseOffset;
    public final long baseY;

    public final int hash;

    public final byte zoom;
    public final byte level;
    public final byte format;

    public final long minX;
    public final long minY;

    public final long maxX;
    public final long maxY;

    public final long width;
    public final long height;

    public final long count;
    public final long size;

    public TileMatrixInfo(SampleBuilder sampleBuilder) {
        this.baseX = sampleBuilder.endTime;
        this.baseOffset = sampleBuilder.startTime;
        this.baseY = sampleBuilder.duration;
        this.zoom = sampleBuilder.type;
        this.level = sampleBuilder.priority;
        this.format = sampleBuilder.status;
        // The hash is computed right after baseX, baseY and zoom are set, because those are the
        // only fields computeHash reads.
        this.hash = computeHash();

        this.minX = MathUtils.toTileY(sampleBuilder.metadata.minLatitude, zoom);
        this.maxX = MathUtils.toTileX(sampleBuilder.metadata.minLongitude, zoom);
        this.minY = MathUtils.toTileY(sampleBuilder.metadata.maxLatitude, zoom);
        this.maxY = MathUtils.toTileX(sampleBuilder.metadata.maxLongitude, zoom);

        // Both ranges include their ends: maxX 10 and maxY 12 give width 3, and minY 4 with minX 5
        // give height 2, so count is 6 and size is baseOffset + 30.
        this.width = maxY - maxX + 1;
        this.height = minX - minY + 1;

        this.count = width * height;
        this.size = baseOffset + count * 5;
    }

    private int computeHash() {
        long temp;
        int result = 7;
        // Each long is folded to an int by XOR of its high and low 32 bits.
        result = 31 * result + (int) (baseX ^ (baseX >>> 32));
        temp = baseY;
        result = 31 * result + (int) ((temp >>> 32) ^ temp);
        result = 31 * result + (int) zoom;
        return result;
    }

    /**
     * Compares the same three fields the hash uses, so objects that are equal always have the same
     * hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof TileMatrixInfo)) {
            return false;
        }
        TileMatrixInfo other = (TileMatrixInfo) obj;
        if (baseX != other.baseX) {
            return false;
        } else if (baseY != other.baseY) {
            return false;
        } else if (zoom != other.zoom) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        return hash;
    }

}
