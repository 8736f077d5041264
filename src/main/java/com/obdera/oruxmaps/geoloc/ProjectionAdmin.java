/*
 * Maps projection ids to names and titles, and turns a stored map's projection id, parameter
 * string and calibration points into a Projection. getProjection parses the comma-separated
 * proyeccionData into an ordered param array, then dameProjectionImpl casts those elements back by
 * position, so both methods must agree on element order and types for each id. parametriza
 * reorders imported parameter strings, and determinaProjection classifies imported projection
 * names into ids.
 */
package com.obdera.oruxmaps.geoloc;

import unnamed.Ellipsoid3;
import com.obdera.oruxmaps.geoloc.projection.AmericanPolyconicProjection;
import com.obdera.oruxmaps.geoloc.projection.FlatEarthProjection;
import com.obdera.oruxmaps.geoloc.projection.GdcToUtmConverter;
import com.obdera.oruxmaps.geoloc.projection.LambertAzimutal1;
import com.obdera.oruxmaps.geoloc.projection.LambertConformalProjection;
import com.obdera.oruxmaps.geoloc.projection.LatLonProjection;
import com.obdera.oruxmaps.geoloc.projection.MercatorProjection;
import com.obdera.oruxmaps.geoloc.projection.RDGrid;
import com.obdera.oruxmaps.geoloc.projection.SwissGrid;
import com.obdera.oruxmaps.geoloc.projection.TransverseMercatorProjection;
import com.obdera.oruxmaps.geoloc.projection.UtmProjection;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.mapas.MapaOruxMaps;
import com.obdera.oruxmaps.mapas.PuntoCalibracionMapa;

import java.util.ArrayList;

public class ProjectionAdmin {

    /**
     * Projection ids are indexes into PROJECTIONS_NAME and PROJECTIONS_TITLE; both arrays hold
     * sixteen entries for ids 0 through 15, so a new id needs an entry at the same index in each.
     */
    public static final int PROJECTION_UNKNOW = 0;
    public static final int PROJECTION_FLAT = 1;
    public static final int PROJECTION_UTM = 2;
    public static final int PROJECTION_MERCATOR = 3;
    public static final int PROJECTION_SWISS_GRID = 4;
    public static final int PROJECTION_LONGITUDE_LATITUDE = 5;
    public static final int PROJECTION_IRISH_GRID = 6;
    public static final int PROJECTION_DUCH = 7;
    public static final int PROJECTION_LAMBERTCONFORMAL = 8;
    public static final int PROJECTION_TRANSVERSEMERCATOR = 9;
    public static final int PROJECTION_AMERICANPOLYCONIC = 10;
    public static final int PROJECTION_EQUIRECTANGULAR = 11;
    public static final int PROJECTION_LAMBERTAZIMUTAL = 12;
    public static final int PROJECTION_LAMBERTFRANCEI = 13;
    public static final int PROJECTION_LAMBERTFRANCEII = 14;
    public static final int PROJECTION_LAMBERTFRANCEIII = 15;
    public static final String[] PROJECTIONS_NAME = { "UNKNOW", "Flat Earth", "UTM", "Mercator", "(SUI) Swiss Grid",
            "Latitude/Longitude", "(IG) Irish Grid", "Rijksdriehoeksmeting", "LambertConformalConic",
            "Transverse Mercator", "American Polyconic", "Equirectangular", "(A)Lambert Azimuthual Equal Area",
            "France Lambert I", "France Lambert II", "France Lambert III" };
    public static final String[] PROJECTIONS_TITLE = { "UNKNOW", "FLAT EARTH",
            "UTM", "MERCATOR", "SWISS GRID",
            "LATITUDE/LONGITUDE", "IRISH GRID",
            "RD GRID", "LAMBERT CONFORMAL",
            "TRANSVERSE MERCATOR", "AMERICAN POLYCONIC",
            "EQUIRECTANGULAR", "LAMBERT AZIMUTAL", "FRANCE LAMBERT I",
            "FRANCE LAMBERT II", "FRANCE LAMBERT III" };
    /**
     * The only origin determinaProjection handles; any other origin yields PROJECTION_UNKNOW.
     */
    public static final int ORIGEN_OZI = 0;

    /**
     * Linear, case-sensitive exact match against PROJECTIONS_TITLE, where the index found is the
     * id, e.g. "UTM" gives 2. A null or unmatched title keeps the default 0, PROJECTION_UNKNOW.
     */
    public static int projection(String title) {
        int projection = 0;
        for (int i = 0; i < PROJECTIONS_TITLE.length; i++) {
            if (PROJECTIONS_TITLE[i].equals(title)) {
                projection = i;
                break;
            }
        }
        return projection;
    }

