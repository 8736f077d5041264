package unnamed;

/**
 * A calibration point of a map image: its pixel, its latitude/longitude and its grid (projected)
 * coordinates with their zone, band and hemisphere.
 */
public class Waypoint2 {
	public String zone;
	public String group;
	public float pixelX, pixelY;
	/** The northern hemisphere. */
	public boolean flag;
	
	/**
	 * NaN marks the coordinates as not yet set.
	 */
	public double projX = Double.NaN, projY = Double.NaN, lon = Double.NaN, lat = Double.NaN;
	
	/**
	 * Every slot gets a new instance, so no element is null.
	 */
	public static Waypoint2[] createArray(int n) {
		Waypoint2[] e = new Waypoint2[n];
		for (int i=0; i<n; i++) {
			e[i] = new Waypoint2();
		}
		return e;
	}
}
