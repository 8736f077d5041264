/*
 * Builds a projection segment whose projection is a GeoPosition made from the ellipsoid's
 * semi-major axis and flattening, a zone number and a northern-hemisphere flag. The projection is
 * assigned before the inherited init receives the bounds, the origin, p1 and p3.
 */
package unnamed;

public class CurveSegment extends BaseProjection {

    /**
     * Creates a new curve segment.
     *
     * @param crossingMeridian
     *         zone to use, or -1 to derive it from the origin
     */
    public CurveSegment(final Bounds bounds, final GeoPoint2 origin, final GeoPoint2 p1,
            final GeoPoint2 p2, final GeoPoint2 p3, final Ellipsoid3 ellipsoid, final int crossingMeridian) {
        initCurve(origin, ellipsoid, crossingMeridian);
        init(bounds, origin, p1, p3);
    }

    public final void initCurve(final GeoPoint2 origin, final Ellipsoid3 ellipsoid, final int crossingMeridian) {
        int displacement = crossingMeridian;
        // -1 means the zone is derived from the origin's longitude; any other value is used as
        // given.
        if (displacement == -1) {
            displacement = MathUtils2.zoneForLongitude(origin.getLongitude());
        }
        projection =
                new GeoPosition(ellipsoid.getSemiMajorAxis(), ellipsoid.getFlattening(), displacement, !MathUtils2.isSouth(origin.getLatitude()));
    }
}
