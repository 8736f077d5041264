/*
 * Concrete bus that keeps a list of handlers per Event.Type; fireEvent looks up the list for the
 * event's type and dispatches to each handler in registration order. Every read and write of the
 * map and its lists is synchronized on the map, so handlers run on the firing thread while that
 * lock is held.
 */
package com.obdera.oruxmaps.bus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleEventBus extends EventBus {


	/**
	 * Keys compare by identity, because Type overrides neither equals nor hashCode, so each event
	 * class must return one shared Type instance such as EventoA.TIPO.
	 */
	private final Map<Event.Type<?>, List<?>> handlers = new HashMap<Event.Type<?>, List<?>>();

	public SimpleEventBus() {
	}

	@Override
	public void fireEvent(Event<?> evento) {
		if (evento != null) {
			doFire(evento);
		}
	}

	@Override
	public <H> void addHandler(Event.Type<H> tipo, H handler) {
		if (tipo == null) {
			return;
		}
		if (handler == null) {
			return;
		}
		synchronized (handlers) {
			@SuppressWarnings("unchecked")
			List<H> mapa = (List<H>) handlers.get(tipo);
			if (mapa != null) {
				// Duplicate registrations are ignored, so a handler is called once per fired
				// event.
				if (!mapa.contains(handler)) {
					mapa.add(handler);
				}
			} else {
				List<H> nuevaLista = new ArrayList<H>();
				nuevaLista.add(handler);
				handlers.put(tipo, nuevaLista);
			}
		}
	}

	@Override
	public <H> void removeHandler(Event.Type<H> tipo, H handler) {
		if (tipo == null) {
			return;
		}
		if (handler == null) {
			return;
		}

		synchronized (handlers) {
			@SuppressWarnings("unchecked")
			List<H> mapa = (List<H>) handlers.get(tipo);
			if (mapa != null) {
				mapa.remove(handler);
			}
		}
	}

	private <H> void doFire(Event<H> event) {
		synchronized (handlers) {
			@SuppressWarnings("unchecked")
			List<H> mapa = (List<H>) handlers.get(event.getAssociatedType());
			if (mapa != null) {
				for (H handler : mapa) {
					dispatchEvent(event, handler);
				}
			}
		}

	}

}
