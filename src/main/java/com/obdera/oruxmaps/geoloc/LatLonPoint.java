package com.obdera.oruxmaps.geoloc;

/**
 * A geographic position in degrees.
 */
public class LatLonPoint {
	public double lat, lon;

	public LatLonPoint(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	public double getLatitude() {
		return lat;
	}

	public double getLongitude() {
		return lon;
	}
}
