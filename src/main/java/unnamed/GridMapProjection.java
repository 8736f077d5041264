package unnamed;

/**
 * A calibrated map image on a given grid.
 */
public class GridMapProjection extends BaseProjection {
    public GridMapProjection(Bounds bounds, GeoPoint2 topLeft, GeoPoint2 topRight, GeoPoint2 bottomLeft, GridDefinition grid) {
        projection = grid;
        init(bounds, topLeft, topRight, bottomLeft);
    }
}
