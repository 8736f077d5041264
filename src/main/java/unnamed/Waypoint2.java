package unnamed;

public class Waypoint2 {
	public String label;
	public String group;
	public float offsetX, offsetY;
	public boolean visible;
	
	/**
	 * NaN marks the bounds as not yet set.
	 */
	public double minLat = Double.NaN, minLon = Double.NaN, maxLat = Double.NaN, maxLon = Double.NaN;
	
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
