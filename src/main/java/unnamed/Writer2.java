package unnamed;

/**
 * The shape type of a shapefile record, with its code in the file (ESRI shapefile layout).
 */
public enum Writer2 {
    NULL_SHAPE(0), POINT(1), POLYLINE(3), POLYGON(5), MULTIPOINT(8),
    POINT_Z(11), POLYLINE_Z(13), POLYGON_Z(15), MULTIPOINT_Z(18),
    POINT_M(21), POLYLINE_M(23), POLYGON_M(25), MULTIPOINT_M(28), MULTIPATCH(31);

    public final int code;

    Writer2(int code) {
        this.code = code;
    }
}
