/*
 * Sample event carrying one string; its shared TIPO key lets a bus find registered
 * IEjemploEventHandler instances, and dispatch calls manejaEventoA with the event itself.
 */
package com.obdera.oruxmaps.bus;

public class EventoA extends Event<IEjemploEventHandler> {
	public static final Type<IEjemploEventHandler> TIPO = new Type<IEjemploEventHandler>();
	private final String valor;

	public EventoA(String valor) {
		super();
		this.valor = valor;
	}

	public String getValor() {
		return valor;
	}

	@Override
	void dispatch(IEjemploEventHandler handler) {
		handler.manejaEventoA(this);
	}

	@Override
	Type<IEjemploEventHandler> getAssociatedType() {
		return TIPO;
	}

}