    /**
     * Builds pp.param in the positional layout dameProjectionImpl expects for mc.proyeccion, using
     * the ellipsoid of the datum at index mc.datum. Lambert conformal, Lambert azimuthal,
     * transverse Mercator and polyconic return null when proyeccionData has too few fields; ids
     * with no branch here pass an empty holder, and their cases below do not read it.
     */
    public static Projection getProjection(MapaOruxMaps mc) {
        Ellipsoid3 e = new DatumFactory(AppStatus.getInstance()).dameDatums()[mc.datum].ell;
        ParametrosProyeccion pp = new ParametrosProyeccion();
        if (mc.proyeccion == ProjectionAdmin.PROJECTION_UTM) {
            // The zone is the first comma field, e.g. "30,..." gives 30; a non-numeric field
            // throws NumberFormatException.
            int z = Integer.parseInt(mc.proyeccionData.split(",")[0]);

            // Only the first calibration point with an easting or a longitude is used. With an
            // easting, the parsed zone is kept and the hemisphere comes from the point's northing
            // flag; with only a longitude, the zone is recomputed from it and the hemisphere is
            // north when yLat is zero or more. If no point has either, pp.param stays null.
            for (int m = 0; m < mc.puntosCalUser.size(); m++) {
                if (!Double.isNaN(mc.puntosCalUser.get(m).xEast)) {
                    pp.param = new Object[] { new Double(e.semiMajorAxis), new Double(e.getFlattening()), new Integer(z),
                            new Boolean(mc.puntosCalUser.get(m).northing) };
                    break;
                }
                else if (!Double.isNaN(mc.puntosCalUser.get(m).xLon)) {
                    pp.param = new Object[] { new Double(e.semiMajorAxis), new Double(e.getFlattening()),
                            new Integer(GdcToUtmConverter.recalculaZona(mc.puntosCalUser.get(m).xLon)),
                            new Boolean(mc.puntosCalUser.get(m).yLat >= 0) };
                    break;
                }
            }
        }
        else if (mc.proyeccion == ProjectionAdmin.PROJECTION_LAMBERTCONFORMAL) {
            // Field order is origin latitude, origin longitude, first parallel, second parallel,
            // false easting, false northing; fields past six are ignored, and param is the
            // ellipsoid followed by these values in the same order.
            String dd[] = mc.proyeccionData.split(",");
            if (dd.length < 6)
                return null;
            double p1 = Double.parseDouble(dd[2]);
            double p2 = Double.parseDouble(dd[3]);
            double lon_0 = Double.parseDouble(dd[1]);
            double lat_0 = Double.parseDouble(dd[0]);
            double falso_este = Double.parseDouble(dd[4]);
            double falso_norte = Double.parseDouble(dd[5]);
            pp.param = new Object[] { e, lat_0, lon_0, p1, p2, falso_este, falso_norte };
        } else if (mc.proyeccion == ProjectionAdmin.PROJECTION_LAMBERTAZIMUTAL) {
            // Exactly two fields, origin longitude then latitude in degrees; dameProjectionImpl
            // converts them to radians.
            String dd[] = mc.proyeccionData.split(",");
            if (dd.length != 2)
                return null;
            double lon_0 = Double.parseDouble(dd[0]);
            double lat_0 = Double.parseDouble(dd[1]);
            pp.param = new Object[] { e, lon_0, lat_0 };
        }

        else if (mc.proyeccion == ProjectionAdmin.PROJECTION_TRANSVERSEMERCATOR) {
            // Field order is origin longitude, origin latitude, scale factor, false easting, false
            // northing; param prefixes the ellipsoid and keeps that order.
            String dd[] = mc.proyeccionData.split(",");
            if (dd.length < 5)
                return null;
            double k0 = Double.parseDouble(dd[2]);
            double lon_0 = Double.parseDouble(dd[0]);
            double lat_0 = Double.parseDouble(dd[1]);
            double falso_este = Double.parseDouble(dd[3]);
            double falso_norte = Double.parseDouble(dd[4]);
            pp.param = new Object[] { e, lon_0, lat_0, k0, falso_este, falso_norte };
        } else if (mc.proyeccion == ProjectionAdmin.PROJECTION_AMERICANPOLYCONIC) {

            // Fields are origin longitude, false easting, false northing; the origin latitude is
            // fixed at 0 instead of being read.
            String dd[] = mc.proyeccionData.split(",");
            if (dd.length < 3)
                return null;
            double lon_0 = Double.parseDouble(dd[0]);
            double lat_0 = 0.0f;
            double falso_este = Double.parseDouble(dd[1]);
            double falso_norte = Double.parseDouble(dd[2]);
            pp.param = new Object[] { e, lon_0, lat_0, falso_este, falso_norte };
        } else if (mc.proyeccion == ProjectionAdmin.PROJECTION_FLAT) {

            // Takes the first two calibration points that have a longitude; at least two are
            // needed, since both are dereferenced below.
            PuntoCalibracionMapa printCalibracionCal[] = new PuntoCalibracionMapa[2];
            for (int m = 0; m < mc.puntosCalUser.size(); m++) {
                if (!Double.isNaN(mc.puntosCalUser.get(m).xLon)) {
                    if (printCalibracionCal[0] != null) {
                        printCalibracionCal[1] = mc.puntosCalUser.get(m);
                        break;
                    } else {
                        printCalibracionCal[0] = mc.puntosCalUser.get(m);
                    }
                }
            }

            // Rotation is the pixel-space bearing minus the geographic bearing between the same
            // two points, with pixel x and y passed in initialBearing's latitude and longitude
            // slots. For example, a geographic bearing of 90 and a pixel bearing of 95 give a
            // rotation of 5.
            double az_g = Ellipsoid3.initialBearing(printCalibracionCal[0].yLat, printCalibracionCal[0].xLon,
                    printCalibracionCal[1].yLat, printCalibracionCal[1].xLon);
            double az_pm = Ellipsoid3.initialBearing(printCalibracionCal[0].x, printCalibracionCal[0].y,
                    printCalibracionCal[1].x, printCalibracionCal[1].y);
            pp.param = new Object[] { printCalibracionCal[0].yLat, printCalibracionCal[0].xLon, (az_pm - az_g) };
        } else if (mc.proyeccion == ProjectionAdmin.PROJECTION_EQUIRECTANGULAR) {
            pp = new ParametrosProyeccion();
            // The single number in proyeccionData becomes the only LatLonProjection parameter.
            pp.param = new Object[] { Double.parseDouble(mc.proyeccionData) };
        } else if (mc.proyeccion == ProjectionAdmin.PROJECTION_MERCATOR) {
            pp = new ParametrosProyeccion();
            // A null proyeccionData gives 0 for the first parameter; the second is always 0.
            pp.param = new Object[] { mc.proyeccionData == null ? 0d : Double.parseDouble(mc.proyeccionData), 0d };
        }
        return dameProjectionImpl(mc.proyeccion, pp);
    }

