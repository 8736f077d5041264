/*
 * Callback a bus invokes when an EventoA is dispatched to this handler.
 */
package com.obdera.oruxmaps.bus;

public interface IEjemploEventHandler {

	public void manejaEventoA(EventoA evento);

}
