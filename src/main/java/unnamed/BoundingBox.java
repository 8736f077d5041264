package unnamed;

/**
 * The latitude/longitude box a POI search covers: mapsforge's box under the name the POI code uses.
 */
public class BoundingBox extends org.mapsforge.core.model.BoundingBox {

	public BoundingBox(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
		super(minLatitude, minLongitude, maxLatitude, maxLongitude);
	}
}
