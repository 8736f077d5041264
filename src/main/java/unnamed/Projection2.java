/*
 * Declares conversions between geographic coordinates, projected meters and pixels, each taking a
 * reuse array, plus queries for readiness and grid data.
 */
package unnamed;

public interface Projection2
{
	int[] metersToPixels(double mx, double my, int[] reuse);
	int[] coordsToPixels(double longitude, double latitude, int[] reuse);
	double[] coordsToMeters(double longitude, double latitude, double[] reuse);
	double[] pixelsToCoords(int x, int y, double[] reuse);
	double[] pixelsToCoordsAlt(int x, int y, double[] reuse);
	boolean isReady();
	GridDefinition getProjectionData();
}