    /**
     * Casts pp.param elements by position, so each case needs the layout getProjection builds for
     * that id; an id outside 0 to 15 returns null. Transverse Mercator, polyconic and Lambert
     * azimuthal convert origin angles from degrees to radians here, while Lambert conformal values
     * are passed unchanged.
     */
    public static Projection dameProjectionImpl(int proyeccion, ParametrosProyeccion pp) {
        Projection proy = null;
        switch (proyeccion) {
        // Unknown uses the no-argument flat earth projection and ignores pp.
        case PROJECTION_UNKNOW: {
            proy = new FlatEarthProjection();
            break;
        }
        case PROJECTION_FLAT: {
            proy = new FlatEarthProjection(((Double) pp.param[0]).doubleValue(), ((Double) pp.param[1]).doubleValue(),
                    ((Double) pp.param[2]).doubleValue());
            break;
        }
        case PROJECTION_UTM: {
            proy = new UtmProjection(((Double) pp.param[0]).doubleValue(), ((Double) pp.param[1]).doubleValue(),
                    ((Integer) pp.param[2]).intValue(), ((Boolean) pp.param[3]).booleanValue());
            break;
        }
        case PROJECTION_MERCATOR: {
            // A null param array falls back to MercatorProjection(0, 0).
            proy = pp.param == null ? new MercatorProjection(0, 0) : new MercatorProjection(((Double) pp.param[0])
                    .doubleValue(), ((Double) pp.param[1]).doubleValue());
            break;
        }
        case PROJECTION_SWISS_GRID: {
            proy = new SwissGrid();
            break;
        }
        case PROJECTION_LONGITUDE_LATITUDE: {
            proy = new LatLonProjection(0);
            break;
        }
        case PROJECTION_IRISH_GRID: {
            // Irish grid ignores pp and uses a fixed ellipsoid and fixed values in the generic
            // transverse Mercator argument order: origin longitude and latitude in radians, scale
            // factor, false easting, false northing.
            proy = new TransverseMercatorProjection(new Ellipsoid3("Modified Airy", 6377340.189,
                    0.0033408506314519227), Math.toRadians(-8.0), Math.toRadians(53.5), 1.000035, 200000, 250000);
            break;
        }
        case PROJECTION_DUCH: {
            proy = new RDGrid();
            break;
        }
        case PROJECTION_LAMBERTCONFORMAL: {
            proy = new LambertConformalProjection((Ellipsoid3) pp.param[0], ((Double) pp.param[1]).doubleValue(),
                    ((Double) pp.param[2]).doubleValue(), ((Double) pp.param[3]).doubleValue(), ((Double) pp.param[4])
                            .doubleValue(), ((Double) pp.param[5]).doubleValue(), ((Double) pp.param[6]).doubleValue());
            break;
        }
        case PROJECTION_TRANSVERSEMERCATOR: {
            proy = new TransverseMercatorProjection((Ellipsoid3) pp.param[0], Math.toRadians(((Double) pp.param[1])
                    .doubleValue()), Math.toRadians(((Double) pp.param[2]).doubleValue()),
                    ((Double) pp.param[3]).doubleValue(), ((Double) pp.param[4]).doubleValue(),
                    ((Double) pp.param[5]).doubleValue());
            break;
        }
        case PROJECTION_AMERICANPOLYCONIC: {
            proy = new AmericanPolyconicProjection((Ellipsoid3) pp.param[0], Math.toRadians(((Double) pp.param[1])
                    .doubleValue()), Math.toRadians(((Double) pp.param[2]).doubleValue()),
                    ((Double) pp.param[3]).doubleValue(), ((Double) pp.param[4]).doubleValue());
            break;
        }
        case PROJECTION_EQUIRECTANGULAR: {
            proy = new LatLonProjection(((Double) pp.param[0]).doubleValue());
            break;
        }
        case PROJECTION_LAMBERTAZIMUTAL: {

            proy = new LambertAzimutal1((Ellipsoid3) pp.param[0], Math.toRadians(((Double) pp.param[1])
                    .doubleValue()), Math.toRadians(((Double) pp.param[2]).doubleValue()));

            break;
        }

        case PROJECTION_LAMBERTFRANCEI: {
            // The three France Lambert zones ignore pp and use fixed Clarke 1880 values in the
            // generic Lambert conformal order: origin latitude, origin longitude, two parallels,
            // false easting, false northing; they differ only in the latitudes.
            proy = new LambertConformalProjection(Ellipsoid3.fromName("Clarke 1880"), 49.497217223,
                    2.337229167, 48.598522778, 50.395911667, 600000d, 200000d);
            break;
        }

        case PROJECTION_LAMBERTFRANCEII: {
            proy = new LambertConformalProjection(Ellipsoid3.fromName("Clarke 1880"), 46.7974666667,
                    2.337229167, 45.8989188889, 47.6960144444, 600000d, 200000d);
            break;
        }

        case PROJECTION_LAMBERTFRANCEIII: {
            proy = new LambertConformalProjection(Ellipsoid3.fromName("Clarke 1880"), 44.0976926389,
                    2.337229167, 43.1992913889, 44.9960938889, 600000d, 200000d);
            break;
        }
        default: {
            break;
        }
        }
        return proy;
    }


