package unnamed;

public class StraightSegment extends BaseProjection {

    /**
     * Creates a new straight segment using a tangent plane projection at the given origin.
     */
    public StraightSegment(final Bounds bounds, final GeoPoint2 origin,
            final GeoPoint2 p1, final GeoPoint2 p2) {
        // initStart runs first so that projection is set before setupGrid.
        initStart(origin);
        init(bounds, origin, p1, p2);
    }

    public final void initStart(final GeoPoint2 origin) {
        // Tangent plane centred on the origin's latitude and longitude.
        projection = new TangentPlaneProjection(origin.getLatitude(), origin.getLongitude(), 0);
    }
}
