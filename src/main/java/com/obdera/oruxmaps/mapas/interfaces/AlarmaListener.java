package com.obdera.oruxmaps.mapas.interfaces;

/**
 * Single-method listener; the percentage is passed on as given, with no range check.
 */
public interface AlarmaListener {
	/**
	 * Callback with the current remaining percentage
	 * @param porcentRestante remaining percentage
	 */
	public void avisame(double porcentRestante);

}
