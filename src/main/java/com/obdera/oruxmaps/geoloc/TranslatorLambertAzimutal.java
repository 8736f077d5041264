/*
 * Translator whose projection is a LambertAzimutal1 on the given ellipsoid, with origin 0, 0 in
 * the shorter constructor. Each constructor sets mercatorProj through initProjection before
 * calling init with the map rectangle and corners. lon_0 and lat_0 reach LambertAzimutal1
 * unchanged, whereas ProjectionAdmin converts degrees to radians first.
 */
package com.obdera.oruxmaps.geoloc;

import unnamed.Ellipsoid3;
import com.obdera.oruxmaps.geoloc.projection.LambertAzimutal1;

public class TranslatorLambertAzimutal extends TranslatorImpl {

	public TranslatorLambertAzimutal(Rectangle2D mapa,LatLonPoint coordTL, LatLonPoint coordTR,LatLonPoint coordBR, LatLonPoint coordBL,
			Ellipsoid3 ell) {
		
		super();
		initProjection(ell, 0, 0);
		
		init(mapa,coordTL, coordTR, coordBR, coordBL);
		
	}

	public TranslatorLambertAzimutal(Rectangle2D mapa, LatLonPoint coordTL, LatLonPoint coordTR, LatLonPoint coordBR, LatLonPoint coordBL,
			Ellipsoid3 ell, final double lon_0, final double lat_0) {
		super();
		
		initProjection(ell, lon_0, lat_0);
		
		init(mapa,coordTL, coordTR, coordBR, coordBL);
	}

	protected void initProjection(Ellipsoid3 ell, double lon_0, double lat_0) {
		mercatorProj = new LambertAzimutal1(ell, lon_0, lat_0);
		
	}

	
}
