/*
 * A projection that builds a CrsTransformer from either a CRS string or a
 * CoordinateReferenceSystem, then initialises itself through init with the bounds and three corner
 * points.
 */
package unnamed;

import org.locationtech.proj4j.CoordinateReferenceSystem;

public class TrackShape extends BaseProjection
{
	
	public TrackShape(Bounds bounds, GeoPoint2 topleft, GeoPoint2 topright, GeoPoint2 bottomleft, String xy)
	{
		transformer = new CrsTransformer(xy);
		init(bounds, topleft, topright, bottomleft);
	}
	
    public TrackShape(Bounds bounds, GeoPoint2 topleft, GeoPoint2 topright, GeoPoint2 bottomleft, CoordinateReferenceSystem xy)
    {
        transformer = new CrsTransformer(xy);
        init(bounds, topleft, topright, bottomleft);
    }
}
