/*
 * Mutable holder; -1 indexes and MAX_VALUE distance start unset.
 */
package unnamed;

public class PathCandidate {

	public int startIndex=-1;
	public int endIndex=-1;
	public TrackPoint2 target;
	public double bestDistance = Double.MAX_VALUE;
	public long timeMillis;
}
