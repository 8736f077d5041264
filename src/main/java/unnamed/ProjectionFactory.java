/*
 * Picks a Projection2 implementation from a comma-separated description: the first field names the
 * kind and the remaining fields carry numeric parameters. Kinds that take parameters require an
 * exact field count. A wrong count, or a number that fails to parse, yields a StraightSegment
 * built from the bounds and corner points. Tile-zoom kinds ignore bounds and corners and depend
 * only on zoom and parentOffset. A name that matches no case is passed whole to
 * NamedGridProjection, and any exception from it also falls back to StraightSegment.
 */
package unnamed;

public class ProjectionFactory {
	public static Projection2 create(String projection, Datum datum, Bounds bounds, GeoPoint2 tr, GeoPoint2 bl, GeoPoint2 tl, GeoPoint2 br, int zoom, GeoPoint2 parentOffset) {
		// Only the whole string is trimmed, so the kind name must be followed directly by its
		// comma. For example, "UTM ,33" splits to "UTM " and lands in the default branch.
		// Double.parseDouble tolerates spaces around the numeric fields.
		String[] vs = projection.trim().split(",");
		switch (vs[0]) {
			case "Latitude/Longitude":
				// The "Latitude/Longitude" kind is an equirectangular projection with an equator
				// distance of 0.
				return new EquirectangularProjection(bounds, tr, bl, br, 0);
			case "UTM":
				// The zone comes from the trimmed second field, or is -1 when absent.
				// Integer.parseInt is not caught here, so a non-integer zone throws
				// NumberFormatException out of create instead of falling back.
				return new CurveSegment(bounds, tr, bl, tl, br, datum.ellipsoid, vs.length >= 2 ? Integer.parseInt(vs[1].trim()) : -1);
			case "Transverse Mercator":
				// Expects the kind name plus five numbers, for example "Transverse
				// Mercator,9,0,0.9996,500000,0".
				if (vs.length == 6) {
					double scaleFactor = 1.0;
					double easting = 0.0;
					double northing = 0.0;
					double centralMeridian = 0.0;
					double originLatitude = 0.0;
					// A bad number in any field falls back to a StraightSegment, as a wrong field
					// count does.
					try {
						centralMeridian = Double.parseDouble(vs[1]);
						originLatitude = Double.parseDouble(vs[2]);
						scaleFactor = Double.parseDouble(vs[3]);
						easting = Double.parseDouble(vs[4]);
						northing = Double.parseDouble(vs[5]);
					} catch (NumberFormatException ignored) {
						return new StraightSegment(bounds, tr, bl, br);
					}

					// Central meridian and origin latitude are converted from degrees to radians;
					// scale, easting and northing are passed exactly as parsed.
					return new GridMapProjection(bounds, tr, bl, br, new TransverseMercatorProjection(datum.ellipsoid, Math.toRadians(centralMeridian), Math.toRadians(originLatitude), scaleFactor, easting, northing));
				} else {
					return new StraightSegment(bounds, tr, bl, br);
				}
			case "Mercator":
				return new MercatorGeneralProjection(bounds, tr, bl, br);
			case "Mercator Ellipsoidal":
				return new MercatorEllipsoidalProjection(bounds, tr, bl, br, datum.ellipsoid);
			case "American Polyconic":
				// Expects the kind name plus three numbers. These values are passed on without any
				// degree-to-radian conversion.
				if (vs.length == 4) {
					double centralMeridian = 0.0;
					double originLatitude = 0.0;
					double parallel = 0.0;
					try {
						centralMeridian = Double.parseDouble(vs[1]);
						originLatitude = Double.parseDouble(vs[2]);
						parallel = Double.parseDouble(vs[3]);
					} catch (NumberFormatException ignored) {
						return new StraightSegment(bounds, tr, bl, br);
					}
					return new TransformedOverlay(bounds, tr, bl, br, datum.ellipsoid, centralMeridian, originLatitude, parallel);
				} else {
					return new StraightSegment(bounds, tr, bl, br);
				}
			case "(A)Lambert Azimuthual Equal Area":
				// Expects the kind name plus two numbers, which are converted to radians like the
				// Transverse Mercator values.
				if (vs.length == 3) {
					double centralMeridian = 0.0;
					double originLatitude = 0.0;
					try {
						centralMeridian = Double.parseDouble(vs[1]);
						originLatitude = Double.parseDouble(vs[2]);
					} catch (NumberFormatException ignored) {
						return new StraightSegment(bounds, tr, bl, br);
					}
					return new GridMapProjection(bounds, tr, bl, br, new LambertAzimuthalProjection(datum.ellipsoid, Math.toRadians(centralMeridian), Math.toRadians(originLatitude)));
				} else {
					return new StraightSegment(bounds, tr, bl, br);
				}
			case "Equirectangular":
				// Expects the kind name plus one number: the equator distance.
				if (vs.length == 2) {
					double equatorDistance = 0.0;
					try {
						equatorDistance = Double.parseDouble(vs[1]);
					} catch (NumberFormatException ignored) {
						return new StraightSegment(bounds, tr, bl, br);
					}
					return new EquirectangularProjection(bounds, tr, bl, br, equatorDistance);
				} else {
					return new StraightSegment(bounds, tr, bl, br);
				}
			case "LambertConformalConic":
				// Expects seven fields in the order parallelA, parallelB, originMeridian,
				// originAltitude, easting, northing after the name. The parse order below differs,
				// but a failure in any field gives the same fallback.
				if (vs.length == 7) {
					double parallelA = 0.0;
					double parallelB = 0.0;
					double originMeridian = 0.0;
					double originAltitude = 0.0;
					double easting = 0.0;
					double northing = 0.0;
					// A bad number in any field falls back to a StraightSegment, as a wrong field
					// count does.
					try {
						originMeridian = Double.parseDouble(vs[3]);
						originAltitude = Double.parseDouble(vs[4]);
						parallelB = Double.parseDouble(vs[2]);
						parallelA = Double.parseDouble(vs[1]);
						easting = Double.parseDouble(vs[5]);
						northing = Double.parseDouble(vs[6]);
					} catch (NumberFormatException ignored) {
						return new StraightSegment(bounds, tr, bl, br);
					}
					return new LambertConformalConicProjection(bounds, tr, bl, br, datum.ellipsoid, parallelA, parallelB, originMeridian, originAltitude, easting, northing);
				} else {
					return new StraightSegment(bounds, tr, bl, br);
				}
			case "GarminLatLon":
				// Like UTM, this kind uses the top-left corner as well as the other three.
				return new GarminLatLonProjection(bounds, tr, bl, tl, br);
			case "LATLON":
				// This rule holds for every tile-zoom case below. A null parentOffset, or one at
				// exactly (0,0), uses the shared forZoom instance. Any nonzero latitude or
				// longitude builds a new instance carrying that offset.
				if (parentOffset != null && (parentOffset.getLatitude() != 0.0 || parentOffset.getLongitude() != 0.0)) {
					return new LatLonProjection(zoom, parentOffset);
				} else {
					return LatLonProjection.forZoom(zoom);
				}
			case "MERCATORESFERICA":
				if (parentOffset != null && (parentOffset.getLatitude() != 0.0 || parentOffset.getLongitude() != 0.0)) {
					return new MercatorProjection2(zoom, parentOffset);
				} else {
					return MercatorProjection2.forZoom(zoom);
				}
			case "MERCATORESFERICA_BD09":
				if (parentOffset != null && (parentOffset.getLatitude() != 0.0 || parentOffset.getLongitude() != 0.0)) {
					return new SphericalBd09Projection(zoom, parentOffset);
				} else {
					return SphericalBd09Projection.forZoom(zoom);
				}
			case "MERCATORESFERICA_BD09x1024":
				if (parentOffset != null && (parentOffset.getLatitude() != 0.0 || parentOffset.getLongitude() != 0.0)) {
					return new SphericalBd09Projection1024(zoom, parentOffset);
				} else {
					return SphericalBd09Projection1024.forZoom(zoom);
				}
			case "MERCATORESFERICAx512":
				if (parentOffset != null && (parentOffset.getLatitude() != 0.0 || parentOffset.getLongitude() != 0.0)) {
					return new TileZoom(zoom, parentOffset);
				} else {
					return TileZoom.forZoom(zoom);
				}
			case "MERCATORESFERICAx768":
				if (parentOffset != null && (parentOffset.getLatitude() != 0.0 || parentOffset.getLongitude() != 0.0)) {
					return new TileZoomLevel(zoom, parentOffset);
				} else {
					return TileZoomLevel.forZoom(zoom);
				}
			case "MERCATORESFERICA_GCJ02x512":
				if (parentOffset != null && (parentOffset.getLatitude() != 0.0 || parentOffset.getLongitude() != 0.0)) {
					return new Tier(zoom, parentOffset);
				} else {
					return Tier.forZoom(zoom);
				}
			case "MERCATORESFERICAx1024":
				if (parentOffset != null && (parentOffset.getLatitude() != 0.0 || parentOffset.getLongitude() != 0.0)) {
					return new StandardProjection(zoom, parentOffset);
				} else {
					return StandardProjection.forZoom(zoom);
				}
			case "MERCATORESFERICA_GCJ02x768":
				if (parentOffset != null && (parentOffset.getLatitude() != 0.0 || parentOffset.getLongitude() != 0.0)) {
					return new SphericalProjection512(zoom, parentOffset);
				} else {
					return SphericalProjection512.forZoom(zoom);
				}
			case "MERCATORESFERICA_GCJ02x1024":
				if (parentOffset != null && (parentOffset.getLatitude() != 0.0 || parentOffset.getLongitude() != 0.0)) {
					return new SphericalGcj1024Projection(zoom, parentOffset);
				} else {
					return SphericalGcj1024Projection.forZoom(zoom);
				}
			case "MERCATORESFERICA_BD09x512":
				if (parentOffset != null && (parentOffset.getLatitude() != 0.0 || parentOffset.getLongitude() != 0.0)) {
					return new CachedLevel(zoom, parentOffset);
				} else {
					return CachedLevel.forZoom(zoom);
				}
			case "MERCATORESFERICA_BD09x768":
				if (parentOffset != null && (parentOffset.getLatitude() != 0.0 || parentOffset.getLongitude() != 0.0)) {
					return new SphericalBd09Projection768(zoom, parentOffset);
				} else {
					return SphericalBd09Projection768.forZoom(zoom);
				}
			case "MERCATORESFERICA_GCJ02":
				if (parentOffset != null && (parentOffset.getLatitude() != 0.0 || parentOffset.getLongitude() != 0.0)) {
					return new WebMercatorSource(zoom, parentOffset);
				} else {
					return WebMercatorSource.forZoom(zoom);
				}
			case "MERCATORELIPSOIDAL":
				if (parentOffset != null && (parentOffset.getLatitude() != 0.0 || parentOffset.getLongitude() != 0.0)) {
					return new EllipsoidalMercator(zoom, parentOffset);
				} else {
					return EllipsoidalMercator.forZoom(zoom);
				}
			case "Proj4j":
				// Removes the first "Proj4j," from the untrimmed string and passes the rest on.
				// For example, "Proj4j,+proj=merc" gives "+proj=merc".
				return new TrackShape(bounds, tr, bl, br, projection.replaceFirst("Proj4j,", ""));
			default:
				try {
					// The full, unsplit description string is passed here, not just the first
					// field.
					return new NamedGridProjection(bounds, tr, bl, br, projection);
				} catch (Exception e) {
					return new StraightSegment(bounds, tr, bl, br);
				}
		}
	}
}
