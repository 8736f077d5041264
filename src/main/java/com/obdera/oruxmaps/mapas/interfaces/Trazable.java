/*
 * Interface fed a Location plus a percentage, then queried for distanciaMeta, eta and rumbo.
 */
package com.obdera.oruxmaps.mapas.interfaces;

import android.location.Location;

public interface Trazable {
	public void posicionActual(Location loc,double porcentCarg);
	public double distanciaMeta();
	public long eta();
	public float rumbo();

}
