package com.obdera.oruxmaps.geoloc;

import com.obdera.oruxmaps.geoloc.projection.GdcToUtmConverter;
import com.obdera.oruxmaps.geoloc.projection.LatLonProjection;
import com.obdera.oruxmaps.geoloc.projection.MercatorProjection;
import com.obdera.oruxmaps.geoloc.projection.UtmProjection;

/**
 * Builds the translator of an offline map layer from the projection named in its calibration file
 * and its four calibrated corners.
 */
public class TranslatorAdministrador {

	/**
	 * "UTM…" uses the UTM zone of the map's centre on the datum's ellipsoid, "Mercator…" the
	 * ellipsoidal Mercator; any other name (Flat, Latitude/Longitude …) an equirectangular grid at
	 * the map's mean latitude.
	 */
	public static Translator creaTraductor(String projection, Datum datum, Rectangle2D mapa, LatLonPoint coordTL,
			LatLonPoint coordTR, LatLonPoint coordBR, LatLonPoint coordBL) {
		double latC = (coordTL.lat + coordTR.lat + coordBR.lat + coordBL.lat) / 4;
		double lonC = (coordTL.lon + coordTR.lon + coordBR.lon + coordBL.lon) / 4;
		String p = projection == null ? "" : projection.trim();
		Projection proj;
		if (p.startsWith("UTM")) {
			proj = new UtmProjection(datum.ell.getSemiMajorAxis(), datum.ell.getFlattening(),
					GdcToUtmConverter.recalculaZona(lonC), !GdcToUtmConverter.recalculaHem(latC));
		} else if (p.startsWith("Mercator")) {
			proj = new MercatorProjection(0, 0);
		} else {
			proj = new LatLonProjection(latC);
		}
		return new TranslatorProyeccion(proj, mapa, coordTL, coordTR, coordBR, coordBL);
	}

	/** Translator over any projection. */
	public static class TranslatorProyeccion extends TranslatorImpl {
		public TranslatorProyeccion(Projection proj, Rectangle2D mapa, LatLonPoint coordTL, LatLonPoint coordTR,
				LatLonPoint coordBR, LatLonPoint coordBL) {
			mercatorProj = proj;
			init(mapa, coordTL, coordTR, coordBR, coordBL);
		}
	}
}