	/**
	 * Reorders a comma-separated parameter string for the given projection id, returning an empty
	 * string when the id has no case or required fields are missing or blank.
	 */
	public static String parametriza(int proyeccion, String proj_data,
			ArrayList<PuntoCalibracionMapa> puntosCalibracionesMapa) {

		String parametrosSalida = "";
		switch (proyeccion) {
		case PROJECTION_UTM: {
			try {
				// This throws on a null string, one made only of commas, or a blank first field. The fallback
				// then uses the first point with an easting (its grid) or with a longitude (zone
				// from that longitude), otherwise it returns an empty string.
				String[] csvProyeccion = proj_data.split(",");
				// Only the trimmed first field is kept, e.g. " 31 ,abc" gives "31".
				if (csvProyeccion[0].trim().length() > 0)
					parametrosSalida = csvProyeccion[0].trim();
				else
					throw new IllegalArgumentException();
			}
			catch (Exception e) {
				// Null entries are skipped, and a point with neither an easting nor a longitude is
				// passed over; the first usable point decides the result.
				for (PuntoCalibracionMapa calUser : puntosCalibracionesMapa) {
					if (calUser != null) {
						if (!Double.isNaN(calUser.xEast))
							return calUser.grid;
						else if (!Double.isNaN(calUser.xLon)) {
							return String.valueOf(GdcToUtmConverter.recalculaZona(calUser.xLon));
						}
					}
				}
			}
			break;
		}
		case PROJECTION_LAMBERTCONFORMAL: {
			String[] csvProyeccion = proj_data.split(",");
			try {
				// Output is input fields 2, 3, 0, 1, 4, 5, each trimmed, so "a,b,c,d,e,f" becomes
				// "c,d,a,b,e,f"; fewer than six fields throw an index error inside the try and
				// give an empty string.
				parametrosSalida = csvProyeccion[2].trim() + "," + csvProyeccion[3].trim() + "," + csvProyeccion[0].trim() + ","
						+ csvProyeccion[1].trim() + "," + csvProyeccion[4].trim() + "," + csvProyeccion[5].trim();
			}
			catch (Exception e) {
				parametrosSalida = "";
			}
			break;
		}
		case PROJECTION_MERCATOR: {
			// Mercator ignores proj_data and always returns "0.0".
			parametrosSalida = "0.0";
			break;
		}
		case PROJECTION_TRANSVERSEMERCATOR: {
			String[] csvProyeccion = proj_data.split(",");
			try {
				// All five fields must be non-blank, and the output is input fields 0, 1, 4, 2, 3,
				// so "a,b,c,d,e" becomes "a,b,e,c,d". A blank field gives an empty string; fewer
				// than five fields, including a trailing empty field that split drops, throw an
				// index error caught below.
				parametrosSalida = ((csvProyeccion[0].trim().length() > 0) && (csvProyeccion[2].trim().length() > 0)
						&& (csvProyeccion[3].trim().length() > 0) && (csvProyeccion[4].trim().length() > 0) && (csvProyeccion[1]
						.trim().length() > 0)) ? csvProyeccion[0].trim() + "," + csvProyeccion[1].trim() + ","
						+ csvProyeccion[4].trim() + ","
						+ csvProyeccion[2].trim() + "," + csvProyeccion[3].trim() : "";
			}
			catch (Exception e) {
				parametrosSalida = "";
			}
			break;
		}
		case PROJECTION_AMERICANPOLYCONIC: {
			String[] csvProyeccion = proj_data.split(",");
			// Returns the first field untrimmed and unchecked; a string with no comma is returned
			// whole.
			parametrosSalida = csvProyeccion[0];
			break;
		}
		default: {
			break;
		}
		}

		return parametrosSalida;
	}

