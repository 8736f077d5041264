/*
 * Mutable holder of projection settings; ProjectionAdmin fills only the untyped param array, whose
 * element order depends on the chosen projection.
 */
package com.obdera.oruxmaps.geoloc;

import unnamed.Ellipsoid3;

public class ParametrosProyeccion {
	
	public double par1;
	public double par2;

	public double lon_or;
	public double lat_or;
	public double factor;
	
	public double falso_este;
	public double falso_norte;

	public double giro;
	public String letra;

	public int zona;
	public boolean norte;

	public Ellipsoid3 ell;

	public Object[] param;
	public String toOruxParams(){
		return "";
	}
}
