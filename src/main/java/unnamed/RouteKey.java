/*
 * A key built from a byte type, a list of PoiTag segments and a SearchOptions, with equality and
 * hashing over all three final fields.
 */
package unnamed;

import java.util.List;

public class RouteKey {
    public final byte type;
    public final List<PoiTag> segments;
    public final SearchOptions style;

    public RouteKey(byte type, List<PoiTag> segments, SearchOptions style) {
        super();
        this.type = type;
        this.segments = segments;
        this.style = style;
    }

    /**
     * Both segments and style must be non-null, since equals and hashCode call methods on them
     * directly.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof RouteKey)) return false;

        RouteKey other = (RouteKey) obj;
        if (type != other.type) return false;
        if (!segments.equals(other.segments)) return false;
        if (!style.equals(other.style)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // type is a byte and is sign-extended, so type 3 starts the hash at 34 and type -1 at 30.
        int result = 31 + type;
        result = 31 * result + segments.hashCode();
        result = 31 * result + style.hashCode();
        return result;
    }
}
