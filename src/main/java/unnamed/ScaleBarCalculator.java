package unnamed;

import com.obdera.oruxmaps.Aplicacion;

public class ScaleBarCalculator {
	/**
	 * 240 density-independent pixels, read once when the class loads. Aplicacion.instance settings
	 * must exist by then, and later density changes are not seen.
	 */
	public static final float SCALE_WIDTH_PX = 240 * Aplicacion.instance.settings.screenDensity;
	/**
	 * Computes the geodetic scale bar for the given point of the map view.
	 * Stores the length of the scale in display units in values[0] and its
	 * width on screen in pixels in values[1].
	 */
	public static void computeScaleBar(Projection2 mp, double mapCenterLatitude, double mapCenterLongitude,float[] values) {



		double rightBorder[] = new double[2];
		int zeroPos[] = new int[2];
		int rightPos[] = new int[2];


		mp.metersToPixels(mapCenterLatitude, mapCenterLongitude, zeroPos);
		// The int cast drops the fraction of the pixel width.
		mp.pixelsToCoords(zeroPos[0] + (int) SCALE_WIDTH_PX, zeroPos[1], rightBorder);

		// distance covered by SCALE_WIDTH_PX pixels to the right of the point,
		// converted to display units
		double widthInMeters = GeoMath.distance(mapCenterLatitude, mapCenterLongitude, rightBorder[0], rightBorder[1]);
		widthInMeters*=Aplicacion.instance.settings.distanceFactor;

		// the various ScaleBar values ...
		if (widthInMeters < 0.05) {
			values[0]=(0.01f); // 1 centimeter
		} else if (widthInMeters < 0.5) {
			values[0]=(0.1f); // 10 centimeter
		} else if (widthInMeters < 5) {
			values[0]=(1); // 1 meter
		} else if (widthInMeters < 50) {
			values[0]=(10); // 10 meters
		} else if (widthInMeters < 500) {
			values[0]=(100); // 100 meters
		} else if (widthInMeters < 5000) {
			values[0]=(1000); // 1 kilometer
		} else {
			values[0]=(10000); // 10 kilometer
		}
		// values[0] is in display units, so dividing by unitsFactor turns it back into meters,
		// measured due north (bearing 0). E.g. 730 units across 240 px picks 1000, drawn about 329
		// px long on a uniform scale.
		double[] nextLocation=GeoMath.destinationPoint(mapCenterLatitude, mapCenterLongitude, 0, values[0]/Aplicacion.instance.settings.distanceFactor);
		mp.metersToPixels(nextLocation[0],nextLocation[1],rightPos);
		// Straight-line pixel distance between the two points, whatever direction north takes on
		// screen.
		values[1] = (float) Math.abs(Math.sqrt((zeroPos[1] - rightPos[1])*(zeroPos[1] - rightPos[1]) + (zeroPos[0] - rightPos[0])*(zeroPos[0] - rightPos[0])));
	}


}