	/**
	 * Classifies an imported projection name into an id for the given origin, returning
	 * PROJECTION_UNKNOW for an unmatched name or any origin but ORIGEN_OZI.
	 */
	public static int determinaProjection(String proyeccion, String datum, int origen) {

		int proj = ProjectionAdmin.PROJECTION_UNKNOW;

		switch (origen) {
		case ORIGEN_OZI: {
			// Tests run in order and stop at the first match. Most use startsWith, so text after
			// the prefix is accepted; the three France Lambert names use equals, which keeps
			// "France Lambert II" and "France Lambert III" from matching the first zone.
			if (proyeccion.startsWith("UTM")) {
				proj = ProjectionAdmin.PROJECTION_UTM;
			}
			else if (proyeccion.startsWith("Mercator")) {
				proj = ProjectionAdmin.PROJECTION_MERCATOR;
			}
			else if (proyeccion.startsWith("Swiss Grid")) {
				proj = ProjectionAdmin.PROJECTION_SWISS_GRID;
			}
			else if (proyeccion.startsWith("Lat/Long")) {
				proj = ProjectionAdmin.PROJECTION_LONGITUDE_LATITUDE;
			}
			else if (proyeccion.startsWith("(IG) Irish Grid")) {
				proj = ProjectionAdmin.PROJECTION_IRISH_GRID;
			}
			else if (proyeccion.startsWith("Transversal Mercator")) {
				proj = ProjectionAdmin.PROJECTION_TRANSVERSEMERCATOR;
			}
			else if (proyeccion.startsWith("Lambert 2SP")) {
				proj = ProjectionAdmin.PROJECTION_LAMBERTCONFORMAL;
			}
			else if (proyeccion.equals("France Lambert I")) {
				proj = ProjectionAdmin.PROJECTION_LAMBERTFRANCEI;
			}
			else if (proyeccion.equals("France Lambert II")) {
				proj = ProjectionAdmin.PROJECTION_LAMBERTFRANCEII;
			}
			else if (proyeccion.equals("France Lambert III")) {
				proj = ProjectionAdmin.PROJECTION_LAMBERTFRANCEIII;
			}
			else if (proyeccion.startsWith("Polyconic")) {
				proj = ProjectionAdmin.PROJECTION_AMERICANPOLYCONIC;
			}
			break;
		}
		default: {
			break;
		}
		}

		return proj;
	}

}
