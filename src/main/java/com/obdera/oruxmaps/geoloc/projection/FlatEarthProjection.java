package com.obdera.oruxmaps.geoloc.projection;

import com.obdera.oruxmaps.geoloc.Projection;

/**
 * A flat plane tangent at (lat0, lon0), in metres, turned by a rotation in degrees (the angle
 * between the map's pixel grid and north).
 */
public class FlatEarthProjection implements Projection {
	private static final double R = 6371229.0;
	private final double lat0, lon0, cosLat0, sinRot, cosRot;

	public FlatEarthProjection() {
		this(0, 0, 0);
	}

	public FlatEarthProjection(double lat0, double lon0, double rotation) {
		this.lat0 = lat0;
		this.lon0 = lon0;
		cosLat0 = Math.cos(Math.toRadians(lat0));
		sinRot = Math.sin(Math.toRadians(rotation));
		cosRot = Math.cos(Math.toRadians(rotation));
	}

	public void latLonToProj(double lat, double lon, double[] xy) {
		double e = R * Math.toRadians(lon - lon0) * cosLat0, n = R * Math.toRadians(lat - lat0);
		xy[0] = e * cosRot - n * sinRot;
		xy[1] = e * sinRot + n * cosRot;
	}

	public void projToLatLon(double x, double y, double[] latlon) {
		double e = x * cosRot + y * sinRot, n = -x * sinRot + y * cosRot;
		latlon[0] = lat0 + Math.toDegrees(n / R);
		latlon[1] = lon0 + Math.toDegrees(e / (R * cosLat0));
	}
}
